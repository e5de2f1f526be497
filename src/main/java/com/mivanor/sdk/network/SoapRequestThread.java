package com.mivanor.sdk.network;

import android.content.Context;

/**
 * Base of the SOAP history request that runs as its own thread: start() starts it, run() sends
 * requestBody to serviceUrl and hands the answer to onResponse on this thread. Start each
 * instance once.
 */
public abstract class SoapRequestThread extends Thread {

    protected String serviceUrl = null;
    protected String requestBody = null;
    /** requestBody is a SOAP 1.2 envelope. */
    protected boolean soapRequest = false;
    /** Send as POST with the body (otherwise a GET without body). */
    protected boolean postRequest = false;

    public SoapRequestThread(Context context) {
        super("SoapRequestThread");
    }

    @Override
    public void run() {
        // Only postRequest makes a POST; soapRequest alone does not send requestBody.
        String body = postRequest ? requestBody : null;
        // Without soapRequest the type is guessed from the body, which is null for a GET.
        String contentType = soapRequest ? HttpTransport.SOAP : HttpTransport.guessContentType(body);
        HttpTransport.Reply reply = HttpTransport.exchange(serviceUrl, postRequest, body, contentType, null);
        // This runs on this thread; errorNo is passed on as returned.
        onResponse(reply.response, reply.error, reply.errorNo);
    }

    /** Receives the answer: errorOrStatus is "" on success, otherwise errorNo is numeric. */
    protected abstract void onResponse(String response, String errorOrStatus, String errorNo);
}
