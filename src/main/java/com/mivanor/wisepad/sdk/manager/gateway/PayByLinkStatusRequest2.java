/*
 * Fetches the list of pay-by-link transactions for a customer from the payment gateway and reports
 * it to a listener on the main thread. sendStatusRequest checks the session token and reference id
 * and starts a plain JSON request against the getipgtransactionstatus endpoint. onResponse passes
 * the reply to parseTransactionStatus, which appends one PayByLinkTrxData per array entry to
 * transactions and returns an error text or empty. On success, the transactions list is attached
 * to the result.
 */
package com.mivanor.wisepad.sdk.manager.gateway;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivanor.sdk.network.NetworkRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.PayByLinkResponseData;
import com.mivanor.wisepad.sdk.data.PayByLinkTrxData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayByLinkStatusRequest2 extends NetworkRequest {

    private Context context = null;
    private MSWisepadControllerResponseListener listener = null;
    private HashMap<String, String> responseMap = new HashMap<String, String>();
    /**
     * Filled by parseTransactionStatus and handed to the success result through
     * setmTransHistoryData.
     */
    public ArrayList<PayByLinkTrxData> transactions=new ArrayList<PayByLinkTrxData>();

    public PayByLinkStatusRequest2(Context context, MSWisepadControllerResponseListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    public void sendStatusRequest(String custCode,
                               String refId, String sessionToken,
                               MSWisepadController.NETWORK_SOURCE networkSource ) {

        try {


            // An empty token or reference id aborts before any request is started; the catch below
            // reports it like any other failure.
            if (sessionToken.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(context, 20007),106,SdkUtils.getErrorMessage(context, 20001));
            }

            if (refId.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(context, 20014),107,SdkUtils.getErrorMessage(context, 20001));
            }

            SdkUtils.storeDeviceId(context, networkSource);
            is_payment_page_request = true;
            is_payment_stan_request = true;

            // The body is plain JSON with camel-case keys and is not encrypted before sending.
            JSONObject json=new JSONObject();

            json.put("custCode",custCode);
            json.put("refid", refId);
            json.put("sessionToken", sessionToken);
            json.put("versionNo", PreferenceStore.getVersion());
            json.put("imeiNo", SessionState.amount);

            request_data = json.toString();
            request_url = PreferenceStore.getPaymentGatewayUrl() + "getipgtransactionstatus";
            request_type = ServerType.MIVANOR;
            start();

        }catch (Exception e){
            // Every exception here is reported as the 20004 text with error number 104; the
            // exception's own message is not passed on.
            final Handler handler = new Handler(Looper.getMainLooper());

            final PayByLinkResponseData result=new PayByLinkResponseData();
            result.setResponseStatus(false);
            result.setResponseFailureReason((SdkUtils.getErrorMessage(context, 20004)));
            result.setExceptoinStackTrace("");
            result.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
            result.setErrorNo(104);

            handler.post(new Runnable() {

                @Override
                public void run() {
                    PayByLinkStatusRequest2.this.listener.onReponseData(result);
                }
            });
        }

    }




    @Override
    public void onResponse(String responseData, String errorMessage, String errorNo) {

        // Parsing runs only without an incoming error. Any exception from it, including malformed
        // JSON, becomes the 20005 text.
        if (errorMessage.length() == 0) {
            try {



                // responseMap is reset for each reply and only receives the Error flag written by
                // parseTransactionStatus.
                responseMap.clear();
                errorMessage = parseTransactionStatus(responseData);

            } catch (Exception e) {
                errorMessage = SdkUtils.getErrorMessage(context, 20005);
            }
        }

        // The result is posted to the main looper so the listener runs on the UI thread.
        Handler handler = new Handler(this.context.getMainLooper());
        final PayByLinkResponseData result = new PayByLinkResponseData();
        if (errorMessage.length() > 0) {
            result.setResponseStatus(false);
            result.setResponseFailureReason(errorMessage);
        } else {
            result.setResponseStatus(true);
            result.setmTransHistoryData(this.transactions);
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                PayByLinkStatusRequest2.this.listener.onReponseData(result);
            }
        });


    }


    public String parseTransactionStatus(String responseData) throws Exception {
        try {




            String errorMessage = "";

            JSONObject responseJson = new JSONObject(responseData);

            // Only a true status, compared ignoring case, reads the getTrasactionStatus array;
            // that key is matched exactly as spelled.
            if (responseJson.has("status")) {
                String status = responseJson.getString("status");
                if (status.equalsIgnoreCase("true")) {
                    responseMap.put("Error", "false");

                    if(responseJson.has("getTrasactionStatus")){
                        JSONArray jsonArray=responseJson.getJSONArray("getTrasactionStatus");
                        // Each array entry becomes one PayByLinkTrxData, and a key missing from an
                        // entry leaves that setter uncalled. For example
                        // {"amount":"10","txnID":"T1"} sets only amount and trxId. getJSONObject
                        // throws if an entry is not an object, which onResponse reports as the
                        // 20005 text.
                        for(int i=0;i<jsonArray.length();i++){
                            PayByLinkTrxData mTransactionHistory  = new PayByLinkTrxData();
                            JSONObject jsonObject=jsonArray.getJSONObject(i);
                            if (jsonObject.has("amount")) {
                                mTransactionHistory.setAmount(jsonObject.getString("amount"));
                            }
                            if (jsonObject.has("userid")) {
                                mTransactionHistory.setUserId(jsonObject.getString("userid"));
                            }
                            if (jsonObject.has("txnID")) {
                                mTransactionHistory.setTrxId(jsonObject.getString("txnID"));
                            }
                            if (jsonObject.has("transactionStatus")) {
                                mTransactionHistory.setTrxStatus(jsonObject.getString("transactionStatus"));
                            }
                            if (jsonObject.has("cust_Name")) {
                                mTransactionHistory.setCustName(jsonObject.getString("cust_Name"));
                            }
                            if (jsonObject.has("mobile_No")) {
                                mTransactionHistory.setMobileNo(jsonObject.getString("mobile_No"));
                            }
                            if (jsonObject.has("email_id")) {
                                mTransactionHistory.setEmailId(jsonObject.getString("email_id"));
                            }
                            if (jsonObject.has("tran_date")) {
                                mTransactionHistory.setTrxDate(jsonObject.getString("tran_date"));
                            }
                            transactions.add(mTransactionHistory);
                        }
                    }else{
                        // A true status without the array records Error=true but returns empty, so
                        // onResponse reports success.
                        responseMap.put("Error", "true");
                        errorMessage="";
                    }

                } else {
                    // A failing status without responseMessage returns a generic error.
                    if (responseJson.has("responseMessage")) {
                        // A failing status returns the server's responseMessage as the failure
                        // reason.
                        errorMessage = responseJson.getString("responseMessage");
                    } else {
                        responseMap.put("Error", "true");
                        errorMessage = SdkUtils.getErrorMessage(context, 20005);
                    }
                }

            }

            return errorMessage;


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }


    }


}
