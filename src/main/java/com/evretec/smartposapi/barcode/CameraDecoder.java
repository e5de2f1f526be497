/*
 * Static entry point for camera scanning: init hands the context, camera parameters, preview
 * surface and result listener to CameraManager and then loads the barcode decoders, and the other
 * methods forward to the CameraManager singleton. Those methods act only when
 * CameraManager.getInstance() is non-null and otherwise return quietly, so init must come first
 * for startScan, stopScan, setTorch or destroy to have any effect.
 */
package com.evretec.smartposapi.barcode;

import android.content.Context;
import android.view.SurfaceView;

import com.evretec.smartposapi.barcode.camera.CameraManager;
import com.evretec.smartposapi.barcode.camera.CameraParam;
import com.evretec.smartposapi.barcode.camera.SmartDecodeListener;

public class CameraDecoder {

    /**
     * 初始化Decoder
     *
     * @param mContext           Context
     * @param cameraParam         CameraParam
     * @param view         SurfaceView
     * @param listener SmartDecodeListener
     */
    public static void init(Context mContext, CameraParam cameraParam, SurfaceView view, SmartDecodeListener listener) {
        CameraManager.init(mContext, cameraParam, view, listener);
        // DecoderFactory.init only creates decoders whose fields are still null, so calling init
        // again keeps the decoders already loaded.
        Decoder.initDecoder(mContext);
    }

    /**
     * 是否支持后置摄像头
     */
    public static boolean isSupportCameraFaceBack() {
        return CameraManager.supportsBackCamera();
    }

    /**
     * 是否支持前置摄像头
     */
    public static boolean isSupportCameraFaceFront() {
        return CameraManager.supportsFrontCamera();
    }

    /**
     * 开始扫描
     */
    public static void startScan() {
        // Preview is started before scanning; an exception from either call is only printed, so
        // the caller gets no signal that scanning did not start.
        try {
            if (CameraManager.getInstance() != null) {
                CameraManager.getInstance().startPreview();
                CameraManager.getInstance().startScan();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 停止扫描
     */
    public static void stopScan() {
        if (CameraManager.getInstance() != null) {
            CameraManager.getInstance().stopScan();
        }
    }

    /**
     * 销毁相机
     */
    public static void destroy() {
        if (CameraManager.getInstance() != null) {
            CameraManager.getInstance().release();
        }
    }

    /**
     * 开启/关闭闪光灯
     *
     * @param open true to switch the torch on
     */
    public static void setTorch(boolean open) {
        if (CameraManager.getInstance() != null) {
            CameraManager.getInstance().setTorch(open);
        }
    }

}
