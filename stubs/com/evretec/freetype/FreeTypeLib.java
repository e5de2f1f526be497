package com.evretec.freetype;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;

/**
 * Stand-in for the native FreeType library the terminal ships (a JNI glyph rasteriser for the
 * printer fonts), which can't be had. It loads the same font file with Typeface.createFromFile and
 * renders each glyph with Android's own Paint and Canvas into the layout the native one returns.
 *
 * Glyph layout from getCharMonoBitmap(code, size): no header, size x size dots, 1 bit a dot
 * (1 = ink), rows top to bottom, each row size bits long (size / 8 bytes for the printer sizes
 * 16, 24, 32, 48), leftmost dot in the high bit; (size * size + 7) / 8 bytes in all. Code points
 * below 255 are half width: they sit in the left size / 2 columns, the rest of the row is blank.
 *
 * Font paths are the device's, relative to "/" (e.g. "system/fonts/fzzdx.ttf"). The device's
 * fonts are kept in stubs/system/fonts, so a relative path is looked up as "stubs/" + path under
 * the working directory, then as given, then as "/" + path.
 */
public class FreeTypeLib {

    private Typeface typeface;

    /**
     * Loads a font file.
     *
     * @return 0 when loaded, -1 when the file is not there, -2 when it is not a usable font
     */
    public int init(String fontPath) {
        File file = resolve(fontPath);
        if (file == null) {
            return -1;
        }
        try {
            typeface = Typeface.createFromFile(file);
        } catch (RuntimeException e) {
            typeface = null;
            return -2;
        }
        return typeface == null ? -2 : 0;
    }

    /** Releases the loaded font. */
    public void deinit() {
        typeface = null;
    }

    /**
     * Renders one character of the loaded font into a size x size 1-bit cell (layout in the class
     * comment). Characters with no ink (spaces, control codes) give an all-blank cell.
     *
     * @return the cell, or null when no font is loaded or size is not positive
     */
    public byte[] getCharMonoBitmap(int codePoint, int size) {
        if (typeface == null || size <= 0) {
            return null;
        }
        byte[] out = new byte[(size * size + 7) / 8];
        if (!Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint)
                || Character.isWhitespace(codePoint)) {
            return out;
        }
        int cellWidth = codePoint < 255 ? size / 2 : size;
        String text = new String(Character.toChars(codePoint));

        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float fontHeight = fm.descent - fm.ascent;
        if (fontHeight > size) {
            // Ascent plus descent must fit the cell height.
            paint.setTextSize(size * size / fontHeight);
            fm = paint.getFontMetrics();
            fontHeight = fm.descent - fm.ascent;
        }
        float width = paint.measureText(text);
        if (width > cellWidth) {
            paint.setTextScaleX(cellWidth / width);
            width = cellWidth;
        }
        float x = (cellWidth - width) / 2f;
        float baseline = -fm.ascent + (size - fontHeight) / 2f;

        Bitmap cell = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(cell).drawText(text, x, baseline, paint);
        int[] pixels = new int[size * size];
        cell.getPixels(pixels, 0, size, 0, 0, size, size);
        cell.recycle();
        for (int i = 0; i < pixels.length; i++) {
            if (i % size < cellWidth && Color.alpha(pixels[i]) >= 128) {
                out[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return out;
    }

    private static File resolve(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File given = new File(path);
        if (given.isAbsolute()) {
            return given.isFile() ? given : null;
        }
        File[] candidates = {
                new File(System.getProperty("user.dir"), "stubs/" + path),
                given,
                new File("/" + path)
        };
        for (File f : candidates) {
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }
}
