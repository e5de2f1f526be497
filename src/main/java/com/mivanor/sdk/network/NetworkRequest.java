package com.mivanor.sdk.network;

import android.content.Context;

import com.mivanor.wisepad.sdk.data.PreferenceStore;

/**
 * Base of the gateway, pay-by-link, BQR and EMI requests: start() sends the request that the
 * subclass described in its fields on a background thread and hands the answer to its callback.
 *
 * Subclasses name the same setting differently; each group below is read as one value:
 * address url / serviceUrl / request_url (none set: the web service URL), body requestData /
 * requestBody / request_data, POST postMethod / isPostRequest / sendJsonBody /
 * is_payment_page_request / is_payment_stan_request, SOAP body soapRequest / isSoapRequest, JSON
 * body jsonRequest / sendJsonBody / is_payment_page_request / is_payment_stan_request.
 * The answer goes to onResponse, which passes it on to handleResponse, which passes it on to
 * processResponse: a subclass overrides the one it uses.
 */
public abstract class NetworkRequest {

    /** Server family a request goes to. */
    public enum ServerType {
        MIVANOR
    }

    /** Service a request belongs to. */
    public enum ServiceType {
        MIVANOR,
        EMITOKEN
    }

    // address of the request
    protected String url = null;
    protected String serviceUrl = null;
    protected String request_url = null;

    // body of the request
    protected String requestData = null;
    protected String requestBody = null;
    protected String request_data = null;

    // send as POST with the body (otherwise a GET without body)
    protected boolean postMethod = false;
    protected boolean isPostRequest = false;

    // the body is a SOAP 1.2 envelope
    protected boolean soapRequest = false;
    protected boolean isSoapRequest = false;

    // the body is JSON
    protected boolean jsonRequest = false;
    /** JSON POST to a REST endpoint; false with useDefaultProtocol: a GET. */
    protected boolean sendJsonBody = false;
    /** Pay-by-link (payment page) call: a JSON POST. */
    protected boolean is_payment_page_request = false;
    protected boolean is_payment_stan_request = false;

    /** Plain HTTP call to a REST endpoint (no SOAP envelope): the EMI requests. */
    protected boolean useDefaultProtocol = false;

    // which server or service the request is for; only one server family exists
    protected ServerType serverType = ServerType.MIVANOR;
    protected ServerType request_type = ServerType.MIVANOR;
    protected ServiceType serviceType = ServiceType.MIVANOR;

    /** Act-XML document given to sendRequest(String), sent instead of the body fields. */
    private String xmlDocument = null;

    public NetworkRequest(Context context) {
    }

    /** Sends the request on a background thread; the answer arrives in onResponse there. */
    public void start() {
        // Address, body, method and content type are fixed on the calling thread, so changing the
        // fields after start() does not affect this request.
        final String address = requestAddress();
        // A document from sendRequest takes precedence over the body fields; otherwise the fields
        // are read in the order requestData, requestBody, request_data.
        final String body = xmlDocument != null
                ? xmlDocument : HttpTransport.firstSet(requestData, requestBody, request_data);
        // Any one of these flags makes a POST; an act-XML document is always posted.
        final boolean post = xmlDocument != null || postMethod || isPostRequest || sendJsonBody
                || is_payment_page_request || is_payment_stan_request;
        final String contentType = contentType(body);
        HttpTransport.runInBackground("NetworkRequest", new Runnable() {
            @Override
            public void run() {
                HttpTransport.Reply reply = HttpTransport.exchange(address, post, body, contentType, null);
                // A successful exchange reports error number "0": the pay-by-link callbacks parse
                // it as a number when the reply itself turns out to be an error.
                String errorNo = reply.errorNo.length() == 0 ? "0" : reply.errorNo;
                onResponse(reply.response, reply.error, errorNo);
            }
        });
    }

    /** Posts an act-XML document (&lt;d act="wmN"&gt;…) to the gateway web service. */
    protected void sendRequest(String xml) {
        // The document stays set, so a later start() on this instance sends it again and ignores
        // the body fields.
        xmlDocument = xml;
        start();
    }

    /** First callback for the answer; by default passes it on to handleResponse. */
    protected void onResponse(String response, String errorOrStatus, String errorNo) {
        // This runs on the background thread.
        handleResponse(response, errorOrStatus, errorNo);
    }

    /** Second callback for the answer; by default passes it on to processResponse. */
    protected void handleResponse(String response, String errorOrStatus, String errorNo) {
        processResponse(response, errorOrStatus, errorNo);
    }

    /** Last callback for the answer; does nothing unless overridden. */
    protected void processResponse(String response, String errorOrStatus, String errorNo) {
    }

    private String requestAddress() {
        String address = HttpTransport.firstSet(url, serviceUrl, request_url);
        // The web service URL is read when start() is called.
        return address != null ? address : PreferenceStore.getWebServiceUrl();
    }

    private String contentType(String body) {
        // Precedence is XML document, then SOAP, then JSON, then a guess from the body, so SOAP
        // wins when a JSON flag is also set.
        if (xmlDocument != null) {
            return HttpTransport.XML;
        }
        if (soapRequest || isSoapRequest) {
            return HttpTransport.SOAP;
        }
        if (jsonRequest || sendJsonBody || is_payment_page_request || is_payment_stan_request) {
            return HttpTransport.JSON;
        }
        return HttpTransport.guessContentType(body);
    }
}
