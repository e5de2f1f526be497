package devices.gateway;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the payment gateway the card-payment SDK talks to (the real one can't be had
 * here). Tests or the example start it on 127.0.0.1 and a free port and point the SDK's URL
 * settings (PreferenceStore, both environments) at it. It is a plain HTTP server that answers
 * each method the SDK sends in the form the SDK's parsers read: act-XML &lt;d act="wmN"&gt; posts
 * and SOAP 1.2 &lt;wmN xmlns="MSWIPEGATEWAY"&gt; calls at the web service URL (decrypted and
 * encrypted with the SDK's own ciphers, so SessionState must be initialized in the same process),
 * and the JSON services (pay by link, EMI, EMI token, mCard) at their URLs. Answers are computed
 * from the request: amounts, invoice and card digits echoed, approval code, RRN, STAN, voucher and
 * reference numbers generated, dates from the clock; what it approved it keeps in its Ledger, so
 * lookups, voids, histories and summaries answer from it. failNext and delayNext let a test make
 * the next answer a gateway error or late.
 */
public class GatewayStandIn {

    /** A gateway method: returns the plain reply document that goes, encrypted, into the answer. */
    interface XmlMethod {
        String answer(Call call) throws Exception;
    }

    /** A JSON service: returns the reply body; error gives the service's error form. */
    interface JsonService {
        String answer(JsonCall call) throws Exception;

        String error(String message) throws Exception;
    }

    /** One request to a JSON service as received. */
    public static final class JsonCall {
        /** Service path without the environment prefix, e.g. "/ipg/logipgtransactionenc". */
        public final String route;
        public final String body;
        /** Query parameters, decoded. */
        public final Map<String, String> query;
        /** The "key" request header ("" when absent). */
        public final String key;

        JsonCall(String route, String body, Map<String, String> query, String key) {
            this.route = route;
            this.body = body;
            this.query = Collections.unmodifiableMap(query);
            this.key = key == null ? "" : key;
        }
    }

    /** Path of the SOAP and act-XML web service, after the environment prefix. */
    static final String GATEWAY_PATH = "/gateway";

    private final Ledger ledger = new Ledger();
    private final Merchant merchant = new Merchant();
    /** The EMI offers of the card and EMI methods. */
    final EmiCatalog emi = new EmiCatalog();
    private final Map<String, XmlMethod> xmlMethods = new HashMap<String, XmlMethod>();
    private final Map<String, JsonService> jsonServices = new HashMap<String, JsonService>();
    private final AtomicReference<String> nextFailure = new AtomicReference<String>();
    private final AtomicLong nextDelay = new AtomicLong();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private final List<JsonCall> jsonCalls = Collections.synchronizedList(new ArrayList<JsonCall>());
    private HttpServer server;
    private ExecutorService executor;

    public GatewayStandIn() {
        new AccountMethods(this).register();
        new CardMethods(this).register();
        new CashMethods(this).register();
        new ReportMethods(this).register();
        new QrMethods(this).register();
        new JsonServices(this).register();
    }

    // ---- life cycle ----

    /** Starts the server on 127.0.0.1 and a free port. */
    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable work) {
                Thread thread = new Thread(work, "gateway-stand-in");
                thread.setDaemon(true);
                return thread;
            }
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The port it listens on (after start). */
    public synchronized int getPort() {
        if (server == null) {
            throw new IllegalStateException("the gateway stand-in is not started");
        }
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /**
     * Points every URL setting of both environments at this server, keeping the paths of the
     * defaults ("/labs" or "/live", then "/gateway", "/ipg/", "/emi/", "/jf/", "/mcard/").
     * SessionState must be initialized with a context first (PreferenceStore keeps the settings).
     */
    public void pointSdkHere() {
        for (MSWisepadController.GATEWAY_ENVIRONMENT environment : MSWisepadController.GATEWAY_ENVIRONMENT.values()) {
            String root = getBaseUrl() + (environment == MSWisepadController.GATEWAY_ENVIRONMENT.PRODUCTION ? "/live" : "/labs");
            PreferenceStore.setWebServiceUrl(environment, root + GATEWAY_PATH);
            PreferenceStore.setPaymentGatewayUrl(environment, root + "/ipg/");
            PreferenceStore.setBankEmiUrl(environment, root + "/emi/");
            PreferenceStore.setJfUrl(environment, root + "/jf/");
            PreferenceStore.setMcardUrl(environment, root + "/mcard/");
        }
    }

    // ---- what a test controls ----

    /** The next request (whichever) is answered with the gateway's error form carrying message. */
    public void failNext(String message) {
        nextFailure.set(message == null ? "" : message);
    }

    /**
     * The next answer is held back for millis milliseconds (the request itself is handled at
     * once, as a gateway that is slow to answer does).
     */
    public void delayNext(long millis) {
        nextDelay.set(Math.max(0, millis));
    }

    // ---- what a test reads back ----

    /** The transactions, users, sessions and OTPs it keeps. */
    public Ledger ledger() {
        return ledger;
    }

    /** The merchant profile of its logins and receipts (fields may be changed). */
    public Merchant merchant() {
        return merchant;
    }

    /** Method names (wmN) and JSON service paths received, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    /** The last gateway method call read, or null. */
    public Call lastCall() {
        synchronized (calls) {
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        }
    }

    /** The JSON service requests received, in order. */
    public List<JsonCall> jsonCalls() {
        synchronized (jsonCalls) {
            return new ArrayList<JsonCall>(jsonCalls);
        }
    }

    // ---- registration, for the method classes ----

    void xml(String method, XmlMethod handler) {
        xmlMethods.put(method, handler);
    }

    void json(String route, JsonService service) {
        jsonServices.put(route, service);
    }

    // ---- serving ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = read(exchange.getRequestBody());
            String route = route(exchange.getRequestURI().getPath());
            String failure = nextFailure.getAndSet(null);
            long delay = nextDelay.getAndSet(0);

            String[] reply;
            if (route.equals(GATEWAY_PATH)) {
                reply = answerXml(body, failure);
            } else {
                reply = answerJson(route, body, exchange.getRequestURI().getRawQuery(),
                        exchange.getRequestHeaders().getFirst("key"), failure);
            }
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
            }
            send(exchange, Integer.parseInt(reply[0]), reply[1], reply[2]);
        } catch (Exception e) {
            send(exchange, 500, "text/plain; charset=utf-8", "gateway stand-in failure: " + e);
        } finally {
            exchange.close();
        }
    }

    /** {status, content type, body} of a web service call. */
    private String[] answerXml(String body, String failure) throws Exception {
        String method = Call.methodOf(body);
        if (method == null) {
            return new String[]{"400", "text/plain; charset=utf-8", "not a gateway method call"};
        }
        received.add(method);
        boolean soap = Call.isSoap(body);
        String text;
        if (failure != null) {
            text = "false|" + failure;
        } else {
            XmlMethod handler = xmlMethods.get(method);
            if (handler == null) {
                text = "false|Unknown method " + method;
            } else {
                try {
                    Call call = Call.parse(body);
                    calls.add(call);
                    text = Wire.encryptSecure(handler.answer(call));
                } catch (GatewayError e) {
                    text = "false|" + e.getMessage();
                } catch (Exception e) {
                    text = "false|Invalid request: " + e.getMessage();
                }
            }
        }
        if (soap) {
            return new String[]{"200", "application/soap+xml; charset=utf-8", Wire.soapReply(method, text)};
        }
        return new String[]{"200", "text/plain; charset=utf-8", text};
    }

    /** {status, content type, body} of a JSON service call. */
    private String[] answerJson(String route, String body, String rawQuery, String key, String failure) throws Exception {
        JsonService service = jsonServices.get(route);
        if (service == null) {
            return new String[]{"404", "text/plain; charset=utf-8", "no service at " + route};
        }
        received.add(route);
        JsonCall call = new JsonCall(route, body, query(rawQuery), key);
        jsonCalls.add(call);
        String reply;
        if (failure != null) {
            reply = service.error(failure);
        } else {
            try {
                reply = service.answer(call);
            } catch (GatewayError e) {
                reply = service.error(e.getMessage());
            } catch (Exception e) {
                reply = service.error("Invalid request: " + e.getMessage());
            }
        }
        return new String[]{"200", "application/json; charset=utf-8", reply};
    }

    /** The path without its environment prefix ("/labs" or "/live"). */
    private static String route(String path) {
        if (path == null) {
            return "/";
        }
        for (String prefix : new String[]{"/labs/", "/live/"}) {
            if (path.startsWith(prefix)) {
                return path.substring(prefix.length() - 1);
            }
        }
        return path;
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.length() == 0) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (IOException e) {
            // the client gave up waiting (a delayed answer after its timeout)
        }
    }
}
