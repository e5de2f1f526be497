/*
 * Resizes a bitmap to a requested size in one of two ways. CROP cuts a centred window of the
 * source that has the target aspect ratio and stretches it to fill the full size. FIT keeps the
 * whole source and shrinks the output so the source aspect ratio is kept. scaleBitmap gets from
 * the two rect helpers where to read and where to draw, then renders once through a Canvas.
 */
package com.mivanor.wisepad.sdk.tlv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public class BitmapScaler
{
    public enum ScaleMode
    {
        CROP, FIT
    }

    public static Bitmap scaleBitmap(Bitmap srcBitmap, int dstWidth, int dstHeight, ScaleMode scaleMode)
    {
        Rect srcRect = calculateSrcRect(srcBitmap.getWidth(), srcBitmap.getHeight(), dstWidth, dstHeight, scaleMode);
        Rect dstRect = calculateDstRect(srcBitmap.getWidth(), srcBitmap.getHeight(), dstWidth, dstHeight, scaleMode);
        // The output takes its size from dstRect, so in FIT mode one side can come out smaller
        // than requested, with no padding added.
        Bitmap dstBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        // Bitmap filtering smooths the resampling when the source rect is scaled into the
        // destination rect.
        canvas.drawBitmap(srcBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));

        return dstBitmap;
    }

    public static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode) {
        Log.e("", "calculateSrcRect - srcWidth " + srcWidth + " srcHeight " + srcHeight + " dstWidth " + dstWidth + " dstHeight " + dstHeight);
        if (scaleMode == ScaleMode.CROP) {

            final float srcAspect = (float)srcWidth / (float)srcHeight;
            final float dstAspect = (float)dstWidth / (float)dstHeight;
            Log.e("", "srcAspect " + srcAspect + " dstAspect " + dstAspect);

            // Example: a 400x200 source into 100x100 gives aspects 2.0 and 1.0, so a width of 200
            // is kept starting at left 100, giving the rect 100,0,300,200.
            if (srcAspect > dstAspect) {
                final int srcRectWidth = (int)(srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                Log.e("", "> - srcRectWidth " + srcRectWidth + " srcRectLeft " + srcRectLeft);
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                final int srcRectHeight = (int)(srcWidth / dstAspect);
                final int scrRectTop = (srcHeight - srcRectHeight) / 2;
                Log.e("", "< - srcRectHeight " + srcRectHeight + " scrRectTop " + scrRectTop);
                return new Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight);
            }
        } else {
            return new Rect(0, 0, srcWidth, srcHeight);
        }
    }

    public static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode) {
        Log.e("", "calculateDstRect - srcWidth " + srcWidth + " srcHeight " + srcHeight + " dstWidth " + dstWidth + " dstHeight " + dstHeight);
        if (scaleMode == ScaleMode.FIT) {
            final float srcAspect = (float)srcWidth / (float)srcHeight;
            final float dstAspect = (float)dstWidth / (float)dstHeight;
            Log.e("", "srcAspect " + srcAspect + " dstAspect " + dstAspect);

            // Example: 400x200 into 100x100 has the wider source, so the height shrinks to 100/2.0
            // and the rect is 0,0,100,50.
            if (srcAspect > dstAspect) {
                return new Rect(0, 0, dstWidth, (int)(dstWidth / srcAspect));
            } else {
                return new Rect(0, 0, (int)(dstHeight * srcAspect), dstHeight);
            }
        } else {
            return new Rect(0, 0, dstWidth, dstHeight);
        }
    }
}
