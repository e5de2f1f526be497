// Stand-in for the ZBar native barcode decoder's Java binding (net.sourceforge.zbar), which needs
// the native zbar library: one decoded symbol, its type numbered as ZBar numbers it.
package net.sourceforge.zbar;

import java.nio.charset.StandardCharsets;

/** A barcode found in an Image. */
public class Symbol {

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public byte[] getDataBytes() {
        // This re-encodes the text, unlike ZBar's raw bytes.
        return data.getBytes(StandardCharsets.UTF_8);
    }
}
