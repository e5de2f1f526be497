package com.evretec.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the terminal's product configuration XML for the PCBA (board test) flag, which keeps the
 * SDK off the K21 link while a factory test owns it.
 */
public class ModifyProductXMLUtil {

    private static final String TAG = "ModifyProductXMLUtil";

    /** Product configuration file, next to the SDK's other device config in /data/Socsiconfig. */
    public static final String PRODUCT_XML_PATH = "/data/Socsiconfig/product.xml";

    /** Element whose text ("true" or "1") marks PCBA test mode, e.g. &lt;pcba_test&gt;1&lt;/pcba_test&gt;. */
    private static final String TAG_PCBA_TEST = "pcba_test";

    /**
     * -1 means nothing is cached, so the first call always reads the file.
     */
    private static long cachedModified = -1;
    private static boolean cachedPcbaTest = false;

    /**
     * True when the product XML marks PCBA test mode. A missing or unreadable file means normal
     * mode. The result is cached until the file's modification time changes, as this is asked
     * before every K21 command.
     */
    public static synchronized boolean isPcbaTest() {
        File file = new File(PRODUCT_XML_PATH);
        if (!file.isFile()) {
            // Reset, so a file that comes back is read again even with its old time.
            cachedModified = -1;
            cachedPcbaTest = false;
            return false;
        }
        long modified = file.lastModified();
        if (modified != cachedModified) {
            // A failed read caches false until the file's time changes.
            cachedPcbaTest = readPcbaTest(file);
            cachedModified = modified;
        }
        return cachedPcbaTest;
    }

    private static boolean readPcbaTest(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only the first pcba_test element decides; its name matches in any case.
                if (event == XmlPullParser.START_TAG && TAG_PCBA_TEST.equalsIgnoreCase(parser.getName())) {
                    // Throws XmlPullParserException when the element has child elements, which
                    // ends in false.
                    String value = parser.nextText();
                    value = value == null ? "" : value.trim();
                    // Any other text, such as "yes" or "0", means normal mode.
                    return "1".equals(value) || "true".equalsIgnoreCase(value);
                }
            }
            return false;
        } catch (IOException | XmlPullParserException e) {
            Log.e(TAG, "read " + file + " failed: " + e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing left to do
                }
            }
        }
    }
}
