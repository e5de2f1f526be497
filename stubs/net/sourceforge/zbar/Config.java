// Stand-in for the ZBar native barcode decoder's Java binding (net.sourceforge.zbar), which needs
// the native zbar library: the config names ZbarDecoder sets. Decoding is handed on to zxing.
package net.sourceforge.zbar;

/** ZBar decoder settings, by the numbers the library gives them. */
public class Config {

    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;

    private Config() {
    }
}
