package com.evretec.smartposapi.printer;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out text entities into print lines (wrapping, alignment, mixed sizes on one line) and draws
 * them with Android's Paint into a white bitmap for Printer2 to turn into dot rows.
 */
public class TextConvertor {

    /**
     * Used when an entity names neither its own typeface nor a font file that loads.
     */
    private Typeface normalTypeface = Typeface.DEFAULT;
    private Typeface boldTypeface = Typeface.DEFAULT_BOLD;
    /** Typefaces loaded from the font files named by TextEntity.chnFontType / engFontType. */
    private final Map<String, Typeface> fileTypefaces = new HashMap<>();

    /** One laid-out print line: its characters with their paints and x positions, and its height. */
    public static class LinesAttr {
        private final List<String> texts = new ArrayList<>();
        private final List<Paint> paints = new ArrayList<>();
        private final List<Float> xs = new ArrayList<>();
        /** Dots above and below the baseline. */
        private int ascent;
        private int descent;

        /**
         * The line only grows to the tallest paint put on it, so a line emptied by cut keeps its
         * height.
         */
        private void fit(Paint paint) {
            Paint.FontMetrics fm = paint.getFontMetrics();
            ascent = Math.max(ascent, (int) Math.ceil(-fm.ascent));
            descent = Math.max(descent, (int) Math.ceil(fm.descent));
        }

        private int height() {
            return ascent + descent;
        }
    }

    /** The part of one line that one entity fills; it is placed by the entity's alignment. */
    private static class Segment {
        final LinesAttr line;
        final Align align;
        final int first;
        final float indent;
        int count;
        /**
         * Right edge of the last character, without the spacing after it.
         */
        float width;
        /** Pen position inside the segment, including the spacing after the last character. */
        float pen;

        /**
         * first is the line's size at creation. A segment is only ever added to or cut while it is
         * the newest on its line, so segments keep consecutive index ranges.
         */
        Segment(LinesAttr line, Align align, float indent) {
            this.line = line;
            this.align = align;
            this.first = line.texts.size();
            this.indent = indent;
            this.pen = indent;
            this.width = indent;
        }

        /**
         * At pen 10 with advance 12 and spacing 2: the character sits at 10, width becomes 22 and
         * pen 24.
         */
        void add(String ch, Paint paint, int wordSpacing) {
            float advance = paint.measureText(ch);
            line.texts.add(ch);
            line.paints.add(paint);
            line.xs.add(pen);
            line.fit(paint);
            count++;
            width = pen + advance;
            pen += advance + wordSpacing;
        }

        /** Takes the characters from index from (in the line) to the end off this segment. */
        void cut(int from, int wordSpacing) {
            // Removes from the end so the indices still to be removed stay valid.
            for (int i = first + count - 1; i >= from; i--) {
                line.texts.remove(i);
                line.paints.remove(i);
                line.xs.remove(i);
            }
            count = from - first;
            if (count == 0) {
                width = indent;
                pen = indent;
            } else {
                int last = first + count - 1;
                // Positions are still relative to the segment until place runs, so the new width
                // is read straight from the last character.
                width = line.xs.get(last) + line.paints.get(last).measureText(line.texts.get(last));
                pen = width + wordSpacing;
            }
        }
    }

    /**
     * Loads the device's printer fonts (Printer2's normal and bold font files) as the default
     * typefaces, or keeps Android's default ones when the files are not there.
     */
    public void initTypefaces() {
        Typeface normal = loadFile(Printer2.SYSTEM_FONT_FZZDX_TTF);
        Typeface bold = loadFile(Printer2.boldTTFPath);
        normalTypeface = normal != null ? normal : Typeface.DEFAULT;
        boldTypeface = bold != null ? bold : Typeface.DEFAULT_BOLD;
    }

    /**
     * Uses fonts shipped in the app's assets as the default normal and bold typefaces. A name that
     * is null or cannot be loaded leaves that typeface as it was.
     */
    public void setFonts(AssetManager assets, String normal, String bold) {
        Typeface t = loadAsset(assets, normal);
        if (t != null) {
            normalTypeface = t;
        }
        t = loadAsset(assets, bold);
        if (t != null) {
            boldTypeface = t;
        }
    }

    /**
     * Breaks the entities into lines at most maxWidth dots wide. A '\n' in the text or an entity
     * with newline set ends the line; text that does not fit wraps (isLineBreak) or is cut off.
     * Characters are wordSpacing dots apart. Segments of one line are placed by their alignment:
     * LEFT ones from the left edge, RIGHT ones against the right edge, CENTER ones in the middle.
     */
    public List<LinesAttr> parseLines(List<TextEntity> entities, int maxWidth, int wordSpacing) {
        List<LinesAttr> lines = new ArrayList<>();
        List<Segment> segments = new ArrayList<>();
        LinesAttr line = null;
        for (TextEntity entity : entities) {
            // Null entities are skipped.
            if (entity == null) {
                continue;
            }
            Paint mainPaint = makePaint(entity, false);
            Paint engPaint = makePaint(entity, true);
            // The line stays open across entities until one has newline set, so entities with
            // newline false share it.
            if (line == null) {
                line = new LinesAttr();
            }
            // Even empty text gives the line the main font's height, so an empty entity with
            // newline set prints a blank line.
            line.fit(mainPaint);
            // A negative offset counts as 0.
            Segment seg = new Segment(line, entity.align, Math.max(0, entity.offset));
            segments.add(seg);
            boolean cut = false;
            String text = entity.text == null ? "" : entity.text;
            for (int i = 0; i < text.length(); ) {
                int code = text.codePointAt(i);
                i += Character.charCount(code);
                // '\r' is dropped so that "\r\n" ends just one line.
                if (code == '\r') {
                    continue;
                }
                if (code == '\n') {
                    lines.add(line);
                    line = new LinesAttr();
                    line.fit(mainPaint);
                    // Lines after a '\n' start without the entity's offset; a cut-off entity
                    // prints again from here.
                    seg = new Segment(line, entity.align, 0);
                    segments.add(seg);
                    cut = false;
                    continue;
                }
                // Once cut, text is dropped up to the next '\n'.
                if (cut) {
                    continue;
                }
                // Code points below 0x100 take the eng paint, all others the main one.
                Paint paint = code < 0x100 ? engPaint : mainPaint;
                String ch = new String(Character.toChars(code));
                // Width of the line's other segments; usedWidth counts seg too, so its own width
                // is subtracted.
                float used = usedWidth(segments, line) - seg.width;
                // A character on an empty line is placed even when wider than maxWidth, so the
                // loop always moves on.
                if (used + seg.pen + paint.measureText(ch) > maxWidth && line.texts.size() > 0) {
                    if (!entity.isLineBreak) {
                        cut = true;
                        continue;
                    }
                    Segment next = new Segment(new LinesAttr(), entity.align, 0);
                    // A word cut by the edge moves whole to the next line when it follows a space
                    // in this entity and something stays on this line; text without spaces (CJK)
                    // breaks at the character.
                    int space = lastSpace(seg);
                    if (code != ' ' && space > 0) {
                        for (int k = space + 1; k < seg.first + seg.count; k++) {
                            next.add(line.texts.get(k), line.paints.get(k), wordSpacing);
                        }
                        // The word's characters were copied to next above; this drops them and the
                        // space from this line.
                        seg.cut(space, wordSpacing);
                    }
                    lines.add(line);
                    line = next.line;
                    seg = next;
                    segments.add(seg);
                    // A space at the wrap point is dropped rather than starting the next line.
                    if (code == ' ') {
                        continue;
                    }
                }
                seg.add(ch, paint, wordSpacing);
            }
            if (entity.newline) {
                lines.add(line);
                // null lets the next entity open a fresh line.
                line = null;
            }
        }
        // The last line is kept even when its entity did not set newline.
        if (line != null) {
            lines.add(line);
        }
        // Until here x positions are relative to their segments.
        place(segments, maxWidth);
        return lines;
    }

    /**
     * Draws the lines top to bottom into a white bitmap maxWidth dots wide, lineSpacing blank rows
     * after each line. With inversion the bitmap is turned 180 degrees.
     */
    public Bitmap drawLines(List<LinesAttr> lines, int maxWidth, int lineSpacing, boolean inversion) {
        // For example, two lines of height 30 with lineSpacing 4 give 2 * (30 + 4) = 68 rows.
        int height = 0;
        for (LinesAttr line : lines) {
            height += line.height() + lineSpacing;
        }
        // An empty list still gets a 1 x 1 bitmap, since Bitmap.createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, maxWidth), Math.max(1, height), Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap is transparent, so it is filled white before drawing.
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        int top = 0;
        for (LinesAttr line : lines) {
            float baseline = top + line.ascent;
            for (int i = 0; i < line.texts.size(); i++) {
                canvas.drawText(line.texts.get(i), line.xs.get(i), baseline, line.paints.get(i));
            }
            top += line.height() + lineSpacing;
        }
        if (!inversion) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // Turning about the centre keeps the size; the last line ends up at the top, upside down.
        matrix.setRotate(180, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Index in the line of the last space in the segment, or -1. */
    private static int lastSpace(Segment seg) {
        for (int k = seg.first + seg.count - 1; k >= seg.first; k--) {
            // Each character is stored as its own string, so a space is exactly " ".
            if (" ".equals(seg.line.texts.get(k))) {
                return k;
            }
        }
        return -1;
    }

    /** Width taken on a line by all its segments. */
    private static float usedWidth(List<Segment> segments, LinesAttr line) {
        float used = 0;
        for (Segment s : segments) {
            if (s.line == line) {
                used += s.width;
            }
        }
        return used;
    }

    /** Turns the characters' x positions inside their segments into positions on the line. */
    private static void place(List<Segment> segments, int maxWidth) {
        // LinesAttr does not override equals, so lines are keyed by identity; order keeps them top
        // to bottom.
        Map<LinesAttr, List<Segment>> byLine = new HashMap<>();
        List<LinesAttr> order = new ArrayList<>();
        for (Segment s : segments) {
            List<Segment> list = byLine.get(s.line);
            if (list == null) {
                list = new ArrayList<>();
                byLine.put(s.line, list);
                order.add(s.line);
            }
            list.add(s);
        }
        for (LinesAttr line : order) {
            List<Segment> list = byLine.get(line);
            float left = 0;
            float center = 0;
            float right = 0;
            for (Segment s : list) {
                if (s.align == Align.CENTER) {
                    center += s.width;
                } else if (s.align == Align.RIGHT) {
                    right += s.width;
                }
            }
            // Right segments are laid out so that the last one ends at maxWidth.
            float rightX = maxWidth - right;
            for (Segment s : list) {
                if (s.align != Align.CENTER && s.align != Align.RIGHT) {
                    shift(s, left);
                    left += s.width;
                }
            }
            // With maxWidth 384 and 100 dots of centred text, it starts at 142, but never left of
            // the left-aligned text.
            float centerX = Math.max(left, (maxWidth - center) / 2f);
            for (Segment s : list) {
                if (s.align == Align.CENTER) {
                    shift(s, centerX);
                    centerX += s.width;
                } else if (s.align == Align.RIGHT) {
                    // A right segment that would overlap the left ones is pushed after them and
                    // can run past maxWidth.
                    shift(s, Math.max(left, rightX));
                    rightX += s.width;
                }
            }
        }
    }

    private static void shift(Segment s, float x) {
        List<Float> xs = s.line.xs;
        for (int i = s.first; i < s.first + s.count; i++) {
            xs.set(i, xs.get(i) + x);
        }
    }

    /** The paint for an entity's Latin (eng) or other characters. */
    private Paint makePaint(TextEntity entity, boolean eng) {
        FontLattice size = eng ? entity.getEngfontsize() : entity.getFontsize();
        float multipleWidth = eng ? entity.getEngMultipeWidth() : entity.multipleWidth;
        float multipleHeight = eng ? entity.getEngMultipeHeight() : entity.multipleHeight;
        // Zero or negative multiples mean 1.
        if (multipleWidth <= 0) {
            multipleWidth = 1.0f;
        }
        if (multipleHeight <= 0) {
            multipleHeight = 1.0f;
        }
        Typeface typeface = eng ? entity.engFontTypeface : entity.chnFontTypeface;
        // Faking bold is left to explicit typefaces and font files; the fallback picks the bold
        // typeface instead.
        boolean fakeBold = entity.isBoldFont;
        if (typeface == null) {
            typeface = fileTypeface(eng ? entity.engFontType : entity.chnFontType);
        }
        if (typeface == null) {
            typeface = entity.isBoldFont ? boldTypeface : normalTypeface;
            fakeBold = false;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        paint.setFakeBoldText(fakeBold);
        paint.setTextSize(size.dots() * multipleHeight);
        // The text size already carries the height multiple, so the width is scaled by the ratio.
        paint.setTextScaleX(multipleWidth / multipleHeight);
        paint.setUnderlineText(entity.isUnderLined);
        paint.setStrikeThruText(entity.lineThrough);
        if (entity.isItalic) {
            // A negative skew slants the tops of the letters to the right.
            paint.setTextSkewX(-0.25f);
        }
        return paint;
    }

    private Typeface fileTypeface(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        // containsKey is checked, so a font that failed to load is cached as null and not tried
        // again.
        if (!fileTypefaces.containsKey(path)) {
            fileTypefaces.put(path, loadFile(path));
        }
        return fileTypefaces.get(path);
    }

    /** Loads a font file; a relative device path such as "system/fonts/x.ttf" is also tried from "/". */
    private static Typeface loadFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            // A relative path that is not found from the working directory is tried from the root.
            file = new File("/" + path);
        }
        if (!file.isFile()) {
            return null;
        }
        try {
            return Typeface.createFromFile(file);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Typeface loadAsset(AssetManager assets, String name) {
        if (assets == null || name == null || name.isEmpty()) {
            return null;
        }
        try {
            return Typeface.createFromAsset(assets, name);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
