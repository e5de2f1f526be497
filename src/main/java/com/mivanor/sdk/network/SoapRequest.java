package com.mivanor.sdk.network;

import android.content.Context;

/**
 * Base of the BQR SOAP requests: start() posts the SOAP 1.2 envelope in requestData to serviceUrl
 * on a background thread and hands the answer to onResponse there.
 */
public abstract class SoapRequest {

    /** Server family a request goes to. */
    public enum ServerType {
        MIVANOR
    }

    protected String serviceUrl = null;
    protected String requestData = null;
    /** Send the request as a POST. */
    protected boolean requestActive = false;
    /** requestData holds the envelope to send (so the request is a POST). */
    protected boolean hasRequestBody = false;
    /** Server family of the request; only one exists. */
    protected ServerType serverType = ServerType.MIVANOR;

    public SoapRequest(Context context) {
    }

    /** Sends the request on a background thread; the answer arrives in onResponse there. */
    public void start() {
        // The fields are read on the calling thread, so changes after start() do not affect this
        // request.
        final String address = serviceUrl;
        final boolean post = requestActive || hasRequestBody;
        // Without either flag the request is a GET without requestData, but the content type stays
        // SOAP.
        final String body = post ? requestData : null;
        HttpTransport.runInBackground("SoapRequest", new Runnable() {
            @Override
            public void run() {
                HttpTransport.Reply reply = HttpTransport.exchange(address, post, body, HttpTransport.SOAP, null);
                // This runs on the background thread; errorNo is passed on as returned.
                onResponse(reply.response, reply.error, reply.errorNo);
            }
        });
    }

    /** Receives the answer: errorOrStatus is "" on success, otherwise errorNo is numeric. */
    protected abstract void onResponse(String response, String errorOrStatus, String errorNo);
}
