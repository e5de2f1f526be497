/*
 * Checks HTTPRequestUtil.httpPostInfo against an in-process JDK HTTP server bound to a free
 * loopback port. The server echoes the request method, the Content-Type header and the url-decoded
 * body, so one string comparison shows how the form was sent. A path without a handler gets a
 * non-200 reply, for which the utility must return a JSON failure body.
 */
package com.evretec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPRequestUtilTest {

    private HttpServer server;
    private String baseUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers the posted form back, decoded, with the content type it was sent with
        server.createContext("/upay/UPTP.ebf", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            String answer = exchange.getRequestMethod() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + URLDecoder.decode(body.toString(StandardCharsets.UTF_8.name()), "UTF-8");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // Sending the exact length gives the client a fixed-length body instead of a chunked
            // one.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The port is read after the server is bound, because only then is the port chosen.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void httpPostInfoPostsTheFormFieldsAndReturnsTheBody() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("sn", "N5001234");
        fields.put("merchant", "Dine Touch");

        String body = HTTPRequestUtil.httpPostInfo(baseUrl + "/upay/UPTP.ebf", fields);

        // The LinkedHashMap keeps insertion order, so sn comes before merchant in the posted body.
        assertEquals("POST application/x-www-form-urlencoded; charset=\"UTF-8\" sn=N5001234&merchant=Dine Touch", body);
    }

    @Test
    public void httpPostInfoAnswersTheFailureJsonWhenTheServerDoesNotAnswer200() {
        // No context is registered for /missing, so the server answers 404 rather than 200.
        String body = HTTPRequestUtil.httpPostInfo(baseUrl + "/missing", new LinkedHashMap<>());

        assertTrue(body, body.contains("\"status\":-1"));
    }
}
