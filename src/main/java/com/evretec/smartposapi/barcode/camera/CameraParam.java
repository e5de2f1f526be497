package com.evretec.smartposapi.barcode.camera;

import android.graphics.Rect;

/**
 * Settings of a camera scan, given to CameraDecoder.init: which decoder, the scan window and the
 * debug options read by the decode thread. The scan uses the rear camera.
 */
public class CameraParam {

    /** Decoder choice: 0 tries SYNO, Cortex, zxing, ZBar in turn; 1 zxing, 2 ZBar, 3 Cortex, 4 SYNO. */
    private int decodeType;
    private Rect framingRectInPreview;
    private boolean useOneShotPreview;
    private boolean showDecodeTime;
    private boolean savePicture;
    /**
     * 0 until the first one-shot frame is requested.
     */
    private long startTime;

    public int getDecodeType() {
        return decodeType;
    }

    public void setDecodeType(int decodeType) {
        this.decodeType = decodeType;
    }

    /**
     * Scan window in the preview frame as the decoders see it (turned upright by 90 degrees, so
     * its width runs along the frame's height); null scans the whole frame.
     */
    public Rect getFramingRectInPreview() {
        return framingRectInPreview;
    }

    /**
     * Kept by reference. CameraManager.getFramingRect clips a copy, so this rect is not changed by
     * it.
     */
    public void setFramingRectInPreview(Rect framingRectInPreview) {
        this.framingRectInPreview = framingRectInPreview;
    }

    /** True to ask the camera for one frame at a time instead of reusing a preview buffer. */
    public boolean isUseOneShotPreview() {
        return useOneShotPreview;
    }

    /**
     * Read by CameraManager.startScan, so a change during a scan takes effect only at the next
     * one.
     */
    public void setUseOneShotPreview(boolean useOneShotPreview) {
        this.useOneShotPreview = useOneShotPreview;
    }

    /** True to put the decode time ("85 ms") into each result's label. */
    public boolean isShowDecodeTime() {
        return showDecodeTime;
    }

    public void setShowDecodeTime(boolean showDecodeTime) {
        this.showDecodeTime = showDecodeTime;
    }

    /** True to save every decoded frame as a picture (debug). */
    public boolean isSavePicture() {
        return savePicture;
    }

    public void setSavePicture(boolean savePicture) {
        this.savePicture = savePicture;
    }

    /** When the last one-shot frame was requested (ms), the start of its decode time. */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Package-private; CameraManager sets it each time it asks for a one-shot frame.
     */
    void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
