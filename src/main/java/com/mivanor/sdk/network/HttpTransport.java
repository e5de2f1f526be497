package com.mivanor.sdk.network;

import com.mivanor.sdk.network.connection.ConnectionConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * The one HTTP exchange behind every request class of this package: sends the body with
 * HttpURLConnection and turns the outcome into (response, errorOrStatus, errorNo).
 */
final class HttpTransport {

    static final String SOAP = "application/soap+xml; charset=utf-8";
    static final String XML = "text/xml; charset=utf-8";
    static final String JSON = "application/json";

    /** Connection failed, was refused or reset (also: no server address). */
    static final String ERROR_CONNECTION = "803";
    /** The request went out but no answer came within the timeout. */
    static final String ERROR_NO_RESPONSE = "804";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Outcome of one exchange: on success the body with "" and ""; on failure "" with a message and a number. */
    static final class Reply {
        final String response;
        final String error;
        final String errorNo;

        Reply(String response, String error, String errorNo) {
            this.response = response;
            this.error = error;
            this.errorNo = errorNo;
        }
    }

    private HttpTransport() {
    }

    /**
     * Sends one request and waits for the answer (call it off the main thread). A POST sends body
     * (may be null: then an empty body) with contentType; a GET sends no body. headers may be null.
     */
    static Reply exchange(String address, boolean post, String body, String contentType,
                          Map<String, String> headers) {
        if (address == null || address.trim().length() == 0) {
            // A missing address is reported as 803, like any other connection failure.
            return new Reply("", "No server address is set for this request", ERROR_CONNECTION);
        }
        // The value is in milliseconds and serves both the connect and the read timeout. The
        // messages divide it by 1000, so 30000 shows as 30 seconds.
        int timeout = ConnectionConfig.requestTimeout;
        HttpURLConnection connection = null;
        try {
            // Two try blocks separate failures: anything before connect() completes is 803, while
            // a timeout after it is 804.
            try {
                connection = (HttpURLConnection) new URL(address.trim()).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setUseCaches(false);
                connection.setRequestMethod(post ? "POST" : "GET");
                if (post) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                }
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        if (header.getKey() != null && header.getValue() != null) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                }
                connection.connect();
            } catch (SocketTimeoutException e) {
                return new Reply("", "Could not connect to the server within " + (timeout / 1000) + " seconds", ERROR_CONNECTION);
            } catch (UnknownHostException e) {
                return new Reply("", "Server not found: " + describe(e), ERROR_CONNECTION);
            } catch (Exception e) {
                return new Reply("", "Could not connect to the server: " + describe(e), ERROR_CONNECTION);
            }

            // Connected: from here a timeout means the request went out and the answer is missing.
            try {
                if (post) {
                    // A null body sends zero bytes, so the POST still goes out with an empty body.
                    byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF8);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(bytes);
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
                int status = connection.getResponseCode();
                // Outside 2xx the HTTP status itself becomes errorNo, for example "500", and the
                // body is not read.
                if (status < 200 || status > 299) {
                    String reason = connection.getResponseMessage();
                    return new Reply("", "Server answered HTTP " + status + (reason == null ? "" : " " + reason),
                            String.valueOf(status));
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return new Reply(readAll(connection.getInputStream()), "", "");
            } catch (SocketTimeoutException e) {
                return new Reply("", "No response from the server within " + (timeout / 1000) + " seconds", ERROR_NO_RESPONSE);
            } catch (IOException e) {
                return new Reply("", "Connection to the server failed: " + describe(e), ERROR_CONNECTION);
            }
        } finally {
            if (connection != null) {
                // Runs on every return path, including the early error replies.
                connection.disconnect();
            }
        }
    }

    /** First argument that is neither null nor empty, or null when there is none. */
    static String firstSet(String... values) {
        // Only null and "" are skipped. A string of spaces counts as set.
        for (String value : values) {
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    /** Content type guessed from the body, for requests whose flags do not name one. */
    static String guessContentType(String body) {
        String text = body == null ? "" : body.trim();
        // A leading { or [ means JSON. Text naming a soap or soap12 Envelope means SOAP. Anything
        // else, including a null or empty body, is sent as XML.
        if (text.startsWith("{") || text.startsWith("[")) {
            return JSON;
        }
        if (text.contains("soap12:Envelope") || text.contains("soap:Envelope")) {
            return SOAP;
        }
        return XML;
    }

    /** Runs work on a new background thread. */
    static void runInBackground(String name, Runnable work) {
        // Every call starts a fresh thread; no thread is reused or limited here.
        new Thread(work, name).start();
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }

    private static String describe(Exception e) {
        String message = e.getMessage();
        // Falls back to the class name so that messages never end in "null" or nothing.
        return message == null || message.length() == 0 ? e.getClass().getSimpleName() : message;
    }
}
