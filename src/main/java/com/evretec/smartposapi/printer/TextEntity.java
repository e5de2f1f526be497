package com.evretec.smartposapi.printer;

import android.graphics.Typeface;

/**
 * One piece of text to print and how it looks: font size and multiples, bold, italic, underline,
 * strike-through, alignment, indent, and whether it ends its line. Latin characters (code points
 * below 0x100) use the "eng" settings, all others the main ("chn") ones.
 */
public class TextEntity {
    /** Text to print; a '\n' in it starts a new line. */
    public String text;
    /** Main font size (CJK and other wide characters). */
    public FontLattice fontsize;
    /** Font size of Latin characters; null follows fontsize. */
    public FontLattice engfontsize;
    /** Horizontal and vertical multiples of the main font. */
    public float multipleWidth = 1.0f;
    public float multipleHeight = 1.0f;
    /** Multiples of the Latin font; -1 follows the main multiples. */
    public float engMultipeWidth = -1.0f;
    /**
     * Only exactly -1 follows the main multiples; any other value of 0 or less counts as 1 in
     * TextConvertor.
     */
    public float engMultipeHeight = -1.0f;
    /** Font file for the main characters (for example Printer2.SYSTEM_FONTS_SIMSUN_TTC); null for the default. */
    public String chnFontType;
    /** Font file for Latin characters; null for the default. */
    public String engFontType;
    /** Typefaces set by the app; they take precedence over the font files. */
    public Typeface chnFontTypeface;
    public Typeface engFontTypeface;
    public boolean isBoldFont = false;
    public boolean isItalic = false;
    public boolean isUnderLined = false;
    public boolean lineThrough = false;
    /**
     * Any align other than CENTER or RIGHT, null included, is laid out as LEFT.
     */
    public Align align = Align.LEFT;
    /** Blank dots before the text. */
    public int offset = 0;
    /** Whether the line ends after this text; false lets the next entity continue the line. */
    public boolean newline = true;
    /** Whether text too long for the line wraps onto the next one; false cuts it off. */
    public boolean isLineBreak = true;

    public TextEntity() {
    }

    public TextEntity(String text, FontLattice fontsize, boolean isBoldFont, Align align) {
        this.text = text;
        this.fontsize = fontsize;
        this.isBoldFont = isBoldFont;
        this.align = align;
    }

    public TextEntity(String text, FontLattice fontsize, boolean isBoldFont, Align align, boolean newline) {
        this(text, fontsize, isBoldFont, align);
        this.newline = newline;
    }

    public FontLattice getFontsize() {
        // A null size defaults to 24 dots.
        return fontsize == null ? FontLattice.TWENTY_FOUR : fontsize;
    }

    public FontLattice getEngfontsize() {
        return engfontsize == null ? getFontsize() : engfontsize;
    }

    public float getEngMultipeWidth() {
        // Compared exactly with -1.0f.
        return engMultipeWidth == -1.0f ? multipleWidth : engMultipeWidth;
    }

    public float getEngMultipeHeight() {
        return engMultipeHeight == -1.0f ? multipleHeight : engMultipeHeight;
    }
}
