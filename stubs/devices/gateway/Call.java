package devices.gateway;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One gateway method call as the stand-in received it (act-XML &lt;d act="wmN"&gt; or SOAP
 * &lt;wmN xmlns="MSWIPEGATEWAY"&gt;), with its header values and payload decrypted.
 */
public final class Call {

    private static final Pattern ACT = Pattern.compile("<d\\s+act\\s*=\\s*\"([^\"]+)\"\\s*>");
    private static final Pattern SOAP_METHOD = Pattern.compile("<(wm\\d+)\\s+xmlns\\s*=\\s*\"MSWIPEGATEWAY\"\\s*>");

    /** Method name, e.g. "wm7". */
    public final String method;
    /** First header value: the user / reference id the request names (&lt;a&gt;&lt;b&gt; or &lt;mt1&gt;&lt;t1&gt;). */
    public final String user;
    /** Second header value: the SDK version (or session id). */
    public final String version;
    /** Third header value: mostly the session token (&lt;a&gt;&lt;d&gt; or &lt;mt1&gt;&lt;t3&gt;). */
    public final String token;
    /** The decrypted payload as sent (&lt;zz&gt;…&lt;/zz&gt;, &lt;mt3&gt;…&lt;/mt3&gt; or plain text). */
    public final String payload;
    /** The payload's fields: the children of its root element, by tag name. */
    public final Map<String, String> fields;
    /** The value sent in clear beside the payload (&lt;b&gt;&lt;d&gt;, the device's response code), or "". */
    public final String clear;

    private Call(String method, String user, String version, String token, String payload,
                 Map<String, String> fields, String clear) {
        this.method = method;
        this.user = user;
        this.version = version;
        this.token = token;
        this.payload = payload;
        this.fields = Collections.unmodifiableMap(fields);
        this.clear = clear;
    }

    /** Field of the payload, "" when absent. */
    public String f(String tag) {
        String value = fields.get(tag);
        return value == null ? "" : value;
    }

    /** The method name of a posted document, or null when it is neither form. */
    static String methodOf(String body) {
        if (body == null) {
            return null;
        }
        Matcher soapMatch = SOAP_METHOD.matcher(body);
        if (body.contains(Wire.SOAP_NS) && soapMatch.find()) {
            return soapMatch.group(1);
        }
        Matcher act = ACT.matcher(body);
        return act.find() ? act.group(1) : null;
    }

    static boolean isSoap(String body) {
        return body != null && body.contains(Wire.SOAP_NS) && SOAP_METHOD.matcher(body).find();
    }

    /** Reads a posted document; throws when it cannot be read or decrypted. */
    static Call parse(String body) throws Exception {
        String method = methodOf(body);
        if (method == null) {
            throw new IllegalArgumentException("not a gateway document");
        }
        boolean soap = isSoap(body);
        String document;
        if (soap) {
            String call = Wire.child(bodyOf(body), method);
            Map<String, String> params = Wire.children(call);
            String p = params.containsKey("p") ? params.get("p") : params.get("p1");
            // the parameter is the inner document written as escaped text
            document = Wire.text(p == null ? "" : p);
        } else {
            document = body.substring(body.indexOf("<d"));
        }

        Map<String, String> root = Wire.children(document);
        String user;
        String version;
        String token;
        String encrypted;
        String clear = "";
        if (root.containsKey("de")) {
            Map<String, String> de = Wire.children(root.get("de"));
            Map<String, String> head = Wire.fields(de.get("mt1"));
            user = Wire.decrypt(head.get("t1"));
            version = Wire.decrypt(head.get("t2"));
            token = Wire.decrypt(head.get("t3"));
            encrypted = Wire.fields(de.get("mt2")).get("t1");
        } else {
            Map<String, String> d = Wire.children(root.get("d"));
            Map<String, String> head = Wire.fields(d.get("a"));
            user = Wire.decrypt(head.get("b"));
            version = Wire.decrypt(head.get("c"));
            token = Wire.decrypt(head.get("d"));
            Map<String, String> b = Wire.fields(d.get("b"));
            encrypted = b.get("c");
            clear = b.containsKey("d") ? b.get("d") : "";
        }
        String payload = Wire.decryptSecure(encrypted);
        // the payload's root (zz or mt3) holds the fields; a prepared sale sends plain text
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (payload.trim().startsWith("<")) {
            List<Wire.Element> top = Wire.elements(payload);
            if (!top.isEmpty()) {
                fields = Wire.fields(top.get(0).inner);
            }
        }
        return new Call(method, user, version, token, payload, fields, clear);
    }

    private static String envelopeOf(String body) {
        for (Wire.Element e : Wire.elements(body)) {
            if (e.name.endsWith(":Envelope") || e.name.equals("Envelope")) {
                return e.inner;
            }
        }
        return "";
    }

    private static String bodyOf(String body) {
        for (Wire.Element e : Wire.elements(envelopeOf(body))) {
            if (e.name.endsWith(":Body") || e.name.equals("Body")) {
                return e.inner;
            }
        }
        return "";
    }
}
