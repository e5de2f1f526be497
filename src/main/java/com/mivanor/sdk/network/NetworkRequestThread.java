package com.mivanor.sdk.network;

import android.content.Context;

/**
 * Base of the history requests that run as their own thread: start() starts it, run() sends
 * requestPayload to serviceUrl and hands the answer to onResponse on this thread. Start each
 * instance once.
 */
public abstract class NetworkRequestThread extends Thread {

    protected String serviceUrl = null;
    protected String requestPayload = null;
    /** Send the request as a POST. */
    protected boolean requestInProgress = false;
    /** requestPayload holds the body to send (so the request is a POST). */
    protected boolean hasPayload = false;

    public NetworkRequestThread(Context context) {
        super("NetworkRequestThread");
    }

    @Override
    public void run() {
        // Either flag makes a POST; without one the request is a GET and requestPayload is not
        // sent.
        boolean post = requestInProgress || hasPayload;
        String body = post ? requestPayload : null;
        HttpTransport.Reply reply = HttpTransport.exchange(serviceUrl, post, body,
                HttpTransport.guessContentType(body), null);
        // This runs on this thread. errorNo is passed on as returned, so on success it is not
        // turned into "0".
        onResponse(reply.response, reply.error, reply.errorNo);
    }

    /** Receives the answer: errorOrStatus is "" on success, otherwise errorNo is numeric. */
    protected abstract void onResponse(String response, String errorOrStatus, String errorNo);
}
