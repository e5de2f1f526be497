/*
 * Ties the camera driver to the surface lifecycle: the driver is opened and its preview started
 * when the surface is created, and it is closed when the surface is destroyed, while size changes
 * are ignored.
 */
package com.evretec.smartposapi.barcode.camera;

import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSurfaceCallback implements SurfaceHolder.Callback {

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if(CameraManager.getInstance()!=null){
            try {
                //打开Camera并开启预览
                CameraManager.getInstance().openDriver();
                CameraManager.getInstance().startPreview();
            } catch (IOException e) {
                // If opening fails, startPreview is skipped and the failure is only printed, so
                // the caller of surfaceCreated never learns of it.
                e.printStackTrace();
            }

        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if(CameraManager.getInstance()!=null) {
            CameraManager.getInstance().closeDriver();
        }
    }
}
