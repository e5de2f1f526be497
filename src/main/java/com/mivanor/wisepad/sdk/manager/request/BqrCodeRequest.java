/*
 * Requests a QR code from the web service and renders it as a Bitmap for the caller. requestQrCode
 * checks the terminal and trace values and records them in SessionState. It wraps the payment
 * fields in an inner zz document, encrypts it, places it escaped inside a wm155 SOAP 1.2 envelope
 * and calls start(). The reply comes back through onResponse, which runs extractResult to decrypt
 * the wm155Result text, parseResponse to collect the QR content, the UPI id and the error fields,
 * and resolveErrorMessage to pick a failure reason. Instance fields carry values between these
 * steps, and results are posted to the listener on the main thread as a BQRResponseData.
 */
package com.mivanor.wisepad.sdk.manager.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.mivanor.sdk.network.SoapRequest;
import com.mivanor.wisepad.sdk.data.BQRResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class BqrCodeRequest extends SoapRequest {
    /**
     * Tag values from the current reply. onResponse clears it before extractResult and again
     * before parseResponse, so the decrypted TxMessage and the parsed fields are never checked
     * together.
     */
    private HashMap<String, String> responseValues = new HashMap<>();
    /**
     * qrContent and upiId are filled by parseResponse from the a and b tags inside zz. They are
     * not reset between calls, so a reply that lacks one of those tags keeps the earlier value.
     */
    private String qrContent = "";
    private Bitmap qrBitmap = null;
    private String upiId = "";
    /**
     * QR bitmap size in pixels passed to createQrCode. requestQrCode resets both to 150 and only
     * raises them, so 150 is the smallest size produced.
     */
    private int width = 150;
    private int height = 150;
    private Context context = null;

    private MSWisepadControllerResponseListener listener = null;

    /**
     * The service endpoint is read from PreferenceStore once, here, into the inherited serviceUrl;
     * a later change in the store does not reach this instance.
     */
    public BqrCodeRequest(Context context, MSWisepadControllerResponseListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        String wsUrl = PreferenceStore.getWebServiceUrl();
        serviceUrl = wsUrl;
    }

    /**
     * Builds and sends the wm155 request. terminalId and systemTrace must be non-empty: an empty
     * one throws WisepadException (106 or 107), and the catch below turns that into a failed
     * BQRResponseData instead of letting it reach the caller. The other fields are concatenated
     * into the zz document as given, so a null becomes the text "null" and characters such as <
     * are not escaped.
     */
    public void requestQrCode(String systemTrace, String terminalId, String amount, String trxId, String appType, String webhookUrl,
                              String expirationDate, String customField1, String customField2, String customField3,
                              String customField4, String customField5, String customField6, String customField7,
                              String customField8, String customField9, int width, int height) {
        // Reset on each call so that a size from an earlier request never carries over. A
        // requested value of 150 or less keeps 150: width 120 gives 150, while width 400 gives
        // 400.
        this.width = 150;
        this.height = 150;
        try {

            if (width > 150) {
                this.width = width;
            }
            if (height > 150) {
                this.height = height;
            }

        } catch (Exception ex) {

        }
        try {
            if (terminalId.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
            }

            if (systemTrace.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
            }

            // The terminal id goes into SessionState.transactionType and the trace into
            // systemTraceNumber. These static fields are also written by TransactionRequest, so
            // each new request overwrites them.
            SessionState.transactionType = terminalId;
            SessionState.systemTraceNumber = systemTrace;

            requestActive = true;
            // Inner zz document with one single-letter tag per field in the fixed order a to o.
            // The d tag always carries the literal U. The whole string is encrypted as one value
            // further down.
            StringBuilder zzTlv = new StringBuilder();
            String str = "<zz><a>" + amount + "</a>";
            str += ("<b>" + trxId + "</b>");
            str += ("<c>" + webhookUrl + "</c>");
            str += ("<d>" + "U" + "</d>");
            str += ("<e>" + appType + "</e>");
            str += ("<f>" + expirationDate + "</f>");
            str += ("<g>" + customField1 + "</g>");
            str += ("<h>" + customField2 + "</h>");
            str += ("<i>" + customField3 + "</i>");
            str += ("<j>" + customField4 + "</j>");
            str += ("<k>" + customField5 + "</k>");
            str += ("<l>" + customField6 + "</l>");
            str += ("<m>" + customField7 + "</m>");
            str += ("<n>" + customField8 + "</n>");
            str += ("<o>" + customField9 + "</o>" + "</zz>");
            zzTlv.append(str);

            StringBuffer xmlRequest = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xmlRequest.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
            xmlRequest.append("<soap12:Body>");
            // The inner d document is sent escaped as the text of p. Its a block holds the trace,
            // the SDK version and the terminal id, each encrypted separately with encrypt. Its b
            // block holds the zz document encrypted with encryptSecure, which also takes the
            // context.
            xmlRequest.append("<wm155 xmlns=\"MSWIPEGATEWAY\"><p>&lt;d&gt;");
            xmlRequest.append("&lt;a&gt;");
            xmlRequest.append("&lt;b&gt;" + SdkUtils.encrypt(systemTrace) + "&lt;/b&gt;");
            xmlRequest.append("&lt;c&gt;" + SdkUtils.encrypt(PreferenceStore.getVersion()) + "&lt;/c&gt;");
            xmlRequest.append("&lt;d&gt;" + SdkUtils.encrypt(terminalId) + "&lt;/d&gt;");
            xmlRequest.append("&lt;/a&gt;");

            xmlRequest.append("&lt;b&gt;");
            xmlRequest.append("&lt;c&gt;" + SdkUtils.encryptSecure(zzTlv.toString(), context) + "&lt;/c&gt;");
            xmlRequest.append("&lt;/b&gt;");
            xmlRequest.append("&lt;/d&gt;</p></wm155></soap12:Body></soap12:Envelope>");

            // These inherited fields set up the send that start() performs, so requestData must be
            // complete before start() is called.
            hasRequestBody = true;
            requestActive = true;
            serverType = SoapRequest.ServerType.MIVANOR;
            requestData = xmlRequest.toString();
            start();

        } catch (Exception exception) {

            // Any exception thrown while building or starting the request ends up here, including
            // the validation errors above. It is reported later through the main looper with the
            // fixed message 20004, error code 20001 and error number 104; the WisepadException's
            // own details are not passed on.
            Handler res = new Handler(Looper.getMainLooper());
            final BQRResponseData responseData = new BQRResponseData();

            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20004));
            responseData.setExceptoinStackTrace("");
            responseData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
            responseData.setErrorNo(104);
            res.post(new Runnable() {
                public void run() {
                    listener.onReponseData(responseData);
                }
            });
        }
    }

    /**
     * Callback when data received from server
     *
     * @param response Service Response as XML String
     * @param error    Error details if occurred
     */
    @Override
    public void onResponse(String response, String error,String mResponseCode) {

        // The three parse stages run only while no error is set. extractResult decrypts the
        // payload into TxMessage, parseResponse reads the decrypted document, and
        // resolveErrorMessage decides whether that document reports a failure. Any exception in
        // these stages becomes the generic message 20005.
        if (error.length() == 0) {
            try {

                responseValues.clear();
                error = extractResult(response);

                if (error.length() == 0) {
                    response = responseValues.get("TxMessage");
                    if (response == null) {
                        error = SdkUtils.getErrorMessage(context, 20005);
                    } else {
                        // Cleared again so that resolveErrorMessage sees only fields from the
                        // decrypted document.
                        responseValues.clear();
                        error = parseResponse(response);
                        if (error.length() == 0) {


                            error = resolveErrorMessage(null);
                        }
                    }
                }

            } catch (Exception ex) {
                error = SdkUtils.getErrorMessage(context, 20005);
            }
        }

        // Get main thread Handler
        Handler res = new Handler(context.getMainLooper());
        final BQRResponseData responseData = new BQRResponseData();

        if (error.length() > 0) {

            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(error);


        } else {
            try {
                // The bitmap is drawn from qrContent only on success. If createQrCode throws,
                // qrBitmap keeps its earlier value (null on the first call), and the response is
                // still marked successful.
                qrBitmap = SdkUtils.createQrCode(qrContent, context, width, height);
            } catch (Exception e) {
                e.printStackTrace();
            }
            responseData.setmQrBitmap(qrBitmap);
            responseData.setmUPIId(upiId);
            responseData.setResponseStatus(true);


        }

        res.post(new Runnable() {
            public void run() {
                listener.onReponseData(responseData);
            }
        });
    }

    /**
     * Returns an error string, where "" means success. A missing d entry means parseResponse never
     * saw a d start tag, so the reply counts as malformed. Otherwise an ErrMsg value, when
     * present, is the failure reason, and an empty ErrMsg is replaced by the generic message. For
     * example, with d present and ErrMsg "Invalid amount" it returns "Invalid amount"; with d
     * present and no ErrMsg it returns "".
     */
    public String resolveErrorMessage(StringBuffer outPutBuffer) {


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

            error = "";
        }

        return error;


    }

    /**
     * Scans the SOAP reply for the first wm155Result element and uses only the event that follows
     * its start tag. If that text starts with false in any case, everything after the sixth
     * character is returned as the error: "false|Card blocked" gives "Card blocked". Any other
     * text is decrypted and stored under TxMessage. With no such element the loop ends at
     * END_DOCUMENT and returns "" without a TxMessage, which onResponse reports as a generic
     * failure.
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
                        if ("wm155Result".equalsIgnoreCase(startTag)) {

                            eventType = parser.next();

                            if (eventType == XmlPullParser.TEXT) {
                                response = parser.getText();
                            } else {
                                response = "";
                            }

                            outPutBuffer = new StringBuffer();
                            // The first five characters are copied only when the text has at least
                            // five. Shorter text leaves the buffer empty and goes to decryption.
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

                            // Stops after the first wm155Result, so any later elements are not
                            // read.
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
     * Reads the decrypted document in one pass. cContext becomes 1 at the first d start tag, which
     * also records the d marker that resolveErrorMessage checks. After that, a zz start tag sets
     * zzContext. Inside zz, a gives qrContent, b gives upiId, and Error and ErrMsg go into
     * responseValues. The method returns "" whenever it completes, so failures show up only
     * through resolveErrorMessage.
     */
    public String parseResponse(String response) throws Exception {
        XmlPullParser parser = Xml.newPullParser();

        String error = "";
        int cContext = 0;
        int zzContext = 0;
        String temp;

        try {

            parser.setInput(new StringReader(response));
            int eventType = parser.getEventType();

            // Each pass inspects the current event and then advances the parser once
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        String mTagName = parser.getName();

                        // Field tags are read only after the opening d and then only after zz. The
                        // d check sits below this block, so the d tag that opens the context is
                        // not itself read as a field.
                        if (cContext == 1) {

                            if (mTagName.equalsIgnoreCase("zz")) {
                                zzContext = 1;
                            } else if (zzContext != 0) {

                                if (mTagName.equalsIgnoreCase("a")) {
                                    // nextText consumes the element's text up to its end tag, so
                                    // the next() at the bottom of the loop carries on after the
                                    // field.
                                    qrContent = parser.nextText();
                                } else if (parser.getName().trim().equalsIgnoreCase("b")) {
                                    upiId = parser.nextText();
                                } else if (mTagName.equalsIgnoreCase("Error")) {
                                    temp = parser.nextText();
                                    if (temp == null) {
                                        temp = "false";
                                    }
                                    responseValues.put("Error", temp);
                                } else if (mTagName.equalsIgnoreCase("ErrMsg")) {
                                    temp = parser.nextText();
                                    if (temp == null) {
                                        temp = "false";
                                    }
                                    responseValues.put("ErrMsg", temp);
                                }
                            }
                        }


                        if (cContext == 0 && parser.getName().trim().equalsIgnoreCase("d")) {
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
