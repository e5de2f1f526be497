package com.evretec.smartposapi.printer;

/**
 * Printer font sizes, named by the dot height of one character cell (SIXTEEN is a 16-dot font).
 */
public enum FontLattice {
    /**
     * The enum name gives the dot height; dots() returns it as a number.
     */
    EIGHT(8),
    SIXTEEN(16),
    EIGHTEEN(18),
    TWENTY(20),
    TWENTY_TWO(22),
    TWENTY_FOUR(24),
    TWENTY_SIX(26),
    TWENTY_EIGHT(28),
    THIRTY(30),
    THIRTY_TWO(32),
    THIRTY_SIX(36),
    FORTY(40),
    FORTY_FOUR(44),
    FORTY_EIGHT(48);

    /**
     * Used as the Paint text size, times the height multiple: TWENTY_FOUR at 2.0 gives 48.
     */
    private final int dots;

    FontLattice(int dots) {
        this.dots = dots;
    }

    /** Cell height in printer dots. */
    int dots() {
        return dots;
    }
}
