// Stand-in for the ZBar native barcode decoder's Java binding (net.sourceforge.zbar), which needs
// the native zbar library: the scanner hands the decoding of the (cropped) grey picture on to
// zxing and reports what it finds with ZBar's symbol type numbers.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Scans Images for barcodes. */
public class ImageScanner {

    /** ZBar's symbol type numbers for the formats zxing reads. */
    private static final Map<BarcodeFormat, Integer> ZBAR_TYPES = new EnumMap<>(BarcodeFormat.class);

    static {
        ZBAR_TYPES.put(BarcodeFormat.EAN_8, 8);
        ZBAR_TYPES.put(BarcodeFormat.UPC_E, 9);
        ZBAR_TYPES.put(BarcodeFormat.UPC_A, 12);
        ZBAR_TYPES.put(BarcodeFormat.EAN_13, 13);
        ZBAR_TYPES.put(BarcodeFormat.ITF, 25);
        ZBAR_TYPES.put(BarcodeFormat.RSS_14, 34);
        ZBAR_TYPES.put(BarcodeFormat.RSS_EXPANDED, 35);
        ZBAR_TYPES.put(BarcodeFormat.CODABAR, 38);
        ZBAR_TYPES.put(BarcodeFormat.CODE_39, 39);
        ZBAR_TYPES.put(BarcodeFormat.PDF_417, 57);
        ZBAR_TYPES.put(BarcodeFormat.QR_CODE, 64);
        ZBAR_TYPES.put(BarcodeFormat.CODE_93, 93);
        ZBAR_TYPES.put(BarcodeFormat.CODE_128, 128);
    }

    private boolean enabled = true;
    private List<Symbol> results = Collections.emptyList();

    /** Only ENABLE for all symbologies (0) changes what is read; densities are zxing's own. */
    public void setConfig(int symbology, int config, int value) {
        if (symbology == 0 && config == Config.ENABLE) {
            enabled = value != 0;
        }
    }

    /** @return how many symbols were found (0 or 1) */
    public int scanImage(Image image) {
        // At most one symbol is found per scan, while ZBar reports every symbol in the picture.
        List<Symbol> found = new ArrayList<>();
        if (enabled && image.getData() != null) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(),
                    image.getWidth(), image.getHeight(), image.getCropX(), image.getCropY(),
                    image.getCropWidth(), image.getCropHeight(), false);
            try {
                Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
                Integer type = ZBAR_TYPES.get(result.getBarcodeFormat());
                if (type != null) {
                    found.add(new Symbol(type, result.getText()));
                }
            } catch (ReaderException e) {
                // nothing readable in the picture
            }
        }
        results = found;
        return found.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(results);
    }
}
