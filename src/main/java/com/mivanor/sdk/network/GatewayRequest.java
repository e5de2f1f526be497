package com.mivanor.sdk.network;

import android.content.Context;

/**
 * Base of the daily and monthly history requests: start() sends requestString to webServiceUrl
 * on a background thread and hands the answer to onRequestComplete there.
 */
public abstract class GatewayRequest {

    protected String webServiceUrl = null;
    protected String requestString = null;
    /** Send the data in the body of a POST, never in the URL of a GET. */
    protected boolean secureTransport = false;
    /** requestString is a SOAP 1.2 envelope. */
    protected boolean isSoapRequest = false;

    public GatewayRequest(Context context) {
    }

    /** Sends the request on a background thread; the answer arrives in onRequestComplete there. */
    public void start() {
        // The fields are copied now, so changes made after start() do not affect this send.
        final String address = webServiceUrl;
        final String body = requestString;
        // Any body forces a POST. secureTransport forces a POST even without a body, and then an
        // empty body is sent.
        final boolean post = secureTransport || body != null;
        final String contentType = isSoapRequest ? HttpTransport.SOAP : HttpTransport.guessContentType(body);
        HttpTransport.runInBackground("GatewayRequest", new Runnable() {
            @Override
            public void run() {
                HttpTransport.Reply reply = HttpTransport.exchange(address, post, body, contentType, null);
                // Runs on the worker thread, not on the thread that called start().
                onRequestComplete(reply.response, reply.error, reply.errorNo);
            }
        });
    }

    /** Receives the answer: errorOrStatus is "" on success, otherwise errorNo is numeric. */
    protected abstract void onRequestComplete(String response, String errorOrStatus, String errorNo);
}
