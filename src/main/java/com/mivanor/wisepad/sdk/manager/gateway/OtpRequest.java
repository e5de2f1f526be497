/*
 * Sends a one-time password for a transaction to the gateway and reports the outcome to a listener
 * on the main thread. sendOtpRequest checks the session token and reference id and records them in
 * SessionState. It wraps the amount and OTP in an encrypted inner XML block inside an XML envelope
 * and hands the text to sendRequest. Replies and local failures both end in handleResponse, which
 * unwraps the reply in two stages: parseResponse either extracts a plain error or decrypts the
 * body into responseMap under TxMessage. parseXmlResponse then reads the children of the zz node
 * into the same map, and getResultMessage turns those entries into success or an error text.
 */
package com.mivanor.wisepad.sdk.manager.gateway;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.XmlNetworkRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class OtpRequest extends XmlNetworkRequest {

    /**
     * Node map
     */
    private HashMap<String, String> responseMap = new HashMap<String, String>();
    private Context context = null;
    private MSWisepadControllerResponseListener listener = null;

    public OtpRequest(Context context, MSWisepadControllerResponseListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    public void sendOtpRequest(String refId, String sessionToken, String otp, MSWisepadController.NETWORK_SOURCE networkSource) {

        try {


            // An empty token or reference id aborts before any shared state is changed. The thrown
            // WisepadException carries 106 or 107, but only its message reaches the listener
            // through the catch below.
            if (sessionToken.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(context, 20007),106,SdkUtils.getErrorMessage(context, 20001));
            }

            if (refId.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(context, 20014),107,SdkUtils.getErrorMessage(context, 20001));
            }

            // The shared SessionState fields are set before the request goes out: transactionType
            // receives the session token and systemTraceNumber the reference id.
            SessionState.transactionType = sessionToken;
            SessionState.systemTraceNumber = refId;
            SdkUtils.storeDeviceId(context, networkSource);

            // The inner block holds the amount taken from SessionState and the OTP, e.g. amount
            // 100 and OTP 1234 give <zz><a>100</a><b>1234</b></zz>. It is encrypted as a whole
            // with encryptSecure below.
            String request = "<zz><a>" + SessionState.amount + "</a>";
            request = request + "<b>"+otp+"</b>";
            request = request + "</zz>";


            // The envelope carries wm148 in its act attribute. Reference id, version and session
            // token are each encrypted separately with encrypt, while the inner block uses
            // encryptSecure.
            StringBuffer sb = new StringBuffer();
            sb.append("<d act=\"wm148\">");
            sb.append("<a>");
            sb.append("<b>" + SdkUtils.encrypt(refId) + "</b>");
            sb.append("<c>" + SdkUtils.encrypt(PreferenceStore.getVersion()) + "</c>");
            sb.append("<d>" + SdkUtils.encrypt(sessionToken) + "</d>");
            sb.append("</a>");
            sb.append("<b><c>" + SdkUtils.encryptSecure(request, context) + "</c></b>");
            sb.append("</d>");

            // Any exception, including empty-argument validation, is reported to the listener
            // as a failed reply.
            sendRequest(sb.toString());
        } catch (Exception e) {
            String message = e.getMessage();
            // A null or empty message is replaced by the text for code 20005, so handleResponse
            // sees a non-empty error and reports failure instead of trying to parse the empty
            // reply.
            if (message == null || message.length() == 0) {
                message = SdkUtils.getErrorMessage(context, 20005);
            }
            handleResponse("", message, "");
        }
    }

    @Override
    public void handleResponse(String responseData, String errorMessage, String errorNo) {

        // Parsing runs only when no error was passed in; otherwise errorMessage goes straight to
        // the listener.
        if (errorMessage.length() == 0) {
            try {
                // responseMap is cleared before each stage because parseResponse and
                // parseXmlResponse both write into it. The second clear drops TxMessage once it
                // has been read.
                responseMap.clear();
                errorMessage = parseResponse(responseData);

                if (errorMessage.length() == 0) {
                    String txMessage = responseMap.get("TxMessage");
                    if (txMessage == null) {
                        errorMessage = SdkUtils.getErrorMessage(context, 20005);
                    } else {
                        responseMap.clear();
                        errorMessage = parseXmlResponse(txMessage);

                        if (errorMessage.length() == 0) {

                            // An empty result here means the zz block reported success.
                            errorMessage = getResultMessage();

                            if (errorMessage.length() == 0) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any parsing exception, such as malformed XML, becomes the generic text for code
                // 20005.
                errorMessage = SdkUtils.getErrorMessage(context, 20005);
            }
        }


        // The result is posted to the main looper, so the listener runs on the UI thread whichever
        // thread delivered the reply.
        Handler handler = new Handler(context.getMainLooper());
        final OTPResponseData result = new OTPResponseData();
        if (errorMessage.length() > 0) {
            result.setResponseStatus(false);
            result.setResponseFailureReason(errorMessage);
        } else {
            result.setResponseStatus(true);
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                OtpRequest.this.listener.onReponseData(result);
            }
        });


    }


    /**
     * Returns the valid result message.
     */
    protected String getResultMessage() {
        /**
         * Extract the valid result message.
         */
        String zz = responseMap.get("zz");

        // With zz present, any status in a other than False, ignoring case, counts as success. For
        // example a=False with b=Expired returns Expired, while a=True returns empty.
        if (zz != null) {
            String status = responseMap.get("a");

            if (status.equalsIgnoreCase("False")) {
            } else {
                return "";
            }


            // A failure with no b entry or an empty b falls back to the generic 20005 text.
            String message = responseMap.get("b");

            if (message != null) {
                if (message.length() > 0) {
                    return message;

                } else {
                    return SdkUtils.getErrorMessage(context, 20005);
                }
            } else {
                return SdkUtils.getErrorMessage(context, 20005);
            }

        }
        // Reached when the decrypted XML had no zz node.
        return SdkUtils.getErrorMessage(context, 20005);
    }

    public String parseResponse(String strResponse) throws Exception {

        try {

            StringBuffer testStr = new StringBuffer();

            // The first five characters are copied only when the response has at least five.
            // Shorter responses leave testStr empty and go on to decryption.
            for (int loop = 0; loop < 5; loop++) {
                if (strResponse.length() >= 5) {
                    testStr.append(strResponse.charAt(loop));
                }
            }

            // A response starting with "false" carries a plain error message after the prefix
            boolean test = testStr.toString().equalsIgnoreCase("false");

            if (test == true) {
                // Skips the five-letter prefix and one following character, so FALSE:Timeout
                // returns Timeout.
                return strResponse.substring(6);
            } else {
                try {

                    // The decrypted text is stored under TxMessage for handleResponse to parse,
                    // with a null result stored as empty. A decryption exception becomes the 20003
                    // text.
                    String strDecrypted = SdkUtils.decryptSecure(strResponse, context);

                    if (strDecrypted == null) {
                        strDecrypted = "";
                    }

                    responseMap.put("TxMessage", strDecrypted);

                    return "";

                } catch (Exception e) {
                    return SdkUtils.getErrorMessage(context, 20003);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public String parseXmlResponse(String xml) throws Exception {
        XmlPullParser xpp = Xml.newPullParser();

        try {
            xpp.setInput(new StringReader(xml));
            // eventType starts as START_TAG only so that the loop is entered; the first next()
            // call reads the real first event.
            int eventType = XmlPullParser.START_TAG;

            // Collects the direct children of the first <zz> node
            int nodeDepth = 0;

            // nodeDepth is 0 before the first zz opens, 1 inside it and higher inside nested zz
            // tags. It becomes -1 once the first zz closes, which matches none of the branches
            // below, so later tags are ignored.
            while (eventType != XmlPullParser.END_DOCUMENT) {

                eventType = xpp.next();

                if (eventType == XmlPullParser.START_TAG) {
                    String nodeName = xpp.getName().toString();

                    if (nodeDepth == 1) {


                        // The event after a child's start tag is consumed here: text is stored as
                        // the child's value, and an immediate end tag stores empty. For
                        // <zz><a>False</a><b>Expired</b></zz> the map becomes zz empty, a False
                        // and b Expired.
                        eventType = xpp.next();
                        if (eventType == XmlPullParser.TEXT) {

                            String value = xpp.getText();

                            if (value == null) {
                                value = "";
                            }

                            responseMap.put(nodeName, value);
                        } else if (eventType == XmlPullParser.END_TAG) {
                            responseMap.put(nodeName, "");
                        }

                    }

                    // These depth checks run after the child check, so an opening zz is never
                    // stored as a child of itself. Only the first zz records the zz key, with an
                    // empty value.
                    if (nodeDepth > 0 && nodeName.trim().equalsIgnoreCase("zz")) {
                        nodeDepth = nodeDepth + 1;
                    }

                    if (nodeDepth == 0 && nodeName.trim().equalsIgnoreCase("zz")) {
                        nodeDepth = nodeDepth + 1;
                        responseMap.put("zz", "");
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    String nodeName = xpp.getName().toString();

                    if (nodeDepth == 1 && nodeName.trim().equalsIgnoreCase("zz")) {
                        nodeDepth = -1;
                    }

                    if (nodeDepth > 1 && nodeName.trim().equalsIgnoreCase("zz")) {
                        nodeDepth = nodeDepth - 1;
                    }
                }

            }


            return "";

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

}
