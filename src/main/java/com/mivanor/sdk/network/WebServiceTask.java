package com.mivanor.sdk.network;

import android.content.Context;

/**
 * Base of the gateway SOAP client: start() sends requestData to webServiceUrl on a background
 * thread and hands the answer to onRequestComplete there.
 */
public abstract class WebServiceTask {

    /** Server family a request goes to. */
    public enum ServerType {
        MIVANOR
    }

    protected String webServiceUrl = null;
    protected String requestData = null;
    /** requestData is a SOAP 1.2 envelope. */
    protected boolean soapRequest = false;
    /** Send the request as a POST. */
    protected boolean requestStarted = false;
    /** Server family of the request; only one exists. */
    protected ServerType serverType = ServerType.MIVANOR;

    public WebServiceTask(Context context) {
    }

    /** Sends the request on a background thread; the answer arrives in onRequestComplete there. */
    public void start() {
        // The fields are read on the calling thread, so changes after start() do not affect this
        // request.
        final String address = webServiceUrl;
        // Here soapRequest alone makes a POST; without either flag the request is a GET and
        // requestData is not sent.
        final boolean post = requestStarted || soapRequest;
        final String body = post ? requestData : null;
        // Without soapRequest the type is guessed from the body, which is null for a GET.
        final String contentType = soapRequest ? HttpTransport.SOAP : HttpTransport.guessContentType(body);
        HttpTransport.runInBackground("WebServiceTask", new Runnable() {
            @Override
            public void run() {
                HttpTransport.Reply reply = HttpTransport.exchange(address, post, body, contentType, null);
                // This runs on the background thread; errorNo is passed on as returned.
                onRequestComplete(reply.response, reply.error, reply.errorNo);
            }
        });
    }

    /** Receives the answer: errorOrStatus is "" on success, otherwise errorNo is numeric. */
    protected abstract void onRequestComplete(String response, String errorOrStatus, String errorNo);
}
