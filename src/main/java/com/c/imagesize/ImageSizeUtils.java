/*
 * Computes decode sizes for images. It picks a target size from a view or from a default, turns
 * source and target sizes into an integer sample size for subsampled decoding, and into a float
 * scale for a later resize. A static initializer reads the GL maximum texture size once. Both
 * computeSampleSize (through adjustSampleSize) and computeMaxTextureSampleSize use that shared
 * square limit so that a decoded bitmap fits in one texture.
 */
package com.c.imagesize;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class ImageSizeUtils {
    /**
     * Square limit, set once when the class is initialized; width and height both hold the value
     * chosen in the static block below.
     */
    private static ImageSize maxTextureSize = null;

    static {
        // Largest texture the GL driver reports, but never less than 2048
        int[] textureSizes = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, textureSizes, 0);
        int maxBitmapSize = textureSizes[0];
        // For example, a reported 0 or 1024 gives a 2048 by 2048 limit, while a reported 4096 is
        // kept as is.
        maxBitmapSize = Math.max(maxBitmapSize, 2048);
        maxTextureSize = new ImageSize(maxBitmapSize, maxBitmapSize);
    }

    /**
     * Each side is resolved on its own: a view side that is zero or negative falls back to the
     * default's side. For example, a view of 0 by 300 with a default of 480 by 800 gives 480 by
     * 300.
     */
    public static ImageSize resolveTargetSize(ImageAware o, ImageSize defaultImageSize) {
        int targetSize_width;
        int targetSize_height;

        final int imageSize_maxWidth = o.getWidth();
        if (imageSize_maxWidth <= 0) {
            targetSize_width = defaultImageSize.getWidth();
        } else
            targetSize_width = imageSize_maxWidth;

        final int imageSize_maxHeigh = o.getHeight();
        if (imageSize_maxHeigh <= 0) {
            targetSize_height = defaultImageSize.getHeight();
        } else {
            targetSize_height = imageSize_maxHeigh;
        }

        return new ImageSize(targetSize_width, targetSize_height);
    }


    /**
     * Chooses an integer divisor for the source size, then lets adjustSampleSize raise it until
     * the result also fits the texture limit. The result is at least 1.
     */
    public static int computeSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType scaleType, boolean powerOf2Scale) {
        final int width = srcSize.getWidth();
        final int height = srcSize.getHeight();
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();

        int scale = 1;
        switch (scaleType) {
            case CROP:
                if (powerOf2Scale) {
                    final int halfWidth = width / 2;
                    final int halfHeight = height / 2;
                    // CROP doubles only while both halved sides still exceed the target, so at
                    // least one side stays at or above it. For 4000 by 3000 to 500 by 400: 2000
                    // and 1500 give 2, then 1000 and 750 give 4, then 500 is not above 500, so the
                    // result is 4.
                    while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    // The smaller integer ratio keeps the tighter side covering the target:
                    // 4000/500 = 8 and 3000/400 = 7 give 7.
                    scale = Math.min(width / targetWidth, height / targetHeight);
                }
                break;
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    final int halfWidth = width / 2;
                    final int halfHeight = height / 2;
                    // FIT_INSIDE keeps doubling while either halved side exceeds the target, so
                    // both sides end near or under it. The same 4000 by 3000 to 500 by 400 also
                    // ends at 4, since 500 and 375 no longer exceed the target.
                    while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    // The larger ratio makes both sides fit: max(8, 7) = 8.
                    scale = Math.max(width / targetWidth, height / targetHeight);
                }
        }

        // An integer ratio of 0 (a source smaller than the target, such as 300/500) is raised to 1
        // here, and a scale type not matched above leaves scale at 1.
        return adjustSampleSize(width, height, scale >= 1 ? scale : 1, powerOf2Scale);
    }


    /**
     * Raises scale until both sides divided by it fit maxTextureSize, doubling in power-of-two
     * mode and adding one otherwise. With a 2048 limit and width 10000 starting at scale 2,
     * doubling ends at 8 (1250 wide), while stepping ends at 5 (2000 wide).
     */
    private static int adjustSampleSize(int width, int height, int scale, boolean powerOf2Scale) {
        final int maxWidth = maxTextureSize.getWidth();
        final int maxHeight = maxTextureSize.getHeight();

        while ((width / scale) > maxWidth || (height / scale) > maxHeight) {
            if (powerOf2Scale) {
                scale *= 2;
            } else {
                scale++;
            }
        }
        return scale;
    }

    public static int computeMaxTextureSampleSize(ImageSize imageSize){
        final int inWidth = imageSize.getWidth();
        final int inHeight = imageSize.getHeight();

        final int textureWidth = maxTextureSize.getWidth();
        final int textureHeight = maxTextureSize.getHeight();

        // Rounding up per side guarantees both sides come within the limit: 5000 by 3000 against
        // 2048 gives max(3, 2) = 3.
        return Math.max((int) Math.ceil(inWidth / (float) textureWidth), (int) Math.ceil(inHeight / (float) textureHeight));
    }

    /**
     * Finds the size the source would take when matched to the target for the view scale type,
     * then returns the ratio of that width to the source width, or 1 when no scaling applies.
     */
    public static float computeScale(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean powerOf2Scale) {
        final int srcWidth = srcSize.getWidth();
        final int srcHeight = srcSize.getHeight();
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();

        final float widthScale = srcWidth / (float) targetWidth;
        final float heightScale = srcHeight / (float) targetHeight;

        int destWidth;
        int destHeight;
        // FIT_INSIDE matches the side with the larger ratio and CROP the side with the smaller
        // one; the other side follows at the same ratio. For a source of 1000 by 500 and a target
        // of 200 by 200, the ratios are 5 and 2.5, so FIT_INSIDE gives 200 by 100 and CROP gives
        // 400 by 200.
        if ((viewScaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale)
                || (viewScaleType == ViewScaleType.CROP && widthScale < heightScale)) {
            destWidth = targetWidth;
            destHeight = (int) (srcHeight / widthScale);
        } else {
            destWidth = (int) (srcWidth / heightScale);
            destHeight = targetHeight;
        }

        float scale = 1;
        // Without power-of-two mode the scale only shrinks, and only when both sides got smaller.
        // With it, any change to both sides counts, enlarging included. In the example above the
        // result is 0.2 for FIT_INSIDE and 0.4 for CROP.
        if ((!powerOf2Scale && destWidth < srcWidth && destHeight < srcHeight)
                || (powerOf2Scale && destWidth != srcWidth && destHeight != srcHeight)) {
            scale = (float) destWidth / srcWidth;
        }

        return scale;
    }
}
