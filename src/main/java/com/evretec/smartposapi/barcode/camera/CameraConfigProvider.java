package com.evretec.smartposapi.barcode.camera;

import android.graphics.Point;

/**
 * Gives the size of the camera's preview frames, as set when the camera was opened.
 */
interface CameraConfigProvider {

    /**
     * In CameraManager this is null until openDriver has picked a size; it is given as the camera
     * delivers frames, before any turn.
     */
    Point getPreviewSize();
}
