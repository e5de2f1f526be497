/*
 * Decodes preview frames on the looper of the thread that created this handler. Message 3 carries
 * a frame, with the bytes in obj, the width in arg1 and the height in arg2. The frame goes through
 * Decoder, and the outcome is posted to the CameraManager result handler: message 5 on failure, or
 * message 4 with the BarcodeResult on success. The frame is optionally saved, and the next preview
 * frame is then requested, so decoding keeps repeating until message 6 quits the looper. Timing,
 * labels and saving all read the shared static CameraManager.decodeConfig.
 */
package com.evretec.smartposapi.barcode.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evretec.smartposapi.barcode.BarcodeResult;
import com.evretec.smartposapi.barcode.Decoder;
import com.evretec.utils.Log;
import com.evretec.utils.Utils;

final class DecodeHandler extends Handler{

    private final Context context;
    private final static String TAG = "g";

    DecodeHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 3://对预览数据进行解码
                long decodeStart;
                // In one-shot mode the timer starts from the time stored in decodeConfig instead
                // of now, so the logged time is measured from that earlier point.
                if (CameraManager.decodeConfig.isUseOneShotPreview()) {
                    decodeStart = CameraManager.decodeConfig.getStartTime();//记录解码开始时间
                } else {
                    decodeStart = System.currentTimeMillis();//记录解码开始时间
                }
                //得到预览数据，和宽高信息
                byte[] rawImageData = (byte[]) message.obj;
                int width = message.arg1;
                int height = message.arg2;
                BarcodeResult rawResult = Decoder.decodeResult(rawImageData, width, height);//根据配置进行解码
                long decodeEnd = System.currentTimeMillis();//记录解码结束时间

                Log.d(TAG, "Decoder Type:" + CameraManager.decodeConfig.getDecodeType()
                        + " width:" + width + " height:" + height + "Found barcode ("
                        + (decodeEnd - decodeStart) + " ms):" +
                        (rawResult == null ? null : rawResult.getText()));

                CameraManager cameraManager = CameraManager.getInstance();
                ResultHandler resultHandler = cameraManager.getResultHandler();//获取消息处理器
                // With no result handler the outcome is dropped, yet the picture saving and the
                // next frame request below still run.
                if (rawResult == null) {//没有解码出数据，返回处理器不成功解码消息
                    if (resultHandler != null) {
                        Message msg = Message.obtain(resultHandler, 5);
                        msg.sendToTarget();
                    }
                } else {
                    if (resultHandler != null) {//调用结果处理器回传解码信息，和解码成功消息
                        if (CameraManager.decodeConfig.isShowDecodeTime()) {
                            // Example: a start of 1000 and an end of 1042 label the result "42
                            // ms".
                            rawResult.setLabel(((decodeEnd - decodeStart)) + " ms");
                        }
                        Message msg = Message.obtain(resultHandler, 4, rawResult);
                        msg.sendToTarget();
                    }
                }
                //保存图片
                if (CameraManager.decodeConfig.isSavePicture()) {
                    // The saved picture records whether this frame decoded, so failed frames can
                    // be kept as well.
                    Utils.savaPicture(rawImageData, width, height, CameraManager.decodeConfig.getDecodeType(), rawResult != null);
                }
                //再次调用请求预览帧，得到下一次预览数据
                CameraManager.getInstance().requestPreviewFrame(rawImageData, width, height);
                break;
            case 6: //退出
                // Quitting the looper ends this thread's message loop and discards any messages
                // still queued, including a pending frame.
                Looper.myLooper().quit();
                break;
        }

    }
}
