package com.evretec.smartposapi.barcode.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evretec.utils.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Drives the camera (android.hardware.Camera) for barcode scanning: opens it on the preview
 * surface and, while scanning, asks for one preview frame at a time, which the ResultHandler hands
 * to a decode thread. One instance at a time, made by {@link #init}.
 */
public final class CameraManager implements CameraConfigProvider {

    private static final String TAG = "CameraManager";
    /** The largest preview size picked (1920 x 1080 pixels). */
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    /** Settings of the current scan, read by the decoders; kept after release. */
    public static CameraParam cameraParam;
    /** The same settings, as read by the decode thread. */
    public static CameraParam decodeConfig;

    /**
     * Written under the class lock in init and release. It is volatile so getInstance sees it
     * without the lock.
     */
    private static volatile CameraManager instance;

    private final Context context;
    private final SurfaceView surfaceView;
    private final SurfaceHolder.Callback surfaceCallback = new CameraSurfaceCallback();
    private final ResultHandler resultHandler;

    private Camera camera;
    private Point previewSize;
    private boolean previewing;
    /**
     * Volatile because isScanning reads it from the main thread without the lock.
     */
    private volatile boolean scanning;
    private boolean oneShot;
    private CameraPreviewCallback previewCallback;
    private Thread decodeThread;
    /**
     * Set on the decode thread and read by the main thread's ResultHandler, hence volatile.
     */
    private volatile Handler decodeHandler;

    private CameraManager(Context context, SurfaceView surfaceView, SmartDecodeListener listener) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.resultHandler = new ResultHandler(this, listener);
    }

    /**
     * Sets up scanning for the given preview surface (a previous instance is released). The camera
     * opens when the surface is created and closes when it is destroyed.
     */
    public static synchronized void init(Context context, CameraParam param, SurfaceView view,
            SmartDecodeListener listener) {
        // The previous instance is released first, so its decode thread has ended and its camera
        // is free before this one can open it.
        if (instance != null) {
            instance.release();
        }
        cameraParam = param != null ? param : new CameraParam();
        // Both fields name the same object, so a change made through one is seen through the
        // other.
        decodeConfig = cameraParam;
        CameraManager manager = new CameraManager(context, view, listener);
        instance = manager;
        if (view != null) {
            SurfaceHolder holder = view.getHolder();
            // The callback is registered before the surface check, so a surface created after the
            // check still reaches it.
            holder.addCallback(manager.surfaceCallback);
            Surface surface = holder.getSurface();
            if (surface != null && surface.isValid()) {
                // the surface exists already, so no surfaceCreated will come
                manager.surfaceCallback.surfaceCreated(holder);
            }
        }
    }

    public static CameraManager getInstance() {
        return instance;
    }

    public static boolean supportsBackCamera() {
        return CameraInfo.getRearCameraId() >= 0;
    }

    public static boolean supportsFrontCamera() {
        return CameraInfo.getFrontCameraId() >= 0;
    }

    /** Opens the rear camera and shows its preview on the surface. */
    public synchronized void openDriver() throws IOException {
        // A second call while open keeps the camera and its settings as they are.
        if (camera != null) {
            return;
        }
        int cameraId = CameraInfo.getRearCameraId();
        if (cameraId < 0) {
            throw new IOException("no rear camera");
        }
        Camera theCamera;
        try {
            theCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("camera " + cameraId + " cannot be opened", e);
        }
        // A null camera is handled like a thrown failure, so callers only ever see IOException.
        if (theCamera == null) {
            throw new IOException("camera " + cameraId + " cannot be opened");
        }
        try {
            Camera.Parameters parameters = theCamera.getParameters();
            Camera.Size size = choosePreviewSize(parameters);
            if (size == null) {
                throw new IOException("camera " + cameraId + " has no preview size");
            }
            parameters.setPreviewSize(size.width, size.height);
            // requestPreviewFrame sizes its buffers for NV21 at 12 bits per pixel, so a 1920 x
            // 1080 frame takes 3,110,400 bytes.
            parameters.setPreviewFormat(ImageFormat.NV21);
            theCamera.setParameters(parameters);
            previewSize = new Point(size.width, size.height);
            // the decoders turn each frame by 90 degrees, as the preview is shown
            theCamera.setDisplayOrientation(90);
            if (surfaceView != null) {
                theCamera.setPreviewDisplay(surfaceView.getHolder());
            }
        } catch (IOException | RuntimeException e) {
            // Released on any failure, so a failed openDriver holds no camera and leaves camera
            // null.
            theCamera.release();
            throw e;
        }
        // Assigned last, so camera is non-null only once it is fully set up.
        camera = theCamera;
        Log.d(TAG, "camera " + cameraId + " opened, preview " + previewSize.x + "x" + previewSize.y);
    }

    /** The largest supported preview size up to MAX_PREVIEW_PIXELS, else the current one. */
    private static Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // A size above 1920 x 1080, such as 2560 x 1440, is passed over even when it is
                // the largest.
                int pixels = size.width * size.height;
                if (pixels <= MAX_PREVIEW_PIXELS
                        && (best == null || pixels > best.width * best.height)) {
                    best = size;
                }
            }
        }
        // When the list is null or every size is too large, the camera's current preview size is
        // kept.
        return best != null ? best : parameters.getPreviewSize();
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // The callback is cleared before stopPreview and release, so no frame is delivered for
            // a released camera.
            camera.setPreviewCallback(null);
            if (previewing) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    /** Starts the preview of an opened camera; while scanning, the first frame is asked for. */
    public synchronized void startPreview() {
        // A second call while previewing does nothing. requestPreviewFrame asks for frames only
        // once previewing is true.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
            // A scan started before the preview ran gets its first frame request here, since
            // startScan could not make it.
            if (scanning) {
                requestPreviewFrame(null, previewSize.x, previewSize.y);
            }
        }
    }

    /** Starts the decode thread and asks for frames as soon as the preview runs. */
    public synchronized void startScan() {
        if (scanning) {
            return;
        }
        // The frame mode is fixed when the scan starts; a later change to the setting applies from
        // the next startScan.
        oneShot = decodeConfig.isUseOneShotPreview();
        previewCallback = new CameraPreviewCallback(this, oneShot);
        // startDecodeThread returns only once decodeHandler exists, so a frame asked for below has
        // a handler to go to.
        startDecodeThread();
        scanning = true;
        if (previewing) {
            requestPreviewFrame(null, previewSize.x, previewSize.y);
        }
    }

    /** Stops asking for frames and ends the decode thread once its current decode is done. */
    public void stopScan() {
        synchronized (this) {
            if (!scanning) {
                return;
            }
            // Cleared under the lock, so requestPreviewFrame asks for no more frames from here on.
            scanning = false;
            if (camera != null) {
                camera.setPreviewCallback(null);
            }
        }
        // joined outside the lock: a running decode ends by calling requestPreviewFrame, and
        // the camera is not closed under it
        Handler handler = decodeHandler;
        Thread thread = decodeThread;
        // Nulled before QUIT is sent, so the ResultHandler drops frames still arriving instead of
        // posting them to an ending thread.
        decodeHandler = null;
        decodeThread = null;
        if (handler != null) {
            Message.obtain(handler, ResultHandler.QUIT).sendToTarget();
        }
        // join waits until the decode thread has ended.
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // The interrupt status is kept for the caller, and the thread is then not waited
                // for.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops scanning, closes the camera and ends this instance. */
    public void release() {
        // Scanning stops, and the decode thread is joined, before the camera is closed.
        stopScan();
        closeDriver();
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        // Drops frames and results still queued on the main thread for this instance.
        resultHandler.removeCallbacksAndMessages(null);
        synchronized (CameraManager.class) {
            // The shared instance is cleared only when it is still this one, so a newer instance
            // set by init is kept.
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * Asks the camera for the next preview frame while scanning. In buffer mode the last frame's
     * array (data, width x height NV21) is handed back to the camera to be filled again.
     */
    public synchronized void requestPreviewFrame(byte[] data, int width, int height) {
        // A request is dropped when the camera is closed, the preview is stopped or the scan is
        // over.
        if (camera == null || !previewing || !scanning) {
            return;
        }
        if (oneShot) {
            // The decode time of a one-shot frame is counted from here.
            decodeConfig.setStartTime(System.currentTimeMillis());
            camera.setOneShotPreviewCallback(previewCallback);
        } else {
            // NV21 buffer size at 12 bits per pixel: 1280 x 720 needs 921,600 x 12 / 8 = 1,382,400
            // bytes.
            int size = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            // The last frame's array is reused only at exactly this size. On the first request,
            // where data is null, a new array is made.
            camera.addCallbackBuffer(data != null && data.length == size ? data : new byte[size]);
            camera.setPreviewCallbackWithBuffer(previewCallback);
        }
    }

    /** Switches the flash on as a torch, or off, when the opened camera has that mode. */
    public synchronized void setTorch(boolean open) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        String mode = open ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        // Only a mode the camera lists is set, as an unsupported mode can make setParameters fail.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        } else {
            Log.i(TAG, "flash mode " + mode + " not supported");
        }
    }

    /**
     * The CameraParam's scan window, kept inside the turned preview frame (the whole frame when
     * the window lies outside it); null when no window is set.
     */
    public synchronized Rect getFramingRect() {
        Rect window = cameraParam == null ? null : cameraParam.getFramingRectInPreview();
        if (window == null) {
            return null;
        }
        Rect rect = new Rect(window);
        // The frame is turned, so its bounds are preview height by width: a 1920 x 1080 preview
        // gives 0,0 to 1080,1920. The copy keeps the CameraParam's rect unchanged.
        if (previewSize != null && !rect.intersect(0, 0, previewSize.y, previewSize.x)) {
            rect.set(0, 0, previewSize.y, previewSize.x);
        }
        return rect;
    }

    public ResultHandler getResultHandler() {
        return resultHandler;
    }

    @Override
    public synchronized Point getPreviewSize() {
        return previewSize;
    }

    /** The decode thread's handler while scanning, else null. */
    Handler getDecodeHandler() {
        return decodeHandler;
    }

    boolean isScanning() {
        return scanning;
    }

    private void startDecodeThread() {
        // startDecodeThread waits on this latch, so decodeHandler is set before it returns.
        final CountDownLatch ready = new CountDownLatch(1);
        decodeThread = new Thread("barcode-decode") {
            @Override
            public void run() {
                // The handler needs this thread's Looper, so it is made on the thread after
                // Looper.prepare.
                Looper.prepare();
                decodeHandler = new DecodeHandler(context);
                ready.countDown();
                Looper.loop();
            }
        };
        decodeThread.start();
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
