package devices.gateway;

import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The gateway's side of the wire format: reading the SDK's act-XML and SOAP documents, the two
 * ciphers (the SDK's own, through SdkUtils), and writing reply documents.
 */
final class Wire {

    static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";

    private Wire() {
    }

    // ---- ciphers: the SDK's classes, keyed by the same PreferenceStore settings ----

    /** Header fields (BasicCipher). */
    static String decrypt(String text) throws Exception {
        return text == null || text.trim().length() == 0 ? "" : SdkUtils.decrypt(text.trim());
    }

    static String encrypt(String text) throws Exception {
        return SdkUtils.encrypt(text == null ? "" : text);
    }

    /** Payloads and replies (SecureCipher). */
    static String decryptSecure(String text) throws Exception {
        return text == null || text.trim().length() == 0 ? "" : SdkUtils.decryptSecure(text.trim(), null);
    }

    static String encryptSecure(String text) throws Exception {
        return SdkUtils.encryptSecure(text == null ? "" : text, null);
    }

    // ---- reading ----

    /** One element of a document: its name and its inner markup (still escaped). */
    static final class Element {
        final String name;
        final String inner;

        Element(String name, String inner) {
            this.name = name;
            this.inner = inner;
        }

        /** The element's text: CDATA sections kept as they are, entities resolved. */
        String text() {
            return Wire.text(inner);
        }
    }

    /** The top-level elements of a piece of markup, in document order. */
    static List<Element> elements(String xml) {
        List<Element> out = new ArrayList<Element>();
        if (xml == null) {
            return out;
        }
        int i = 0;
        while (true) {
            int lt = xml.indexOf('<', i);
            if (lt < 0 || lt + 1 >= xml.length()) {
                break;
            }
            if (xml.startsWith("<?", lt)) {
                i = end(xml, "?>", lt);
                continue;
            }
            if (xml.startsWith("<!--", lt)) {
                i = end(xml, "-->", lt);
                continue;
            }
            if (xml.startsWith("<![CDATA[", lt)) {
                i = end(xml, "]]>", lt);
                continue;
            }
            if (xml.charAt(lt + 1) == '/' || xml.charAt(lt + 1) == '!') {
                i = lt + 2;
                continue;
            }
            int gt = xml.indexOf('>', lt);
            if (gt < 0) {
                break;
            }
            String name = tagName(xml.substring(lt + 1, gt));
            if (xml.charAt(gt - 1) == '/') {
                out.add(new Element(name, ""));
                i = gt + 1;
                continue;
            }
            int depth = 1;
            int j = gt + 1;
            int innerEnd = xml.length();
            int after = xml.length();
            while (depth > 0) {
                int next = xml.indexOf('<', j);
                if (next < 0) {
                    break;
                }
                if (xml.startsWith("<![CDATA[", next)) {
                    j = end(xml, "]]>", next);
                    continue;
                }
                int close = xml.indexOf('>', next);
                if (close < 0) {
                    break;
                }
                String tag = xml.substring(next + 1, close);
                if (tag.startsWith("/") && tagName(tag.substring(1)).equals(name)) {
                    depth--;
                    if (depth == 0) {
                        innerEnd = next;
                        after = close + 1;
                    }
                } else if (!tag.startsWith("/") && !tag.startsWith("!") && !tag.startsWith("?")
                        && tagName(tag).equals(name) && !tag.endsWith("/")) {
                    depth++;
                }
                j = close + 1;
            }
            out.add(new Element(name, xml.substring(gt + 1, Math.min(innerEnd, xml.length()))));
            i = after;
        }
        return out;
    }

    /** The top-level elements by name (the first of a repeated name wins), inner markup as is. */
    static Map<String, String> children(String xml) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Element e : elements(xml)) {
            if (!map.containsKey(e.name)) {
                map.put(e.name, e.inner);
            }
        }
        return map;
    }

    /** The top-level elements by name with their text (CDATA and entities resolved). */
    static Map<String, String> fields(String xml) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Element e : elements(xml)) {
            if (!map.containsKey(e.name)) {
                map.put(e.name, e.text());
            }
        }
        return map;
    }

    /** Inner markup of the first element called name, or null. */
    static String child(String xml, String name) {
        return children(xml).get(name);
    }

    /** Text content: CDATA sections unwrapped, entities of the rest resolved. */
    static String text(String inner) {
        if (inner == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < inner.length()) {
            int cdata = inner.indexOf("<![CDATA[", i);
            if (cdata < 0) {
                out.append(unescape(inner.substring(i)));
                break;
            }
            out.append(unescape(inner.substring(i, cdata)));
            int stop = inner.indexOf("]]>", cdata);
            if (stop < 0) {
                out.append(inner.substring(cdata + 9));
                break;
            }
            out.append(inner, cdata + 9, stop);
            i = stop + 3;
        }
        return out.toString();
    }

    static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            int semi = ch == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0 || semi - i > 10) {
                out.append(ch);
                i++;
                continue;
            }
            String entity = s.substring(i + 1, semi);
            String value = null;
            if (entity.equals("lt")) {
                value = "<";
            } else if (entity.equals("gt")) {
                value = ">";
            } else if (entity.equals("amp")) {
                value = "&";
            } else if (entity.equals("quot")) {
                value = "\"";
            } else if (entity.equals("apos")) {
                value = "'";
            } else if (entity.startsWith("#x") || entity.startsWith("#X")) {
                value = codePoint(entity.substring(2), 16);
            } else if (entity.startsWith("#")) {
                value = codePoint(entity.substring(1), 10);
            }
            if (value == null) {
                out.append(ch);
                i++;
            } else {
                out.append(value);
                i = semi + 1;
            }
        }
        return out.toString();
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    private static String codePoint(String digits, int radix) {
        try {
            return new String(Character.toChars(Integer.parseInt(digits, radix)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String tagName(String tag) {
        int stop = 0;
        while (stop < tag.length() && !Character.isWhitespace(tag.charAt(stop)) && tag.charAt(stop) != '/') {
            stop++;
        }
        return tag.substring(0, stop);
    }

    private static int end(String xml, String marker, int from) {
        int at = xml.indexOf(marker, from);
        return at < 0 ? xml.length() : at + marker.length();
    }

    // ---- writing ----

    /** SOAP 1.2 reply carrying text as the method's result. */
    static String soapReply(String method, String resultText) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body><" + method + "Response xmlns=\"MSWIPEGATEWAY\">"
                + "<" + method + "Result>" + escape(resultText) + "</" + method + "Result>"
                + "</" + method + "Response></soap:Body></soap:Envelope>";
    }

    /**
     * Writer of a reply document. Every start and end tag of an element that holds elements is
     * followed by a line break (leaves hold only their text, and the document ends with no break),
     * so the elements and the breaks alternate: the SDK's parsers that read two events per step
     * then land on every element.
     */
    static final class Doc {
        private final StringBuilder out = new StringBuilder();
        private final ArrayList<String> open = new ArrayList<String>();

        /** Opens an element that will hold elements. */
        Doc open(String name) {
            out.append('<').append(name).append(">\n");
            open.add(name);
            return this;
        }

        /** Closes the innermost open element. */
        Doc close() {
            String name = open.remove(open.size() - 1);
            out.append("</").append(name).append('>');
            if (!open.isEmpty()) {
                out.append('\n');
            }
            return this;
        }

        /** A leaf element with its text (null as empty). */
        Doc leaf(String name, String value) {
            out.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append(">\n");
            return this;
        }

        @Override
        public String toString() {
            while (!open.isEmpty()) {
                close();
            }
            return out.toString();
        }
    }
}
