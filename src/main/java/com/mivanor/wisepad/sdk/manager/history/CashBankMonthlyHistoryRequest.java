/*
 * Sends the wm214 SOAP request for monthly cash or bank sale history and reports the per-month
 * rows, or a failure reason, to the listener on the main thread. requestMonthlyHistory builds an
 * envelope whose inner document carries three fields encrypted with SdkUtils.encrypt and a payload
 * encrypted with SdkUtils.encryptSecure, then starts the request. onRequestComplete passes the
 * reply through extractResult, which finds and decrypts the wm214Result text, and then through
 * parseJsonHistory, which fills historyList. historyErrorCode is set when the request is built and
 * is read later as the fallback message, so the request has to be built before a reply is handled.
 */
package com.mivanor.wisepad.sdk.manager.history;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.mivanor.sdk.network.GatewayRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.HistoryData;
import com.mivanor.wisepad.sdk.data.HistoryResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Monthly history of the cash ("Cash") or bank ("Cheque") sales, the wm214 SOAP request; the
 * decrypted reply is a JSON array of per-month rows reported as a HistoryResponseData.
 */
public class CashBankMonthlyHistoryRequest extends GatewayRequest {
    private Context context = null;
    private MSWisepadControllerResponseListener listener = null;
    /**
     * Replaced at each reply and filled by parseJsonHistory as a side effect; a successful
     * response carries this list.
     */
    private ArrayList<HistoryData> historyList = new ArrayList<HistoryData>();
    /**
     * Number of the fallback error message used when the reply cannot be read;
     * requestMonthlyHistory sets it for each request.
     */
    private int historyErrorCode = 20033;

    public CashBankMonthlyHistoryRequest(Context context, MSWisepadControllerResponseListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.webServiceUrl = PreferenceStore.getWebServiceUrl();
    }

    /**
     * saleType is "Cash" or "Cheque". Failures while building the request are posted to the
     * listener as error 20004 with errorNo 104.
     */
    public void requestMonthlyHistory(String deviceId, String trxType, String saleType, MSWisepadController.NETWORK_SOURCE network_source) {
        try {
            // The comparison ignores case, so "cash" gives 20031, while "Cheque" or any other
            // value gives 20033.
            historyErrorCode = "Cash".equalsIgnoreCase(saleType) ? 20031 : 20033;
            SdkUtils.storeDeviceId(context, network_source);
            SessionState.transactionType = trxType;
            this.secureTransport = true;

            // The inner payload is plain XML that is encrypted as a whole with encryptSecure
            // below.
            StringBuffer payload = new StringBuffer("<zz><a>" + SessionState.getAmount() + "</a>");
            payload.append("<b></b>");
            payload.append("<c>" + saleType + "</c>");
            payload.append("</zz>");

            StringBuffer soapRequest = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            soapRequest.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
            soapRequest.append("<soap12:Body>");
            soapRequest.append("<wm214 xmlns=\"MSWIPEGATEWAY\">");
            soapRequest.append("<p>");
            // The inner document is written with &lt; and &gt; escapes so it travels as the text
            // of <p> rather than as child elements; after unescaping it reads
            // <d><a><b>…</b><c>…</c><d>…</d></a><b><c>…</c></b></d>.
            soapRequest.append("&lt;d&gt;");
            soapRequest.append("&lt;a&gt;");
            soapRequest.append("&lt;b&gt;" + SdkUtils.encrypt(deviceId) + "&lt;/b&gt;");
            soapRequest.append("&lt;c&gt;" + SdkUtils.encrypt(PreferenceStore.getVersion()) + "&lt;/c&gt;");
            soapRequest.append("&lt;d&gt;" + SdkUtils.encrypt(SessionState.transactionType) + "&lt;/d&gt;");
            soapRequest.append("&lt;/a&gt;");
            soapRequest.append("&lt;b&gt;&lt;c&gt;" + SdkUtils.encryptSecure(payload.toString(), context) + "&lt;/c&gt;&lt;/b&gt;");
            soapRequest.append("&lt;/d&gt;");
            soapRequest.append("</p>");
            soapRequest.append("</wm214></soap12:Body></soap12:Envelope>");

            // Both fields are set before start() so the started request carries them.
            isSoapRequest = true;
            requestString = soapRequest.toString();
            this.start();
        } catch (Exception e) {
            // Any failure while building, such as an encryption error, is posted through the main
            // looper, so the listener is called on the main thread whichever thread called this
            // method.
            final HistoryResponseData historyResponseData = new HistoryResponseData();
            historyResponseData.setResponseStatus(false);
            historyResponseData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20004));
            historyResponseData.setExceptoinStackTrace("");
            historyResponseData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
            historyResponseData.setErrorNo(104);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onReponseData(historyResponseData);
                }
            });
        }
    }

    @Override
    public void onRequestComplete(String responseXml, String error, String errorNo) {
        // A fresh list keeps rows from an earlier reply out of this response.
        historyList = new ArrayList<HistoryData>();
        // A non-empty transport error skips parsing and is reported unchanged.
        if (error.length() == 0) {
            try {
                // For example, {"", json} goes on to parsing, {"", null} from a reply without the
                // element becomes error 20005, and {message, null} reports the message.
                String[] result = extractResult(responseXml);
                error = result[0];
                if (error.length() == 0) {
                    if (result[1] == null) {
                        error = SdkUtils.getErrorMessage(context, 20005);
                    } else {
                        error = parseJsonHistory(result[1]);
                    }
                }
            } catch (Exception e) {
                // Malformed XML or any other exception while reading is reported with the sale
                // type's fallback message.
                error = SdkUtils.getErrorMessage(context, historyErrorCode);
            }
        }

        final HistoryResponseData historyResponse = new HistoryResponseData();
        // Success depends only on whether error is empty; a failed response does not carry
        // historyList.
        if (error.length() > 0) {
            historyResponse.setResponseStatus(false);
            historyResponse.setResponseFailureReason(error);
        } else {
            historyResponse.setHistoryData(historyList);
            historyResponse.setResponseStatus(true);
        }

        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReponseData(historyResponse);
            }
        });
    }

    /**
     * Reads the first wm214Result element: returns {error, decrypted text}. A text starting with
     * "false" carries the server's message after a one-character separator; no element leaves the
     * decrypted text null.
     */
    private String[] extractResult(String response) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(response));
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Element names are trimmed and compared without case. The method returns from inside
            // this branch, so only the first wm214Result is read.
            if (eventType == XmlPullParser.START_TAG && "wm214Result".equalsIgnoreCase(parser.getName().trim())) {
                String text = parser.nextText();
                if (text == null)
                    text = "";
                // For example, "false|No data" gives "No data". "false" or "false|", which are 6
                // characters or fewer, give the fallback message.
                if (text.length() >= 5 && text.substring(0, 5).equalsIgnoreCase("false")) {
                    return new String[] {text.length() > 6 ? text.substring(6) : SdkUtils.getErrorMessage(context, historyErrorCode), null};
                }
                try {
                    // A decryption failure gives 20003. A null result becomes "", which the
                    // JSONArray constructor in parseJsonHistory rejects, so it ends as the
                    // fallback message.
                    String decrypted = SdkUtils.decryptSecure(text, context);
                    return new String[] {"", decrypted == null ? "" : decrypted};
                } catch (Exception e) {
                    return new String[] {SdkUtils.getErrorMessage(context, 20003), null};
                }
            }
            eventType = parser.next();
        }
        // Reaching the end of the document without the element leaves the text null, which the
        // caller turns into 20005.
        return new String[] {"", null};
    }

    /**
     * A first object with Error "True" returns its ErrMsg; otherwise every object is a month row
     * (MonthAlias, TrxAmount, TrxCount, MonthId). An empty array is a month list without rows.
     */
    private String parseJsonHistory(String json) {
        try {
            JSONArray historyJsonArray = new JSONArray(json);
            // Only the first object is checked for Error. If Error is present but not "True", the
            // method returns "" without reading any rows, so [{"Error":"False"},{…}] reports
            // success with an empty list.
            if (historyJsonArray.length() > 0) {
                JSONObject first = historyJsonArray.getJSONObject(0);
                if (first.has("Error")) {
                    if (first.optString("Error").equalsIgnoreCase("True")) {
                        String message = first.optString("ErrMsg");
                        return message.length() > 0 ? message : SdkUtils.getErrorMessage(context, historyErrorCode);
                    }
                    return "";
                }
            }
            for (int i = 0; i < historyJsonArray.length(); i++) {
                JSONObject jsonHistory = historyJsonArray.getJSONObject(i);
                HistoryData trxHistory = new HistoryData();
                trxHistory.setMonthAlias(jsonHistory.optString("MonthAlias"));
                // A missing amount or count defaults to "0", while a missing MonthAlias or MonthId
                // becomes "".
                trxHistory.setTrxAmount(jsonHistory.optString("TrxAmount", "0"));
                trxHistory.setTrxCount(jsonHistory.optString("TrxCount", "0"));
                trxHistory.setMonthId(jsonHistory.optString("MonthId"));
                historyList.add(trxHistory);
            }
            return "";
        } catch (JSONException e) {
            // This covers text that is not an array or entries that are not objects. Rows added
            // before the failure stay in historyList but are not reported, because the error is
            // non-empty.
            return SdkUtils.getErrorMessage(context, historyErrorCode);
        }
    }
}
