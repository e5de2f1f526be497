/*
 * Sends a wm103 request carrying the session amount and a terminal id, and reports the service's
 * transaction status to the listener. sendRequest checks its inputs, stores the device id for the
 * given network source, and records the transaction type and trace number in SessionState. It then
 * builds a SOAP 1.2 envelope whose escaped inner document holds separately encrypted header values
 * and an encryptSecure-encrypted zz block. The reply comes back through onResponse, which chains
 * extractResult, parseResponse and resolveErrorMessage through responseValues and posts a
 * BQRIdsResponseData on the main looper.
 */
package com.mivanor.wisepad.sdk.manager.request;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.SoapRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.BQRIdsResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class TransactionRequest extends SoapRequest {
    SessionState config = null;
    /**
     * Public map of the latest reply's tag values, keyed by tag name: TxMessage, d, TrxStatus,
     * TrxMessage, MasterPan, NPCIPan, Error and ErrMsg. onResponse clears it before each parse
     * stage.
     */
    public HashMap<String, String> responseValues = new HashMap<>();
    Context context = null;

    private MSWisepadControllerResponseListener listener = null;

    /**
     * The endpoint is read from PreferenceStore once, here, into the inherited serviceUrl; the
     * SessionState instance is fetched at the same time.
     */
    public TransactionRequest(Context context, MSWisepadControllerResponseListener listener) {
        super(context);
        this.context = context;
        this.config = SessionState.getInstance();
        this.listener = listener;

        String wsUrl = PreferenceStore.getWebServiceUrl();
        serviceUrl = wsUrl;
    }

    /**
     * Validation errors, and any exception from encryption or start(), reach the caller directly
     * rather than the listener. transactionType and systemTrace must be non-empty
     * (WisepadException 106 and 107). The amount is read from SessionState.amount, so it has to be
     * set before this call. terminalId is placed into the zz b tag as given.
     */
    public void sendRequest(String systemTrace, String transactionType, String terminalId, MSWisepadController.NETWORK_SOURCE mNetworkSource) throws Exception {

        if (transactionType.length() == 0) {
            throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
        }

        if (systemTrace.length() == 0) {
            throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
        }

        // Runs only after both checks pass, so invalid input leaves the stored device id
        // untouched.
        SdkUtils.storeDeviceId(context, mNetworkSource);

        // These static fields are shared with the QR request and hold whichever request set them
        // last.
        SessionState.transactionType = transactionType;
        SessionState.systemTraceNumber = systemTrace;

        requestActive = true;
        StringBuilder zzTlv = new StringBuilder();
        // zz block: a is SessionState.amount and b is the terminal id, concatenated without
        // escaping, so a null amount becomes the text "null".
        String str = "<zz><a>" + SessionState.amount + "</a>";
        str += ("<b>" + terminalId + "</b></zz>");
        zzTlv.append(str);

        StringBuffer xmlRequest = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xmlRequest.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        xmlRequest.append("<soap12:Body>");
        // The inner document is sent as escaped text (&lt; / &gt;) inside the p element, so it
        // travels as one string value of the SOAP parameter.
        xmlRequest.append("<wm103 xmlns=\"MSWIPEGATEWAY\"><p>&lt;d&gt;");
        xmlRequest.append("&lt;a&gt;");
        // Header block with the trace, the SDK version and the transaction type, each encrypted on
        // its own; the zz block below is encrypted as one string with encryptSecure.
        xmlRequest.append("&lt;b&gt;" + SdkUtils.encrypt(systemTrace) + "&lt;/b&gt;");
        xmlRequest.append("&lt;c&gt;" + SdkUtils.encrypt(PreferenceStore.getVersion()) + "&lt;/c&gt;");
        xmlRequest.append("&lt;d&gt;" + SdkUtils.encrypt(transactionType) + "&lt;/d&gt;");
        xmlRequest.append("&lt;/a&gt;");

        xmlRequest.append("&lt;b&gt;");
        xmlRequest.append("&lt;c&gt;" + SdkUtils.encryptSecure(zzTlv.toString(), context) + "&lt;/c&gt;");
        xmlRequest.append("&lt;/b&gt;");
        xmlRequest.append("&lt;/d&gt;</p></wm103></soap12:Body></soap12:Envelope>");

        // requestData has to be complete before start(), which sends it.
        hasRequestBody = true;
        requestData = xmlRequest.toString();
        start();
    }

    /**
     * Callback when data received from server
     *
     * @param response Service Response as XML String
     * @param error    Error details if occurred
     */
    @Override
    public void onResponse(String response, String error,String mResponseCode) {

        // The parse stages run only while no error is set; any exception in them becomes the
        // generic message 20005. The map is cleared between extractResult and parseResponse, so
        // the status checks see only fields from the decrypted document.
        if (error.length() == 0) {
            try {

                responseValues.clear();
                error = extractResult(response);

                if (error.length() == 0) {
                    response = responseValues.get("TxMessage");
                    if (response == null) {
                        error = SdkUtils.getErrorMessage(context, 20005);
                    } else {
                        responseValues.clear();
                        error = parseResponse(response);
                        if (error.length() == 0) {
                            error = resolveErrorMessage();
                        }
                    }
                }

            } catch (Exception ex) {
                error = SdkUtils.getErrorMessage(context, 20005);
            }
        }

        // Get main thread Handler
        Handler res = new Handler(context.getMainLooper());
        final BQRIdsResponseData responseData = new BQRIdsResponseData();

        if (error.length() > 0) {

            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(error);


        } else {
            // On success the TrxMessage text becomes the success message, or "" if the reply had
            // none. For example, TrxStatus "true" with TrxMessage "Approved" gives a successful
            // response whose message is "Approved".
            String lTransactionStatus = responseValues.get("TrxMessage");
            String errorMsg = "";

            if (lTransactionStatus == null) {
                responseData.setResponseSuccessMessage(errorMsg);
            } else {
                responseData.setResponseSuccessMessage(lTransactionStatus);
            }

            responseData.setResponseStatus(true);
        }

        res.post(new Runnable() {
            public void run() {
                listener.onReponseData(responseData);
            }
        });
    }

    /**
     * Returns "" for success, otherwise a failure reason, checked in this order. A missing d gives
     * the generic message. Any ErrMsg wins, with an empty one replaced by the generic message.
     * Next comes TrxStatus: empty gives the generic message, false in any case gives TrxMessage
     * (or the generic message if that is missing or empty), and any other value means success.
     * With neither ErrMsg nor TrxStatus the result is "". Example: TrxStatus "FALSE" with
     * TrxMessage "Declined" returns "Declined".
     */
    public String resolveErrorMessage() {


        String error = "";
        error = responseValues.get("d");

        if (error == null)
            error = SdkUtils.getErrorMessage(context, 20005);
        else {

            error = responseValues.get("ErrMsg");

            if (error != null) {

                if (error.length() == 0)
                    error = SdkUtils.getErrorMessage(context, 20005);

                return error;

            }

            error = responseValues.get("TrxStatus");

            if (error != null) {

                if (error.length() == 0)
                    return SdkUtils.getErrorMessage(context, 20005);
                else if (error.equalsIgnoreCase("false")) {

                    error = responseValues.get("TrxMessage");

                    if (error != null) {

                        if (error.length() == 0) {
                            error = SdkUtils.getErrorMessage(context, 20005);
                        }

                        return error;

                    } else {

                        return SdkUtils.getErrorMessage(context, 20005);
                    }
                } else {

                    return "";
                }
            }

            error = "";
        }

        return error;
    }

    /**
     * Finds the first wm103Result element and uses only the event right after its start tag. Text
     * starting with false in any case returns everything after the sixth character as the error.
     * Any other text is decrypted with decryptSecure and stored under TxMessage, as "" if
     * decryption returns null. A decryption exception becomes error 20003. With no such element
     * the method returns "" and stores nothing.
     */
    public String extractResult(String response) throws Exception {
        boolean endDocument = false;
        XmlPullParser parser = Xml.newPullParser();

        String error = "";
        StringBuffer outPutBuffer = null;
        String temp;

        try {
            parser.setInput(new StringReader(response));
            int eventType = parser.getEventType();

            while (endDocument == false) {

                if (eventType == XmlPullParser.END_DOCUMENT) {
                    endDocument = true;
                }

                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        String startTag = parser.getName().trim();
                        if ("wm103Result".equalsIgnoreCase(startTag)) {

                            eventType = parser.next();

                            if (eventType == XmlPullParser.TEXT) {
                                response = parser.getText();
                            } else {
                                response = "";
                            }

                            outPutBuffer = new StringBuffer();
                            // Only text of five or more characters fills the buffer. Shorter text
                            // cannot match false and is passed to decryption.
                            for (int i = 0; i < 5; i++) {

                                if (response.length() >= 5) {
                                    outPutBuffer.append(response.charAt(i));
                                } else {
                                    break;
                                }
                            }

                            temp = outPutBuffer.toString();

                            if (temp.equalsIgnoreCase("false")) {
                                error = response.substring(6);
                            } else {

                                try {
                                    response = SdkUtils.decryptSecure(response, context);
                                    responseValues.put("TxMessage", response == null ? "" : response);
                                } catch (Exception ex) {

                                    error = SdkUtils.getErrorMessage(context, 20003);

                                }
                            }

                            endDocument = true;
                        }
                        break;
                }

                /* Moving to next event if current event id not END_DOCUMENT */
                if (eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = parser.next();

                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return (error);
    }

    /**
     * Tracks nesting with counters: cContext counts open d elements and zzContext counts open zz
     * elements. Fields are read only when both equal exactly 1, which means directly inside the
     * first level of d and zz. The tags read are TrxStatus, TrxMessage, MasterPan, NPCIPan, Error
     * and ErrMsg. The method returns "" whenever it completes; outcomes are judged later by
     * resolveErrorMessage.
     */
    public String parseResponse(String response) throws Exception {
        boolean endDocument = false;
        XmlPullParser parser = Xml.newPullParser();

        String error = "";
        int cContext = 0;
        int zzContext = 0;
        String temp;

        try {

            parser.setInput(new StringReader(response));
            int eventType = parser.getEventType();


            while (endDocument == false) {

                if (eventType == XmlPullParser.END_DOCUMENT) {
                    endDocument = true;
                }

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:

                        break;

                    case XmlPullParser.END_TAG:

                        // Leaving a zz at level one sets zzContext back to 0. While the outer d is
                        // still open, a later zz then brings it back to 1 and fields are read
                        // again.
                        if ((zzContext == 1) && parser.getName().trim().equalsIgnoreCase("zz")) {
                            zzContext = 0;
                        }

                        if ((zzContext == 1) && parser.getName().trim().equalsIgnoreCase("zz")) {
                            --zzContext;
                        }

                        // Closing the outermost d sets -1 instead of 0. Neither start-tag branch
                        // below accepts -1, so no later d can reopen field reading; closing a
                        // deeper d only steps back down.
                        if ((cContext == 1) && parser.getName().trim().equalsIgnoreCase("d")) {
                            cContext = -1;
                        }

                        if ((cContext > 1) && parser.getName().trim().equalsIgnoreCase("d")) {
                            --cContext;
                        }
                        break;

                    case XmlPullParser.START_TAG:

                        // The counters are raised after this check, so the d and zz start tags
                        // themselves are never read as fields.
                        if ((cContext == 1) && (zzContext == 1)) {

                            temp = parser.getName().toString();

                            if (parser.getName().trim().equalsIgnoreCase("TrxStatus")) {
                                // nextText reads the element's text and moves to its end tag. A
                                // null text becomes "false" for TrxStatus, Error and ErrMsg, and
                                // "" for the other fields.
                                temp = parser.nextText();
                                if (temp == null) {
                                    temp = "false";
                                }

                                responseValues.put("TrxStatus", temp);
                            } else if (parser.getName().trim().equalsIgnoreCase("TrxMessage")) {
                                temp = parser.nextText();
                                if (temp == null) {
                                    temp = "";
                                }
                                responseValues.put("TrxMessage", temp);
                            } else if (parser.getName().trim().equalsIgnoreCase("MasterPan")) {

                                temp = parser.nextText();
                                if (temp == null) {
                                    temp = "";
                                }
                                responseValues.put("MasterPan", temp);
                            } else if (parser.getName().trim().equalsIgnoreCase("NPCIPan")) {
                                temp = parser.nextText();
                                if (temp == null) {
                                    temp = "";
                                }
                                responseValues.put("NPCIPan", temp);
                            } else if (parser.getName().trim().equalsIgnoreCase("Error")) {
                                temp = parser.nextText();
                                if (temp == null) {
                                    temp = "false";
                                }
                                responseValues.put("Error", temp);
                            } else if (parser.getName().trim().equalsIgnoreCase("Error")) {
                                temp = parser.nextText();
                                if (temp == null) {
                                    temp = "false";
                                }
                                responseValues.put("Error", temp);
                            } else if (parser.getName().trim().equalsIgnoreCase("ErrMsg")) {
                                temp = parser.nextText();
                                if (temp == null) {
                                    temp = "false";
                                }
                                responseValues.put("ErrMsg", temp);
                            }
                        }

                        // Checking > 0 before == 0 makes one zz tag raise the counter by exactly
                        // one: from 0 to 1 through the second check, or from n to n+1 through the
                        // first.
                        if ((zzContext > 0) && parser.getName().trim().equalsIgnoreCase("zz")) {
                            zzContext += 1;
                        }

                        if ((zzContext == 0) && parser.getName().trim().equalsIgnoreCase("zz")) {
                            zzContext += 1;
                        }

                        if ((cContext > 0) && parser.getName().trim().equalsIgnoreCase("d")) {
                            cContext += 1;
                        }

                        // Only the first d stores the d marker whose presence resolveErrorMessage
                        // checks before anything else.
                        if ((cContext == 0) && parser.getName().trim().equalsIgnoreCase("d")) {
                            cContext += 1;
                            responseValues.put("d", "");
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return error;

    }
}
