package com.evretec.smartposapi.printer;

/**
 * Placement of printed content: LEFT, CENTER and RIGHT across the paper, TOP, CENTER and BOTTOM
 * for text set beside a QR code.
 */
public enum Align {
    LEFT,
    /**
     * CENTER serves both uses: across the paper and beside a QR code.
     */
    CENTER,
    RIGHT,
    TOP,
    BOTTOM
}
