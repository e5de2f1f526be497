// Stand-in for the ZBar native barcode decoder's Java binding (net.sourceforge.zbar), which needs
// the native zbar library: one grey picture ("Y800", one byte a pixel) with an optional crop.
package net.sourceforge.zbar;

/** A picture to scan. */
public class Image {

    private final int width;
    private final int height;
    private byte[] data;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    public Image(int width, int height, String format) {
        if (!"Y800".equals(format) && !"GREY".equals(format)) {
            throw new IllegalArgumentException("unsupported image format " + format);
        }
        this.width = width;
        this.height = height;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setCrop(int x, int y, int w, int h) {
        // The crop is kept unclipped, while ZBar clips it to the picture.
        cropX = x;
        cropY = y;
        cropWidth = w;
        cropHeight = h;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    byte[] getData() {
        return data;
    }

    int getCropX() {
        return cropX;
    }

    int getCropY() {
        return cropY;
    }

    int getCropWidth() {
        return cropWidth;
    }

    int getCropHeight() {
        return cropHeight;
    }
}
