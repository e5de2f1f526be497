package com.mivanor.sdk.network;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the mCard requests: start() sends requestBody to requestUrl with the extra
 * requestHeaders on a background thread and hands the answer to onJsonResponse there.
 */
public abstract class JsonNetworkRequest {

    protected String requestUrl = null;
    protected String requestBody = null;
    /** Send as POST with the body (otherwise a GET without body). */
    protected boolean isPostRequest = false;
    /** The body is JSON. */
    protected boolean isJsonRequest = false;
    /** Extra HTTP headers sent with the request. */
    protected Map<String, String> requestHeaders = new HashMap<String, String>();

    public JsonNetworkRequest(Context context) {
    }

    /** Sends the request on a background thread; the answer arrives in onJsonResponse there. */
    public void start() {
        final String address = requestUrl;
        // The fields are read on the caller's thread, so changes made after start() do not reach
        // this request.
        final boolean post = isPostRequest;
        final String body = requestBody;
        // Without isJsonRequest the type is guessed, so a body starting with { or [ is still sent
        // as JSON.
        final String contentType = isJsonRequest ? HttpTransport.JSON : HttpTransport.guessContentType(body);
        // Copying the headers keeps later edits to requestHeaders away from the running request.
        final Map<String, String> headers = new HashMap<String, String>(requestHeaders);
        HttpTransport.runInBackground("JsonNetworkRequest", new Runnable() {
            @Override
            public void run() {
                HttpTransport.Reply reply = HttpTransport.exchange(address, post, body, contentType, headers);
                // A successful exchange reports error number "0": OtpValidator parses it as a
                // number when the reply itself turns out to be an error.
                String errorNo = reply.errorNo.length() == 0 ? "0" : reply.errorNo;
                // Called on the worker thread, not on the thread that called start().
                onJsonResponse(reply.response, reply.error, errorNo);
            }
        });
    }

    /** Receives the answer: errorOrStatus is "" on success, otherwise errorNo is the failure number. */
    protected abstract void onJsonResponse(String response, String errorOrStatus, String errorNo);
}
