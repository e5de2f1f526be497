/*
 * Passes each camera preview frame on as a message whose obj is the frame bytes and whose arg1 and
 * arg2 are the preview width and height. Every frame goes to the CameraManager result handler as
 * message 7. The frame also goes once to the handler set through setHandler, and that handler is
 * then cleared.
 */
package com.evretec.smartposapi.barcode.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.evretec.utils.Log;

final class CameraPreviewCallback implements Camera.PreviewCallback {

    private final static String TAG = "i";

    private final CameraConfigProvider configProvider;
    private final boolean oneShot;
    private Handler handler;
    private int what;

    CameraPreviewCallback(CameraConfigProvider configProvider, boolean oneShot) {
        this.configProvider = configProvider;
        this.oneShot = oneShot;
    }

    /**
     * Must be called again before each frame that should reach previewHandler, because
     * onPreviewFrame drops the handler after one delivery.
     */
    void setHandler(Handler previewHandler, int previewMessage) {
        this.handler = previewHandler;
        this.what = previewMessage;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = configProvider.getPreviewSize();//获取预览大小
        ResultHandler resultHandler = CameraManager.getInstance().getResultHandler();//获取消息处理器
        //生成一个消息发送给消息处理器，消息参数是data和宽高信息
        resultHandler.obtainMessage(7, cameraResolution.x, cameraResolution.y, data).sendToTarget();
        //非单次预览时取消预览回调
        if (!oneShot) {
            camera.setPreviewCallback(null);
        }
        Handler thePreviewHandler = this.handler;//不为空时，生成一个消息发送给消息处理器，消息参数是data和宽高信息
        if (thePreviewHandler != null) {
            Message message = thePreviewHandler.obtainMessage(what, cameraResolution.x, cameraResolution.y, data);
            message.sendToTarget();
            this.handler = null;
        } else {
            Log.d(TAG, "Got preview callback, but no handler for it");
        }
    }

}
