package com.mivanor.sdk.network;

import android.content.Context;

import com.mivanor.wisepad.sdk.data.PreferenceStore;

/**
 * Base of the login and OTP requests: posts an act-XML document (&lt;d act="wmN"&gt;…) to the
 * gateway web service on a background thread. The answer goes to onXmlResponse, which passes it
 * on to handleResponse: a subclass overrides the one it uses.
 */
public abstract class XmlNetworkRequest {

    public XmlNetworkRequest(Context context) {
    }

    /** Posts the document; the answer arrives on a background thread. */
    protected void sendXml(String xml) {
        // The address is read at send time, so a changed web service URL applies to the next
        // request.
        final String address = PreferenceStore.getWebServiceUrl();
        final String body = xml;
        HttpTransport.runInBackground("XmlNetworkRequest", new Runnable() {
            @Override
            public void run() {
                // This is always a POST with the XML content type.
                HttpTransport.Reply reply = HttpTransport.exchange(address, true, body, HttpTransport.XML, null);
                // This runs on the background thread; errorNo is passed on as returned, without
                // turning "" into "0".
                onXmlResponse(reply.response, reply.error, reply.errorNo);
            }
        });
    }

    /** Same as sendXml. */
    protected void sendRequest(String xml) {
        // Subclasses that call sendRequest take exactly the sendXml path.
        sendXml(xml);
    }

    /** First callback for the answer; by default passes it on to handleResponse. */
    protected void onXmlResponse(String response, String errorOrStatus, String errorNo) {
        handleResponse(response, errorOrStatus, errorNo);
    }

    /** Second callback for the answer; does nothing unless overridden. */
    protected void handleResponse(String response, String errorOrStatus, String errorNo) {
    }
}
