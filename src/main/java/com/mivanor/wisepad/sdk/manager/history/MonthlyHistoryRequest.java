/*
 * Builds a SOAP 1.2 request for the gateway method wm122 carrying a month selector, sends it
 * through the inherited GatewayRequest machinery, and turns the reply into a list of per-month
 * HistoryData rows. requestMonthlyHistory assembles the envelope into requestString and calls
 * start(); the base class later calls onRequestComplete, which runs parseXmlResponse and then
 * parseJsonHistory. The parsers share the responseValues map, where the decrypted text sits under
 * "TxMessage", and historyList, which parseJsonHistory appends to. Each outcome, success or
 * failure, reaches the listener through a Handler posted to the main looper.
 */
package com.mivanor.wisepad.sdk.manager.history;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.Toast;

import com.mivanor.sdk.network.GatewayRequest;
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

public class MonthlyHistoryRequest extends GatewayRequest  {
    /**
     * Values extracted from the XML reply; cleared at the start of onRequestComplete so an earlier
     * reply's "TxMessage" is never read.
     */
    private HashMap<String, String> responseValues = new HashMap<String, String>();
    private Context context = null;
    private MSWisepadControllerResponseListener listener = null;
    /**
     * Rows appended by parseJsonHistory; no code in this class clears it, and the listener
     * receives this same list object on success.
     */
    public ArrayList<HistoryData> historyList = new ArrayList<>();

    public MonthlyHistoryRequest(Context context, MSWisepadControllerResponseListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        // Read once at construction, so later preference changes do not affect this instance.
        this.webServiceUrl = PreferenceStore.getWebServiceUrl();
    }

    /**
     * Returns as soon as the request is passed to start(); the answer comes later through
     * onRequestComplete. An exception while building or starting is caught below and sent to the
     * listener as a failure with error number 104.
     */
    public void requestMonthlyHistory(String deviceId, String TrxType, String trxMonth, MSWisepadController.NETWORK_SOURCE network_source){
        try {
            SdkUtils.storeDeviceId(context, network_source);

            // Stored in static session state before encrypting, because the envelope below reads
            // the type back from SessionState.
            SessionState.transactionType = TrxType;

            StringBuffer stringBuffer;
            String nameSpace;
            String methodName;

            this.secureTransport = true;

            // When trxMonth is "M" in any case, element a is left empty; any other value puts the
            // session amount there, e.g. "M" gives "<zz><a></a><b></b><c>M</c></zz>". Unlike the
            // daily request, no year element is sent.
            if(trxMonth.equalsIgnoreCase("M"))
                stringBuffer = new StringBuffer("<zz><a></a>");
            else
                stringBuffer = new StringBuffer("<zz><a>"+com.mivanor.wisepad.sdk.data.SessionState.getAmount()+"</a>");

            stringBuffer.append("<b></b>");
            stringBuffer.append("<c>" + trxMonth + "</c>");
            stringBuffer.append("</zz>");

            nameSpace = "MSWIPEGATEWAY";
            methodName = "wm122";
            StringBuffer soapRequest = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

            soapRequest.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
            soapRequest.append("<soap12:Body>");
            soapRequest.append("<" + methodName + " ");
            soapRequest.append("xmlns=\"" + nameSpace + "\">");
            soapRequest.append("<p>");
            // Escaped angle brackets make the inner document plain text inside element p instead
            // of nested XML elements.
            soapRequest.append("&lt;d&gt;");

            soapRequest.append("&lt;a&gt;");

            // Device id, version and transaction type are each encrypted separately with encrypt;
            // the payload uses encryptSecure with the context.
            soapRequest.append("&lt;b&gt;"+SdkUtils.encrypt(deviceId)+"&lt;/b&gt;");
            soapRequest.append("&lt;c&gt;"+SdkUtils.encrypt(PreferenceStore.getVersion())+"&lt;/c&gt;");
            soapRequest.append("&lt;d&gt;"+SdkUtils.encrypt(SessionState.transactionType)+"&lt;/d&gt;");

            soapRequest.append("&lt;/a&gt;");


            soapRequest.append("&lt;b&gt;&lt;c&gt;" + SdkUtils.encryptSecure(stringBuffer.toString(), context) + "&lt;/c&gt;&lt;/b&gt;");
            soapRequest.append("&lt;/d&gt;");
            soapRequest.append("</p>");
            soapRequest.append("</" + methodName + "></soap12:Body></soap12:Envelope>");

            // Both fields must be set before start() so GatewayRequest sends the SOAP body just
            // built.
            isSoapRequest = true;
            requestString = soapRequest.toString();
            this.start();

        }catch (Exception e){
            // The main looper lets the listener run on the UI thread whichever thread called this
            // method.
            Handler handler = new Handler(Looper.getMainLooper());

            final HistoryResponseData historyResponseData =  new HistoryResponseData();
            historyResponseData.setResponseStatus(false);
            historyResponseData.setResponseFailureReason(SdkUtils.getErrorMessage(
                    context, 20004));
            historyResponseData.setExceptoinStackTrace("");
            historyResponseData.setErrorCode(SdkUtils.getErrorMessage(context,
                    20001));
            // Failure reason is message 20004, error code is message 20001, and the error number
            // is fixed at 104.
            historyResponseData.setErrorNo(104);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReponseData(historyResponseData);
                }
            });
        }
    }

    /**
     * Called by GatewayRequest when the exchange ends; an empty error means the transport worked.
     * The JSON stage runs only if the XML stage returned "", and an exception from either stage is
     * reported as message 20033.
     */
    @Override
    public void onRequestComplete(String responseXml, String error, String webMethod) {
        if(error.length() == 0){
            try{
                //This function parse the response from Gateway

                responseValues.clear();
                error = parseXmlResponse(responseXml);

                if(error.length() == 0){
                    String response = responseValues.get("TxMessage");
                    // Null means no wm122Result element was found before the document ended, or a
                    // "false" reply had nothing after its prefix.
                    if (response == null) {
                        error = SdkUtils.getErrorMessage(context, 20005);
                    } else {
                        String json = response;
                        // Cleared after the text is taken so the decrypted payload is not left in
                        // the map.
                        responseValues.clear();
                        error = parseJsonHistory(json);
                    }
                }

            }catch(Exception e){
                error = SdkUtils.getErrorMessage(context, 20033);
            }
        }

        // Delivers on the main thread, matching the failure path in requestMonthlyHistory.
        Handler handler = new Handler(context.getMainLooper());
        final HistoryResponseData historyResponse = new HistoryResponseData();

        if(error.length() > 0){
            historyResponse.setResponseStatus(false);
            historyResponse.setResponseFailureReason(error);
        }else{
            // A successful response carries historyList, the list this instance has appended to.
            historyResponse.setHistoryData(historyList);
            historyResponse.setResponseStatus(true);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReponseData(historyResponse);
            }
        });
    }



    /**
     * Steps through pull-parser events until the first wm122Result start tag or the document end.
     * Returns "" when the decrypted text was stored in responseValues, otherwise the message from
     * a "false" reply or decrypt failure. Parser exceptions are printed and rethrown, becoming
     * 20033 in onRequestComplete.
     */
    public String parseXmlResponse(String response) throws Exception {

        boolean bDone = false;
        String webServiceMethodName = "";
        String result = "";

        XmlPullParser xmlPullParser = Xml.newPullParser();

        try {
            String str = response;
            //Here the the response is read & parser in a linear manner.
            xmlPullParser.setInput(new StringReader(str));

            int eventType = xmlPullParser.getEventType();

            while (!bDone) {
                if (eventType != XmlPullParser.END_DOCUMENT) {

                    if (eventType == XmlPullParser.START_TAG) {
                        webServiceMethodName = xmlPullParser.getName().trim();

                        if ("wm122Result".equalsIgnoreCase(webServiceMethodName)) {
                            // Moves to the element's content; when the element is empty the event
                            // is not TEXT and methodResponse remains "".
                            eventType = xmlPullParser.next();

                            String methodResponse = "";
                            if (eventType == XmlPullParser.TEXT) {
                                methodResponse = xmlPullParser.getText();
                            }

                            //This condition checks for response legth count 5.
                            StringBuffer stringBuffer = new StringBuffer();
                            // Only text of at least five characters fills the buffer; shorter text
                            // leaves it empty, so it cannot equal "false" and is sent to
                            // decryption.
                            for(int i=0; i<5; i++) {
                                if(methodResponse.length() < 5)
                                    break;
                                stringBuffer.append(methodResponse.charAt(i));
                            }

                            //If First five digit of response string than assign the error message.
                            //else decrypt the respnse and send it for further validation.
                            if(stringBuffer.toString().equalsIgnoreCase("false")){
                                // Text after "false" and one separator character is the message,
                                // e.g. "false:No data" gives "No data".
                                result = methodResponse.substring(6);
                            }else{

                                try{
                                    methodResponse = SdkUtils.decryptSecure(methodResponse, context);
                                    // A null decrypt result is stored as "" so onRequestComplete
                                    // still finds the key; the empty string then fails JSON
                                    // parsing and is reported as error 20033.
                                    responseValues.put("TxMessage", (methodResponse == null) ? ""
                                            : methodResponse);
                                }catch (Exception e){
                                    // The non-empty result keeps onRequestComplete from parsing
                                    // JSON.
                                    result = SdkUtils.getErrorMessage(context, 20003);
                                }
                            }

                            bDone = true;

                        }

                    }

                    // Advances one event per pass; once the end is reached the outer check stops
                    // the loop on the following pass.
                    if (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlPullParser.next();
                    }

                } else {
                    bDone = true;
                }
            }// while

        } catch (IOException e2) {
            e2.printStackTrace();
            throw e2;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return result;
    }



    /**
     * Expects a JSON array whose first element chooses the mode: "Error" equal to "True" in any
     * case returns "ErrMsg" as the failure; "Error" with another value adds no rows and returns
     * "". An empty array makes getJSONObject(0) throw, which surfaces as 20033.
     */
    public String parseJsonHistory(String json) throws Exception {
        try {
            if(json != null) {
                try {
                    JSONArray historyJsonArray = new JSONArray(json);
                    JSONObject jsonObject = historyJsonArray.getJSONObject(0);

                    if(jsonObject.has("Error")){
                        if(jsonObject.getString("Error").equalsIgnoreCase("True")){
                            return jsonObject.getString("ErrMsg");
                        }
                    }else{
                        // Monthly rows carry MonthAlias instead of TrxDate; a row missing a
                        // required key throws JSONException, which is rethrown below and
                        // reported as a failure.
                        for (int i = 0; i < historyJsonArray.length(); i++) {
                            JSONObject jsonHistory = historyJsonArray.getJSONObject(i);
                            HistoryData trxHistory = new HistoryData();
                            trxHistory.setMonthAlias(jsonHistory.getString("MonthAlias"));
                            trxHistory.setTrxAmount(jsonHistory.getString("TrxAmount"));
                            trxHistory.setTrxCount(jsonHistory.getString("TrxCount"));
                            trxHistory.setMonthId(jsonHistory.getString("MonthId"));

                            // Charge fields are optional; when a key is absent its setter is
                            // skipped.
                            if(jsonHistory.has("MchargeStatus"))trxHistory.setMchargeStatus(jsonHistory.getString("MchargeStatus"));;
                            if(jsonHistory.has("MchargeAuthcode")) trxHistory.setMchargeAuthcode(jsonHistory.getString("MchargeAuthcode"));
                            if(jsonHistory.has("MchargeTransId")) trxHistory.setMchargeTransId(jsonHistory.getString("MchargeTransId"));


                            historyList.add(trxHistory);

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw e;
                }
            } else {
                // Reached only by a direct null argument, since onRequestComplete checks for null
                // first; it shows a toast and returns an empty result.
                Toast.makeText(context, "no data found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // An empty return is read by onRequestComplete as success.
        return "";

    }

}
