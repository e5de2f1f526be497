/*
 * Requests a month's transaction summary from the gateway's wm128 SOAP operation and reports the
 * result to a listener on the main thread. requestMonthlyHistory builds an inner <zz> block with
 * the amount, month and year, and encrypts it with encryptSecure. It wraps that block, together
 * with the separately encrypted secret, SDK version and transaction type, as entity-escaped text,
 * then starts the inherited network thread. onResponse receives the raw reply and uses
 * parseResultText to decrypt the wm128Result text into responseValues under TxMessage. It then
 * uses parseJsonHistory to fill historyList from the decrypted JSON array, and failures while
 * building the request or parsing the reply reach the listener as a failed HistoryResponseData.
 */
package com.mivanor.wisepad.sdk.manager.history;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.Toast;

import com.mivanor.sdk.network.NetworkRequestThread;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MonthlyHistoryRequest2 extends NetworkRequestThread {
    /**
     * Working map: parseResultText stores the decrypted reply here under TxMessage, and onResponse
     * clears it before each parse step.
     */
    private HashMap<String, String> responseValues = new HashMap();
    private Context context = null;
    private MSWisepadControllerResponseListener listener = null;
    /**
     * Gets one HistoryData per JSON array element from parseJsonHistory and is handed to the
     * listener on success; nothing in this class clears it.
     */
    public ArrayList<HistoryData> historyList = new ArrayList<>();

    public MonthlyHistoryRequest2(Context context, MSWisepadControllerResponseListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        // Read once at construction, so the URL stored at this moment is the one this instance
        // uses.
        serviceUrl = PreferenceStore.getWebServiceUrl();
    }

    public void requestMonthlyHistory(String secret, String transactionType, String monthId, String year, MSWisepadController.NETWORK_SOURCE network_source) {
        try {
            SdkUtils.storeDeviceId(this.context, network_source);
            // Kept in shared SessionState because the wrapper below reads the transaction type
            // back from there to encrypt it.
            SessionState.transactionType = transactionType;
            this.requestInProgress = true;


            // The amount comes from SessionState rather than a parameter, and <b> is always sent
            // empty.
            StringBuffer outerWrapper = new StringBuffer();
            outerWrapper.append("<zz>");
            outerWrapper.append("<a>" + SessionState.getAmount() + "</a>");
            outerWrapper.append("<b></b>");
            outerWrapper.append("<c>" + monthId + "</c>");
            outerWrapper.append("<d>" + year + "</d>");

            outerWrapper.append("</zz>");


            ///----------Wrapper----------
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
            sb.append("<soap12:Body>");
            sb.append("<wm128 xmlns=\"MSWIPEGATEWAY\">");
            sb.append("<p>");
            // The inner document is written with &lt; and &gt; escapes so that it arrives as the
            // text content of <p> rather than as child elements of the SOAP body.
            String wrappedXml = "";
            wrappedXml += "&lt;d&gt;";
            wrappedXml += "&lt;a&gt;";
            wrappedXml += "&lt;b&gt;" + SdkUtils.encrypt(secret) + "&lt;/b&gt;";
            wrappedXml += "&lt;c&gt;" + SdkUtils.encrypt(PreferenceStore.getVersion()) + "&lt;/c&gt;";
            wrappedXml += "&lt;d&gt;" + SdkUtils.encrypt(SessionState.transactionType) + "&lt;/d&gt;";
            wrappedXml += "&lt;/a&gt;";
            // Only the <zz> block goes through encryptSecure with the context; the secret, version
            // and type each use plain encrypt.
            wrappedXml += "&lt;b&gt;&lt;c&gt;" + SdkUtils.encryptSecure(outerWrapper.toString(), this.context) + "&lt;/c&gt;&lt;/b&gt;";
            wrappedXml += "&lt;/d&gt;";


            sb.append(wrappedXml);
            sb.append("</p>");
            sb.append("</wm128>");
            sb.append("</soap12:Body>");
            sb.append("</soap12:Envelope>");

            // The thread sends requestPayload only when hasPayload is set, so both must be
            // assigned before start().
            this.hasPayload = true;
            this.requestPayload = sb.toString();
            this.start();
        } catch (Exception e) {
            // Any exception while building or starting the request is reported asynchronously on
            // the main looper, with error number 104, failure reason 20004 and code text 20001.
            Handler handler = new Handler(Looper.getMainLooper());
            final HistoryResponseData historyResponseData = new HistoryResponseData();
            historyResponseData.setResponseStatus(false);
            historyResponseData.setResponseFailureReason(SdkUtils.getErrorMessage(this.context, 20004));
            historyResponseData.setExceptoinStackTrace("");
            historyResponseData.setErrorCode(SdkUtils.getErrorMessage(this.context, 20001));
            historyResponseData.setErrorNo(104);
            handler.post(new Runnable() {
                public void run() {
                    MonthlyHistoryRequest2.this.listener.onReponseData(historyResponseData);
                }
            });
        }
    }

    @Override
    public void onResponse(String response, String errorMessage, String requestTag) {
        // An empty errorMessage means the transport succeeded; otherwise that message goes to the
        // listener unchanged.
        if (errorMessage.length() == 0) {
            try {
                this.responseValues.clear();
                errorMessage = this.parseResultText(response);
                if (errorMessage.length() == 0) {
                    response = this.responseValues.get("TxMessage");
                    // TxMessage is missing only when no wm128Result element was found, because the
                    // "false" and decrypt-failure paths return a non-empty message first.
                    if (response == null) {
                        errorMessage = SdkUtils.getErrorMessage(this.context, 20005);
                    } else {
                        this.responseValues.clear();
                        errorMessage = this.parseJsonHistory(response);
                    }
                }

            } catch (Exception e) {
                // This also catches JSON errors that parseJsonHistory rethrows, such as an empty
                // array or a missing field, and maps them all to 20033.
                errorMessage = SdkUtils.getErrorMessage(this.context, 20033);
            }
        }
        // Posting to the main looper means the listener always runs on the UI thread, whichever
        // thread delivered the response.
        Handler handler = new Handler(this.context.getMainLooper());


        final HistoryResponseData historyResponseData = new HistoryResponseData();
        if (errorMessage.length() > 0) {
            historyResponseData.setResponseStatus(false);
            historyResponseData.setResponseFailureReason(errorMessage);
        } else {
            // Success carries historyList even when it is empty, for example when the first
            // element has an Error value other than True.
            historyResponseData.setHistoryData(this.historyList);
            historyResponseData.setResponseStatus(true);
        }
        handler.post(new Runnable() {
            public void run() {
                MonthlyHistoryRequest2.this.listener.onReponseData(historyResponseData);
            }
        });
    }

    public String parseResultText(String responseXml) throws Exception {
        String responseText = "";
        String result = "";
        XmlPullParser parser = Xml.newPullParser();
        try {
            int eventType;

            parser.setInput(new StringReader(responseXml));
            boolean done = false;
            eventType = parser.getEventType();
            while (!done) {
                if (eventType != XmlPullParser.END_DOCUMENT) {
                    // The tag name is matched after trimming and ignoring case; the element's text
                    // is the very next event, so an empty element leaves responseText as "".
                    if (eventType == XmlPullParser.START_TAG && "wm128Result".equalsIgnoreCase(parser.getName().trim())) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            responseText = parser.getText();
                        }
                        StringBuffer stringBuffer = new StringBuffer();
                        // Copies the first five characters only when the text has at least five,
                        // so a shorter text never matches "false" and goes on to decryption.
                        for (int i = 0; i < 5 && responseText.length() >= 5; i++) {
                            stringBuffer.append(responseText.charAt(i));
                        }
                        if (!stringBuffer.toString().equalsIgnoreCase("false")) {
                            try {

                                // Any text that does not start with "false" is treated as
                                // ciphertext as a whole; a null decryption result is stored as "".
                                String transactionStatus = SdkUtils.decryptSecure(responseText, this.context);

                                HashMap<String, String> values = this.responseValues;
                                String key = "TxMessage";
                                values.put(key, transactionStatus == null ? "" : transactionStatus);
                            } catch (Exception exception) {

                                // On a decrypt failure TxMessage stays unset, and the 20003
                                // message is returned instead.
                                result = SdkUtils.getErrorMessage(this.context, 20003);
                            }
                        } else {

                            // Skips the five-letter prefix and the one character after it, so for
                            // example "falseXabc" yields "abc".
                            result = responseText.substring(6);
                        }
                        done = true;
                    }
                    // After the tag has been handled the parser still advances once more, and the
                    // loop then exits on done.
                    if (eventType != XmlPullParser.END_DOCUMENT) {

                        eventType = parser.next();
                    }
                } else {
                    // Reaching the end without a wm128Result tag returns "", and onResponse then
                    // reports 20005.
                    break;
                }
            }
        } catch (IOException ioException) {

            ioException.printStackTrace();
            // Parse failures are rethrown so that onResponse converts them to 20033.
            throw ioException;
        } catch (Exception exception) {

            exception.printStackTrace();
            throw exception;
        }

        return result;
    }

    public String parseJsonHistory(String json) throws Exception {
        String errorMessage = "";
        try {
            String noDataMessage = "no data found";
            if (json != null) {
                try {
                    // Only the first element decides the error case. If it has an Error key equal
                    // to "True" (any case), ErrMsg is returned as the failure; any other Error
                    // value returns "" with no entries added.
                    JSONArray jsonArray = new JSONArray(json);
                    // Throws JSONException on an empty array. That exception is rethrown below, so
                    // onResponse reports error 20033.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.has("Error")) {
                        if (jsonObject.getString("Error").equalsIgnoreCase("True")) {


                            errorMessage = jsonObject.getString("ErrMsg");
                            return errorMessage;
                        }
                    } else {

                        // Otherwise every element is read. getString throws for a missing key and
                        // aborts the loop, and entries added before that stay in historyList.
                        int i = 0;
                        while (true) {
                            if (i >= jsonArray.length()) {

                                break;
                            }
                            JSONObject itemObject = jsonArray.getJSONObject(i);
                            HistoryData historyData = new HistoryData();

                            historyData.setTrxDate(itemObject.getString("TrxDate"));
                            historyData.setTrxAmount(itemObject.getString("TrxAmount"));
                            historyData.setTrxCount(itemObject.getString("TrxCount"));
                            historyData.setMonthId(itemObject.getString("MonthId"));
                            this.historyList.add(historyData);
                            i++;
                        }
                    }
                } catch (JSONException jsonException) {

                    jsonException.printStackTrace();
                    throw jsonException;
                }
            } else {
                // onResponse checks for null before calling, so it never reaches this branch.
                Toast.makeText(this.context, noDataMessage, 0).show();
            }
            return "";
        } catch (Exception e) {

            e.printStackTrace();
            throw e;
        }
    }
}
