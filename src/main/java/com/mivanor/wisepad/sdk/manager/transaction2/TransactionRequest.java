/*
 * Sends a card transaction request carrying fare, ticket and traveller fields, and reports the
 * outcome to a listener. sendTransaction checks its required inputs, builds an inner zz document,
 * encrypts it inside a d document marked with act wm193, and passes it to the base class's
 * sendRequest. onResponse runs the reply through parseResponseMessage, which decrypts it into
 * TxMessage, and then parseResponseXml, which copies the zz child values into responseValues.
 * getErrorMessage then decides success, and the result is posted to the listener on the main
 * thread, with error number and code on failure, after SessionState.busy is cleared.
 */
package com.mivanor.wisepad.sdk.manager.transaction2;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.data.TransactionResponseData;
import com.mivanor.wisepad.sdk.exception.ResponseException;
import com.mivanor.wisepad.sdk.exception.ResponseException2;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class TransactionRequest extends NetworkRequest {
    /**
     * Shared by the parsers, getErrorMessage and onResponse. It is cleared before each parse stage
     * so an earlier reply's values cannot appear in a later result.
     */
    public HashMap<String, String> responseValues = new HashMap();
    Context context = null;
    ReceiptData receiptData = null;
    /**
     * Holds the last reference passed to sendTransaction; the same value also goes into the e tag
     * of the payload.
     */
    String reference = "";
    private MSWisepadControllerResponseListener listener = null;

    public TransactionRequest(Context context, MSWisepadControllerResponseListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Inputs are checked in order: transaction type, user id, then listener. The first failure
     * throws a WisepadException with code 106, 107 or 101, while a null type or user id throws
     * from length() instead. These checks sit outside the try, so they are not wrapped as a
     * ResponseException.
     */
    public void sendTransaction(String userId, String transactionType, String reference, String dAccountNumber, String EHFareAmount, String ECBasicFareAmount, String EAirlinesCode, String EAirlineName, String ETicketNumber, String EReservationNumber, String EOriginAirport, String ETravelingAgencyID, String ETravelerName, String EDepartureDate, String ETaxDetails, String EPurchaseDetails, String EPassengerDetails, String EAdditionalDetails, MSWisepadController.NETWORK_SOURCE network_source) throws Exception {
        if (transactionType.length() == 0) {
            throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20007), 106, SdkUtils.getErrorMessage(this.context, 20001));
        } else if (userId.length() == 0) {
            throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20014), 107, SdkUtils.getErrorMessage(this.context, 20001));
        } else if (this.listener == null) {
            throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20002), 101, SdkUtils.getErrorMessage(this.context, 20001));
        } else {
            SdkUtils.storeDeviceId(this.context, network_source);
            try {
                SessionState.transactionType = transactionType;
                this.reference = reference;
                // Every caller-supplied field is escaped. The amount comes from SessionState
                // without escaping, and b, s and t are sent empty.
                String xml = ("<zz><a>" + SessionState.amount + "</a>");
                xml = (xml + "<b></b>");
                xml = (xml + "<c>" + escapeXml(dAccountNumber) + "</c>");
                xml = (xml + "<d>" + escapeXml(EHFareAmount) + "</d>");
                xml = (xml + "<e>" + escapeXml(reference) + "</e>");
                xml = (xml + "<f>" + escapeXml(ECBasicFareAmount) + "</f>");
                xml = (xml + "<g>" + escapeXml(EAirlinesCode) + "</g>");
                xml = (xml + "<h>" + escapeXml(EAirlineName) + "</h>");
                xml = (xml + "<i>" + escapeXml(ETicketNumber) + "</i>");
                xml = (xml + "<j>" + escapeXml(EReservationNumber) + "</j>");
                xml = (xml + "<k>" + escapeXml(EOriginAirport) + "</k>");
                xml = (xml + "<l>" + escapeXml(ETravelingAgencyID) + "</l>");
                xml = (xml + "<m>" + escapeXml(ETravelerName) + "</m>");
                xml = (xml + "<n>" + escapeXml(EDepartureDate) + "</n>");
                xml = (xml + "<o>" + escapeXml(ETaxDetails) + "</o>");
                xml = (xml + "<p>" + escapeXml(EPurchaseDetails) + "</p>");
                xml = (xml + "<q>" + escapeXml(EPassengerDetails) + "</q>");
                xml = (xml + "<r>" + escapeXml(EAdditionalDetails) + "</r>");
                xml = (xml + "<s></s>");
                xml = (xml + "<t></t>");
                xml = (xml + "</zz>");
                StringBuffer requestData = new StringBuffer();

                // The header in a is encrypted field by field with encrypt, while the whole zz
                // document goes through encryptSecure with the context.
                requestData.append("<d act=\"wm193\"><a>");
                requestData.append((("<b>" + SdkUtils.encrypt(userId)) + "</b>"));
                requestData.append((("<c>" + SdkUtils.encrypt(PreferenceStore.getVersion())) + "</c>"));
                requestData.append((("<d>" + SdkUtils.encrypt(SessionState.transactionType)) + "</d>"));
                requestData.append("</a>");
                requestData.append((("<b><c>" + SdkUtils.encryptSecure(xml, this.context)) + "</c></b>"));
                requestData.append("</d>");
                sendRequest(requestData.toString());
            } catch (Exception e) {
                e.printStackTrace();
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                // Any failure while building or sending is rethrown as a ResponseException with
                // number 104 and the full stack trace as its details.
                ResponseException responseException = new ResponseException(SdkUtils.getErrorMessage(this.context, 20004), 104, SdkUtils.getErrorMessage(this.context, 20001));
                responseException.setDetails(writer.toString());
                throw responseException;
            }
        }
    }

    @Override
    public void onResponse(String responsePayLoad, String strFailureReason, String strErrorNo) {

        // The base class's handling runs before any parsing here.
        super.onResponse(responsePayLoad, strFailureReason, strErrorNo);

        String strErrorCode;
        // A network error number keeps its value and sets the error code to message 20037. With no
        // number, 0 and an empty code are used, and the parse catch blocks below may replace them.
        if (strErrorNo != null && strErrorNo.length() > 0) {
            // a non-numeric error number fails here
            Integer.parseInt(strErrorNo);
            strErrorCode = SdkUtils.getErrorMessage(this.context, 20037);
        } else {
            strErrorNo = "0";
            strErrorCode = "";
        }
        // Parsing runs only when the network layer reported no failure; otherwise its reason is
        // passed on unchanged.
        if (strFailureReason.length() == 0) {
            try {

                this.responseValues.clear();
                String strResult = parseResponseMessage(responsePayLoad);

                // An empty result means the reply was not a false reply and decrypted without
                // error, so TxMessage should be present. If it is missing, the result is message
                // 20005.
                if (strResult.length() == 0) {
                    String messageXml = this.responseValues.get("TxMessage");
                    if (messageXml == null) {
                        strResult = SdkUtils.getErrorMessage(this.context, 20005);
                    } else {
                        // Cleared so only the zz values written by parseResponseXml remain for
                        // getErrorMessage and the success fields.
                        this.responseValues.clear();

                        strResult = parseResponseXml(messageXml);

                        if (strResult.length() == 0) {
                            // parseResponseXml returns an empty string unless it throws, so
                            // getErrorMessage settles the outcome, and an empty string here means
                            // success.
                            strResult = getErrorMessage();
                        }
                    }
                }
                strFailureReason = strResult;
            } catch (ResponseException2 e) {
                strErrorNo = e.getErrorNo() + "";
                strErrorCode = e.getErrorCode();
                strFailureReason = e.getMessage();

            } catch (ResponseException e) {
                strErrorNo = e.getErrorNo() + "";
                strErrorCode = e.getErrorCode();
                strFailureReason = e.getMessage();

            } catch (Exception e) {
                strErrorCode = SdkUtils.getErrorMessage(this.context, 20026);
                strFailureReason = SdkUtils.getErrorMessage(this.context, 20032);
                strErrorNo = "101";

            }
        }

        final Handler handler = new Handler(this.context.getMainLooper());
        final TransactionResponseData response = new TransactionResponseData();
        if (strFailureReason.length() > 0) {
            response.setResponseStatus(false);
            response.setResponseFailureReason(strFailureReason);
            response.setErrorCode(strErrorCode);
            // strErrorNo is then "0", a network number already checked by parseInt above, or a
            // number from a caught exception.
            if (strErrorNo != null && strErrorNo.length() > 0) {
                response.setErrorNo(Integer.parseInt(strErrorNo));
            }

        } else {
            response.setResponseStatus(true);

            // Success values come from the zz children: c is the success message, d the auth code,
            // e the last four card digits and f the RR number. g is the STAN, h the merchant id, i
            // the terminal id and j the voucher number. A missing tag gives an empty string.
            response.setResponseSuccessMessage(this.responseValues.get("c") == null ? "" : this.responseValues.get("c"));
            response.setAuthCode(this.responseValues.get("d") == null ? "" : this.responseValues.get("d"));
            response.setLast4Digits(this.responseValues.get("e") == null ? "" : this.responseValues.get("e"));
            response.setRRNo(this.responseValues.get("f") == null ? "" : this.responseValues.get("f"));
            response.setStanNo(this.responseValues.get("g") == null ? "" : this.responseValues.get("g"));
            response.setMerchantId(this.responseValues.get("h") == null ? "" : this.responseValues.get("h"));
            response.setTerminalId(this.responseValues.get("i") == null ? "" : this.responseValues.get("i"));
            response.setVoucherNo(this.responseValues.get("j") == null ? "" : this.responseValues.get("j"));
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The busy flag is cleared and the timestamp set on the main thread before the
                // listener runs, so the listener already sees the session as free.
                SessionState.busy = false;
                SessionState.timestamp = System.currentTimeMillis();
                listener.onReponseData(response);
            }
        });
    }

    /**
     * Replaces the five XML special characters with entities, so "O'Neil & Co" becomes
     * "O&apos;Neil &amp; Co"; null returns null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Without a zz element the result is 20005, and a missing ErrMsg returns an empty string,
     * which means success. An empty ErrMsg also gives 20005; otherwise the server's text is the
     * error.
     */
    public String getErrorMessage() {
        if (this.responseValues.get("zz") == null) {
            return SdkUtils.getErrorMessage(this.context, 20005);
        }
        String msg = this.responseValues.get("ErrMsg");
        if (msg == null) {
            return "";
        }
        return msg.length() == 0 ? SdkUtils.getErrorMessage(this.context, 20005) : msg;
    }

    /**
     * The whole payload is treated as the result text, without searching for an element. A reply
     * beginning with false in any letter case loses its first six characters, so "false:Card
     * declined" gives "Card declined". Anything else is decrypted into TxMessage, and an empty
     * string is returned.
     */
    public String parseResponseMessage(String data) throws Exception {
        try {
            String msg = "";
            StringBuffer headerPart = new StringBuffer();
            for (int i = 0; i < 5 && data.length() >= 5; i++) {
                headerPart.append(data.charAt(i));
            }
            // a reply starting with "false" carries the error text after the separator
            if (headerPart.toString().equalsIgnoreCase("false")) {
                msg = data.substring(6);
            } else {
                try {
                    data = SdkUtils.decryptSecure(data, this.context);
                    HashMap<String, String> hashMap = this.responseValues;
                    String key = "TxMessage";
                    // A null decryption result is stored as an empty string so TxMessage is still
                    // present for onResponse.
                    if (data == null) {
                        data = "";
                    }
                    hashMap.put(key, data);
                } catch (Exception e2) {
                    // A decryption failure becomes message 20003 rather than an exception.
                    msg = SdkUtils.getErrorMessage(this.context, 20003);
                }
            }
            return msg;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Copies the text of the listed child tags found after the zz start tag into responseValues
     * under their own names. Tag names here must match exactly, while zz itself is matched
     * ignoring case. For "<zz><c>Approved</c><d>123456</d></zz>" the map gets zz as empty, c as
     * Approved and d as 123456. Returns an empty string unless parsing throws.
     */
    public String parseResponseXml(String transactionDataXml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        boolean t_data_started = false;
        boolean stop_processing_data = false;
        // Starting at START_TAG lets the loop enter before the first call to next.
        int event = XmlPullParser.START_TAG;

        String[] dataTagNames = {"ErrMsg", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};
        try {
            parser.setInput(new StringReader(transactionDataXml));


            while (event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String strNodeName;
                    if ("zz".equalsIgnoreCase(parser.getName().trim())) {
                        // Marks that zz was seen; without it getErrorMessage reports 20005.
                        this.responseValues.put("zz", "");
                        t_data_started = true;
                    } else if (t_data_started) {
                        strNodeName = parser.getName().toString();
                        // tags after "j" are no longer read
                        if (!stop_processing_data) {
                            for (String tn : dataTagNames) {
                                if (tn.equals(strNodeName)) {
                                    if (strNodeName.equalsIgnoreCase("j")) {
                                        stop_processing_data = true;
                                    }
                                    // Only the event directly after the start tag is used. Text is
                                    // stored, an immediate end tag such as <d></d> stores an empty
                                    // string, and any other event leaves the tag unrecorded.
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        String text = parser.getText();
                                        HashMap<String, String> hashMap = this.responseValues;
                                        if (text == null) {
                                            text = "";
                                        }
                                        hashMap.put(strNodeName, text);
                                    } else if (event == XmlPullParser.END_TAG) {
                                        this.responseValues.put(strNodeName, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e2) {
            e2.printStackTrace();
            throw e2;
        }

        return "";
    }
}
