// Stand-in for the ZBar native barcode decoder's Java binding (net.sourceforge.zbar), which needs
// the native zbar library: the symbols of the last scan.
package net.sourceforge.zbar;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** The symbols an ImageScanner found. */
public class SymbolSet implements Iterable<Symbol> {

    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = Collections.unmodifiableList(symbols);
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
