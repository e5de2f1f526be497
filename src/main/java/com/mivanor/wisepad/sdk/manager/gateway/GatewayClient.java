/*
 * Builds an encrypted SOAP request from a transaction id, transaction type and a
 * template/amount/merchant payload, and sends it through the WebServiceTask base class. The reply
 * comes back through onRequestComplete, which unpacks it in two stages. parseTxMessage pulls the
 * wm168Result text and decrypts it. parseBankResponse then reads the inner XML into the shared
 * responseFields map and bankName, and getErrorMessage turns that map into an error string. Every
 * outcome, success or failure, reaches the listener as an IPGBankResponseData posted to the main
 * thread.
 */
package com.mivanor.wisepad.sdk.manager.gateway;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.mivanor.sdk.network.WebServiceTask;
import com.mivanor.wisepad.sdk.data.IPGBankResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class GatewayClient extends WebServiceTask {

    /**
     * Holds the parsed reply fields and is shared by both parse stages and getErrorMessage. It is
     * cleared before each stage, so it only ever holds the current stage's keys.
     */
    public HashMap<String, String> responseFields = new HashMap<String, String>();
    /**
     * Set by parseBankResponse from the c element and copied into a successful response.
     */
    public String bankName = "";
    Context context = null;
    private MSWisepadControllerResponseListener listener = null;

    public GatewayClient(Context context, MSWisepadControllerResponseListener listener)
    {
        super(context);
        this.context = context;
        this.listener = listener;
        // The endpoint is read once, at construction, from PreferenceStore.
        webServiceUrl = PreferenceStore.getWebServiceUrl();
    }

    /**
     * Validates the inputs, records the transaction in SessionState, builds the SOAP envelope and
     * starts the request. Any failure here is reported to the listener asynchronously instead of
     * being thrown.
     */
    public void sendRequest(final String transactionId, String transactionType, String templateId, String transAmount, String merchantId)
    {
        try
        {
            // These WisepadExceptions are caught by this method's own catch block. The caller
            // therefore sees error number 104 with message 20004, not 106 or 107. A null argument
            // takes the same path through a NullPointerException.
            if(transactionType.length()==0)
                throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
            if(transactionId.length()==0)
                throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));

            // These are static session values set before sending, so they hold this transaction's
            // id and type from now on even if building the request later fails.
            SessionState.transactionType = transactionType;
            SessionState.systemTraceNumber = transactionId;

            requestStarted = true;
            // The inner payload is, for example, <zz><a>T1</a><b>10.00</b><c>M9</c></zz> for
            // template T1, amount 10.00 and merchant M9. It is encrypted as a whole at the
            // &lt;c&gt; step below.
            String transRequestXML = "<zz><a>" + templateId + "</a>";
            transRequestXML = transRequestXML + "<b>" + transAmount + "</b>";
            transRequestXML = transRequestXML + "<c>" + merchantId + "</c>";
            transRequestXML = transRequestXML + "</zz>";

            StringBuffer soapDataBuffer = new StringBuffer("");
            soapDataBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            soapDataBuffer.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
            soapDataBuffer.append("<soap12:Body>");
            soapDataBuffer.append("<wm168 xmlns=\"MSWIPEGATEWAY\">");

            soapDataBuffer.append("<p>");
            // The inner document is written with &lt; and &gt; escapes, so it travels as the text
            // content of <p> rather than as child elements of the envelope.
            soapDataBuffer.append("&lt;d&gt;");

            soapDataBuffer.append("&lt;a&gt;");
            // The id, version and type are each encrypted on their own with encrypt, while the
            // template payload uses encryptSecure with the context.
            soapDataBuffer.append("&lt;b&gt;" + SdkUtils.encrypt(transactionId) + "&lt;/b&gt;");
            soapDataBuffer.append("&lt;c&gt;" + SdkUtils.encrypt(PreferenceStore.getVersion()) + "&lt;/c&gt;");
            soapDataBuffer.append("&lt;d&gt;" + SdkUtils.encrypt(transactionType) + "&lt;/d&gt;");
            soapDataBuffer.append("&lt;/a&gt;");
            soapDataBuffer.append("&lt;b&gt;&lt;c&gt;" + SdkUtils.encryptSecure(transRequestXML, context) + "&lt;/c&gt;&lt;/b&gt;");

            soapDataBuffer.append("&lt;/d&gt;");
            soapDataBuffer.append("</p>");

            soapDataBuffer.append("</wm168>");
            soapDataBuffer.append("</soap12:Body>");
            soapDataBuffer.append("</soap12:Envelope>");
            // All base-class request fields are assigned before start() so that the request it
            // begins carries this envelope.
            soapRequest = true;
            requestStarted = true;
            serverType = ServerType.MIVANOR;
            requestData = soapDataBuffer.toString();
            start();

        } catch(Exception e) {

            // Uses the main looper, so the listener is called on the UI thread even when
            // sendRequest runs elsewhere.
            final Handler handler = new Handler(Looper.getMainLooper());
            final IPGBankResponseData response = new IPGBankResponseData();
            response.setResponseStatus(false);
            final String customMessage = SdkUtils.getErrorMessage(context, 20004);
            response.setResponseFailureReason(customMessage);
            response.setExceptoinStackTrace("");
            response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
            response.setErrorNo(104);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GatewayClient.this.listener.onReponseData(response);
                }
            });
        }
    }

    /**
     * Turns the raw reply into a result. A non-empty httpExceptionFlag is used directly as the
     * error message. Otherwise the wm168Result text is decrypted, the inner XML is parsed, and any
     * parse exception becomes message 20005. An empty errorMsg at the end means success.
     */
    @Override
    public void onRequestComplete(String tranResponse, String httpExceptionFlag, String token) {

        String errorMsg = "";
        if(httpExceptionFlag.length() == 0)
        {
            try {
                // Cleared so that a TxMessage from an earlier reply cannot be picked up if this
                // reply has none.
                responseFields.clear();
                errorMsg = parseTxMessage(tranResponse);
                if(errorMsg.length() == 0)
                {
                    // A null TxMessage means parseTxMessage found no wm168Result element. When the
                    // element exists, the stored value is at worst "".
                    String respXMLFromBank = responseFields.get("TxMessage");
                    if(respXMLFromBank == null)
                    {
                        errorMsg = SdkUtils.getErrorMessage(context, 20005);
                    }
                    else
                    {
                        // Cleared again so that getErrorMessage sees only the keys from the inner
                        // bank XML.
                        responseFields.clear();
                        errorMsg = parseBankResponse(respXMLFromBank);
                        if(errorMsg.length() == 0)
                            errorMsg = getErrorMessage();
                    }
                }
            } catch (Exception e) {
                errorMsg = SdkUtils.getErrorMessage(context, 20005);
            }
        }
        else
        {
            errorMsg = httpExceptionFlag;
        }
        final IPGBankResponseData response1 = new IPGBankResponseData();

        final Handler handler = new Handler(context.getMainLooper());

        // Success and failure are decided only by whether errorMsg is empty. bankName is attached
        // only on success.
        if (errorMsg.length() > 0) {
            response1.setResponseStatus(false);
            response1.setResponseFailureReason(errorMsg);
        } else {
            response1.setResponseStatus(true);
            response1.setmBankName(bankName);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                GatewayClient.this.listener.onReponseData(response1);
            }
        });
    }

    /**
     * Returns "" for success. It returns message 20005 if no d element was seen, or if ErrMsg is
     * present but empty. A non-empty ErrMsg is returned as the error itself. The stored Error
     * value is not consulted.
     */
    public String getErrorMessage()
    {
        String result = responseFields.get("d");
        if (result == null) {
            return SdkUtils.getErrorMessage(context, 20005);
        }
        result = responseFields.get("ErrMsg");
        if (result != null) {
            if (result.length() == 0) {
                result = SdkUtils.getErrorMessage(context, 20005);
            }
        }
        else {
            result = "";
        }
        return result;
    }

    /**
     * Walks the inner XML and counts d elements in level. Only direct reads while level is exactly
     * 1, meaning inside the first d and before any nested d, are considered. From the first zz tag
     * on, c, Error and ErrMsg at that level are captured. It always returns "" and signals
     * problems only by throwing.
     */
    public String parseBankResponse(String xmlData) throws Exception
    {
        XmlPullParser parser = Xml.newPullParser();
        boolean zzSeen = false;
        try {
            parser.setInput(new StringReader(xmlData));
            int eventType = parser.getEventType();
            int level = 0;

            // each pass advances the parser once, at the end of the loop
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG)
                {
                    String name = parser.getName();
                    // The tag is checked before level is updated below, so a nested d start tag is
                    // itself still examined at level 1.
                    if(level == 1)
                    {
                        // zzSeen stays true afterwards, so c, Error and ErrMsg count whether they
                        // sit inside zz or follow it.
                        if (name.equalsIgnoreCase("zz"))
                            zzSeen = true;
                        else if(zzSeen)
                        {
                            if (name.equalsIgnoreCase("c")) {
                                String value = parser.nextText();
                                if (value == null)
                                    value = "";
                                bankName = value;
                            }
                            else if (name.equalsIgnoreCase("Error")) {
                                String value = parser.nextText();
                                if (value == null)
                                    value = "false";
                                responseFields.put("Error", value);
                            }
                            else if (name.equalsIgnoreCase("ErrMsg")) {
                                String value = parser.nextText();
                                if (value == null)
                                    value = "false";
                                responseFields.put("ErrMsg", value);
                            }
                        }
                    }
                    // This check must come before the level==0 one. Otherwise the first d would
                    // raise level from 0 to 1 and then again to 2 in the same pass. Level never
                    // goes down, so anything after a nested d is ignored.
                    if (level > 0
                            && parser.getName().trim().equalsIgnoreCase("d")) {
                        level++;
                    }
                    if (level == 0
                            && parser.getName().trim().equalsIgnoreCase("d")) {
                        level++;
                        // An empty "d" entry marks that the d element was present. getErrorMessage
                        // relies on this marker.
                        responseFields.put("d", "");
                    }
                }
                eventType = parser.next();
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

    /**
     * Finds the first wm168Result element and reads the text that immediately follows its start
     * tag. If that text starts with "false", the rest is returned as the error. Otherwise the text
     * is decrypted into responseFields under TxMessage. It returns "" when no error is found,
     * including when the element is absent.
     */
    public String parseTxMessage(String xmlData) throws Exception
    {
        XmlPullParser parser = android.util.Xml.newPullParser();
        String errorMsg = "";
        boolean done = false;
        try {
            parser.setInput(new StringReader(xmlData));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT && !done) {

                if(eventType == XmlPullParser.START_TAG)
                {
                    if(parser.getName().trim().equalsIgnoreCase("wm168Result"))
                    {
                        eventType = parser.next();
                        String result = "";
                        if (eventType == XmlPullParser.TEXT)
                        {
                            result = parser.getText();
                        }
                        StringBuffer tempBuff = new StringBuffer("");
                        // Copies the first five characters only when the text has at least five,
                        // so shorter text leaves tempBuff empty and is treated as encrypted data.
                        for(int i = 0; i < 5 && result.length() >= 5; i++)
                        tempBuff.append(result.charAt(i));

                        if(tempBuff.toString().equalsIgnoreCase("false"))
                        {
                            // Index 6 skips "false" and one separator character. For example,
                            // "false:Declined" yields "Declined".
                            errorMsg = result.substring(6);
                        } else {
                            try {
                                String txMessage = SdkUtils.decryptSecure(result, this.context);
                                if (txMessage == null)
                                    txMessage = "";
                                this.responseFields.put("TxMessage", txMessage);
                            } catch (Exception e) {
                                errorMsg = SdkUtils.getErrorMessage(this.context, 20003);
                            }
                        }
                        // Stops after the first wm168Result, so any later occurrences are ignored.
                        done = true;
                    }
                }

                // Guards the advance, because the inner next() call may already have reached the
                // end of the document.
                if (eventType != XmlPullParser.END_DOCUMENT)
                    eventType = parser.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return errorMsg;
    }
}
