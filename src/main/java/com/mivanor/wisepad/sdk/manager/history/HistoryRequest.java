/*
 * Builds and sends an encrypted SOAP request for a page of transaction history, then turns the
 * reply into HistoryData items for a listener. requestHistory assembles an inner mt3 document and
 * encrypts it into a de document. That document travels as escaped text inside a wm33 SOAP body;
 * the method then sets the request fields and starts the base request. onResponse passes the raw
 * reply to parseResultMessage, which finds and decrypts the wm33Result text into responseValues,
 * and then to parseHistoryXml, which fills historyItems and the de, Error and ErrMsg entries that
 * getErrorMessage reads. The outcome is posted to the listener on the main thread.
 */
package com.mivanor.wisepad.sdk.manager.history;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.SoapRequestThread;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.HistoryData;
import com.mivanor.wisepad.sdk.data.HistoryResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class HistoryRequest extends SoapRequestThread {
    Context context;
    /**
     * Parsed rows accumulate here, one per mt1 block. Nothing in this class clears the list, so a
     * second response handled by the same object appends to the rows of the first.
     */
    private ArrayList<HistoryData> historyItems;
    private MSWisepadControllerResponseListener listener;
    /**
     * Scratch map shared by the parsers and getErrorMessage. parseResultMessage writes TxMessage,
     * and parseHistoryXml writes de, Error and ErrMsg. onResponse clears it before each stage so
     * the error check only sees values from the history XML.
     */
    public HashMap<String, String> responseValues;

    public HistoryRequest(Context context, MSWisepadControllerResponseListener listener) {
        super(context);
        this.responseValues = new HashMap();
        this.listener = null;
        this.historyItems = new ArrayList();
        this.context = null;
        this.context = context;
        this.listener = listener;
        // The endpoint is read once at construction, so a later change to the stored web service
        // URL does not reach this object.
        serviceUrl = PreferenceStore.getWebServiceUrl();
    }

    /**
     * The transactionType parameter is reused to build the mt3 payload after its value has been
     * copied into SessionState. The header's t3 therefore carries the type, and the payload
     * carries the XML. Dates and page size are escaped before insertion; a null value returns null
     * from escapeXml, and string concatenation writes it as the word null.
     */
    public void requestHistory(String email, String transactionType, String pageNumber, String pageSize, String transactionDate, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        SdkUtils.storeDeviceId(this.context, networkSource);
        // Stored in the shared SessionState and read back for the encrypted t3 header below.
        SessionState.transactionType = transactionType;
        soapRequest = true;
        // t1 carries the amount from SessionState without escaping. t4 is sent empty, and t6, t7
        // and t8 are fixed at 0, Next and All.
        transactionType = ("<mt3><t1>" + SessionState.amount + "</t1>");
        transactionType = (transactionType + "<t2>" + escapeXml(transactionDate) + "</t2>");
        transactionType = (transactionType + "<t3>" + escapeXml(transactionDate) + "</t3>");
        transactionType = (transactionType + "<t4></t4>");
        transactionType = (transactionType + "<t5>" + escapeXml(pageSize) + "</t5>");
        transactionType = (transactionType + "<t6>0</t6>");
        transactionType = (transactionType + "<t7>Next</t7>");
        transactionType = (transactionType + "<t8>All</t8>");
        transactionType = (transactionType + "</mt3>");

        StringBuffer soapData = new StringBuffer();
        soapData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        soapData.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        soapData.append("<soap12:Body>");
        soapData.append("<wm33 xmlns=\"MSWIPEGATEWAY\">");
        // The de document is written with &lt; and &gt; entities so it reaches the server as text
        // content of p1, not as child elements of the SOAP body.
        soapData.append("<p1>&lt;de&gt;");
        soapData.append("&lt;mt1&gt;");
        // Header values go through SdkUtils.encrypt, while the whole mt3 payload goes through
        // encryptSecure with the context.
        soapData.append(("&lt;t1&gt;" + SdkUtils.encrypt(email)) + "&lt;/t1&gt;");
        soapData.append(("&lt;t2&gt;" + SdkUtils.encrypt(PreferenceStore.getVersion())) + "&lt;/t2&gt;");
        soapData.append(("&lt;t3&gt;" + SdkUtils.encrypt(SessionState.transactionType)) + "&lt;/t3&gt;");
        soapData.append("&lt;/mt1&gt;");
        soapData.append(("&lt;mt2&gt;&lt;t1&gt;" + SdkUtils.encryptSecure(transactionType, this.context)) + "&lt;/t1&gt;&lt;/mt2&gt;");
        soapData.append("&lt;/de&gt;</p1>");
        soapData.append("</wm33>");
        soapData.append("</soap12:Body>");
        soapData.append("</soap12:Envelope>");
        // soapRequest, postRequest and requestBody are all set before start() so the base request
        // works from the finished body.
        postRequest = true;
        requestBody = soapData.toString();
        start();
    }

    @Override
    public void onResponse(String response, String strFailureReason, String strErrorNo) {
        // A non-empty strFailureReason from the network layer skips parsing and is handed to the
        // listener unchanged.
        try {
            String strMessageText = "";
            if (strFailureReason.length() == 0) {
                try {
                    // Cleared so values from an earlier reply cannot satisfy the checks below.
                    this.responseValues.clear();
                    strMessageText = parseResultMessage(response);
                    // An empty result means the wm33Result text was not a false reply and
                    // decrypted without error, so TxMessage should hold the history XML. A missing
                    // TxMessage means no wm33Result tag was found, and it maps to message 20005.
                    if (strMessageText.length() == 0) {
                        String messageXml = this.responseValues.get("TxMessage");
                        if (messageXml == null) {
                            strMessageText = SdkUtils.getErrorMessage(this.context, 20005);
                        } else {
                            // Cleared again so only entries written by parseHistoryXml are present
                            // when getErrorMessage checks for de and ErrMsg.
                            this.responseValues.clear();
                            strMessageText = parseHistoryXml(messageXml);
                            if (strMessageText.length() == 0) {
                                // parseHistoryXml returns an empty string whenever it does not
                                // throw, so the outcome is decided here. No ErrMsg gives an empty
                                // string, which means success; otherwise the result is an error
                                // text.
                                strMessageText = getErrorMessage(null);
                            }
                        }
                    }
                    strFailureReason = strMessageText;
                } catch (Exception e) {
                    // Any parse or decrypt exception, including malformed XML, becomes message
                    // 20033.
                    strFailureReason = SdkUtils.getErrorMessage(this.context, 20033);
                }
            }
            // Posting to the main looper makes the listener run on the application's main thread
            // rather than the request thread.
            final Handler handler = new Handler(this.context.getMainLooper());
            final HistoryResponseData response2 = new HistoryResponseData();
            // Success and failure are told apart only by whether a failure text remains. On
            // success the listener receives the historyItems list itself.
            if (strFailureReason.length() > 0) {
                response2.setResponseStatus(false);
                response2.setResponseFailureReason(strFailureReason);
            } else {
                response2.setHistoryData(this.historyItems);
                response2.setResponseStatus(true);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HistoryRequest.this.listener.onReponseData(response2);
                }
            });
        } catch (Throwable th2) {
            throw th2;
        }
    }

    /**
     * Replaces the five XML special characters with entities so field values cannot open or close
     * tags in the payload; for example "A&B <x>" becomes "A&amp;B &lt;x&gt;". Null input returns
     * null.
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
     * Decides the outcome after parseHistoryXml. No de element seen gives 20005, and no ErrMsg
     * gives an empty string, which onResponse treats as success. An empty ErrMsg gives 20005, and
     * "record not found" in any letter case gives 20003. Any other text is returned as the error.
     */
    public String getErrorMessage(StringBuffer volt) {
        if (this.responseValues.get("de") == null) {
            return SdkUtils.getErrorMessage(this.context, 20005);
        }
        String msg = this.responseValues.get("ErrMsg");
        if (msg == null) {
            return "";
        }
        if (msg.length() == 0) {
            return SdkUtils.getErrorMessage(this.context, 20005);
        }
        return msg.equalsIgnoreCase("record not found") ? SdkUtils.getErrorMessage(this.context, 20003) : msg;
    }

    /**
     * Scans the SOAP reply for the first wm33Result element and stops after it; its text is either
     * a plain failure or an encrypted payload. Returns an empty string both when the payload was
     * decrypted into TxMessage and when no wm33Result exists, so the caller tells these apart by
     * checking TxMessage.
     */
    public String parseResultMessage(String data) throws Exception {
        String msg = "";
        boolean done = false;
        XmlPullParser parser = Xml.newPullParser();
        String data2;
        try {
            parser.setInput(new StringReader(data));
            int eventType = parser.getEventType();
            // The END_DOCUMENT check comes before the tag check, and the advance is skipped once
            // the end is reached. The loop therefore makes one last pass on END_DOCUMENT and never
            // calls next past the end.
            while (!done) {
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    done = true;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    tag = tag.trim();
                    if ("wm33Result".equalsIgnoreCase(tag)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            data2 = parser.getText();
                        } else {
                            // An element with no text, such as <wm33Result/>, is treated as an
                            // empty string. That is shorter than five characters, so it goes to
                            // decryption.
                            data2 = msg;
                        }
                        StringBuffer headerPart = new StringBuffer();
                        // Copies the first five characters only when the text has at least five.
                        // Shorter replies leave headerPart empty and are never read as false.
                        for (int i = 0; i < 5 && data2.length() >= 5; i++) {
                            headerPart.append(data2.charAt(i));
                        }
                        // a reply starting with "false" carries the error text after the separator
                        if (headerPart.toString().equalsIgnoreCase("false")) {
                            // Drops the five letters and one separator character; for
                            // "false|Invalid user" the message is "Invalid user".
                            msg = data2.substring(6);
                        } else {
                            try {
                                String decrypted = SdkUtils.decryptSecure(data2, this.context);
                                // A null decryption result is stored as an empty string, so the
                                // caller still finds TxMessage and goes on to parse it.
                                this.responseValues.put("TxMessage", decrypted == null ? "" : decrypted);
                            } catch (Exception e2) {
                                // A decryption failure is reported as message 20003 instead of
                                // propagating.
                                msg = SdkUtils.getErrorMessage(this.context, 20003);
                            }
                        }
                        // Only the first wm33Result is used.
                        done = true;
                    }
                }
                if (eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = parser.next();
                }
            }
        } catch (IOException e3) {
            e3.printStackTrace();
            throw e3;
        } catch (Exception e4) {
            e4.printStackTrace();
            throw e4;
        }
        return msg;
    }

    /**
     * Reads rows from the first de element of the decrypted reply; each top-level mt1 inside it
     * becomes one HistoryData filled from its t child tags. mt1Count and deCount track nesting so
     * fields are read only at depth one of both. deCount becomes -1 when the first de closes, so
     * any later de is ignored. Returns an empty string unless parsing throws, leaving error
     * detection to getErrorMessage.
     */
    public String parseHistoryXml(String historyXml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        HistoryData item = null;
        int mt1Count = 0;
        int deCount = 0;
        try {
            parser.setInput(new StringReader(historyXml));
            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    // Field tags are read before the counters below are updated, so the mt1 or de
                    // start tag itself is never taken as a field.
                    if (mt1Count == 1 && deCount == 1) {
                        String nodeName = parser.getName().toString();
                        if (parser.getName().trim().equalsIgnoreCase("Error")) {
                            // nextText moves the parser to the matching end tag. The later getName
                            // checks in this pass therefore see the field's own name and do not
                            // count it as mt1 or de.
                            nodeName = parser.nextText();
                            HashMap<String, String> hashMap = this.responseValues;
                            String key = "Error";
                            if (nodeName == null) {
                                nodeName = "false";
                            }
                            hashMap.put(key, nodeName);
                        } else if (parser.getName().trim().equalsIgnoreCase("ErrMsg")) {
                            nodeName = parser.nextText();
                            HashMap<String, String> hashMap = this.responseValues;
                            String key = "ErrMsg";
                            if (nodeName == null) {
                                nodeName = "false";
                            }
                            hashMap.put(key, nodeName);
                        } else {
                            String msg;
                            if (nodeName.equalsIgnoreCase("t1")) {
                                msg = parser.nextText();
                                // Empty or missing field text is stored as a single space, and
                                // every t field below follows the same rule. t5 and t6 are not
                                // read.
                                if (msg == null || msg.length() == 0) {
                                    msg = " ";
                                }
                                item.trxDate = msg;
                            } else if (nodeName.equalsIgnoreCase("t2")) {
                                msg = parser.nextText();
                                if (msg == null || msg.length() == 0) {
                                    msg = " ";
                                }
                                item.cardLastFourDigits = msg;
                            } else if (nodeName.equalsIgnoreCase("t3")) {
                                msg = parser.nextText();
                                if (msg == null || msg.length() == 0) {
                                    msg = " ";
                                }
                                item.TrxAmount = msg;
                            } else if (nodeName.equalsIgnoreCase("t4")) {
                                msg = parser.nextText();
                                if (msg == null || msg.length() == 0) {
                                    msg = " ";
                                }
                                item.trxType = msg;
                            } else if (nodeName.equalsIgnoreCase("t7")) {
                                msg = parser.nextText();
                                if (msg == null || msg.length() == 0) {
                                    msg = " ";
                                }
                                item.stanSale = msg;
                            } else if (nodeName.equalsIgnoreCase("t8")) {
                                msg = parser.nextText();
                                if (msg == null || msg.length() == 0) {
                                    msg = " ";
                                }
                                item.voucherSale = msg;
                            } else if (nodeName.equalsIgnoreCase("t9")) {
                                msg = parser.nextText();
                                if (msg == null || msg.length() == 0) {
                                    msg = " ";
                                }
                                item.authNo = msg;
                            } else if (nodeName.equalsIgnoreCase("t10")) {
                                msg = parser.nextText();
                                if (msg == null || msg.length() == 0) {
                                    msg = " ";
                                }
                                item.rrNo = msg;
                            } else if (nodeName.equalsIgnoreCase("t11")) {
                                msg = parser.nextText();
                                if (msg == null || msg.length() == 0) {
                                    msg = " ";
                                }
                                item.TrxStatus = msg;
                            } else if (nodeName.equalsIgnoreCase("t12")) {
                                msg = parser.nextText();
                                if (msg == null || msg.length() == 0) {
                                    msg = " ";
                                }
                                item.TerminalMessage = msg;
                            }
                        }
                    }
                    // The increment for an already open mt1 comes before the one that opens a new
                    // row. In the other order, a fresh mt1 would go from 0 to 1 and then to 2 in
                    // the same pass, and its fields would never be read. The de checks follow the
                    // same order.
                    if (mt1Count > 0 && parser.getName().trim().equalsIgnoreCase("mt1")) {
                        mt1Count++;
                    }
                    if (mt1Count == 0 && parser.getName().trim().equalsIgnoreCase("mt1")) {
                        mt1Count++;
                        // A new HistoryData is created for each top-level mt1. A field tag inside
                        // de but outside an mt1 is not read, because mt1Count is then 0.
                        item = new HistoryData();
                    }
                    if (deCount > 0 && parser.getName().trim().equalsIgnoreCase("de")) {
                        deCount++;
                    }
                    if (deCount == 0 && parser.getName().trim().equalsIgnoreCase("de")) {
                        deCount++;
                        // Records that a de element was seen; without it getErrorMessage returns
                        // message 20005.
                        this.responseValues.put("de", "");
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (mt1Count == 1 && parser.getName().trim().equalsIgnoreCase("mt1")) {
                        // The row is added only when the mt1 that opened it closes at depth one. A
                        // nested mt1 raises the count to 2 and keeps this from firing.
                        this.historyItems.add(item);
                        mt1Count = 0;
                    }
                    // If de closes while an mt1 is still open, the count drops to zero and that
                    // unfinished row is not added.
                    if (mt1Count == 1 && parser.getName().trim().equalsIgnoreCase("de")) {
                        mt1Count--;
                    }
                    if (deCount == 1 && parser.getName().trim().equalsIgnoreCase("de")) {
                        // Set to -1 rather than 0 because the start-tag checks need 0 or a
                        // positive count, so no further de is ever opened.
                        deCount = -1;
                    }
                    if (deCount > 1 && parser.getName().trim().equalsIgnoreCase("de")) {
                        deCount--;
                    }
                }
            }
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e2) {
            e2.printStackTrace();
            throw e2;
        }
    }
}
