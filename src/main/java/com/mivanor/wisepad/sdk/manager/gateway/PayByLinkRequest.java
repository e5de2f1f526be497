/*
 * Creates a pay-by-link transaction at the payment gateway and reports the result to a listener on
 * the main thread. sendPayByLink validates the session token and reference id and records them in
 * SessionState. It builds a JSON request, encrypts it as a whole under the key aa, and starts the
 * network request against the logipgtransactionenc endpoint. The reply arrives in onResponse,
 * which first unwraps aa through parseDecodedResponse into encryptedResponse. It then reads the
 * status from that text with parseStatusResponse, which also fills invoiceId and responseMessage
 * for the success result.
 */
package com.mivanor.wisepad.sdk.manager.gateway;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivanor.sdk.network.NetworkRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.PayByLinkResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.util.Calendar;

import org.json.JSONObject;

public class PayByLinkRequest extends NetworkRequest {

    private Context context = null;
    private MSWisepadControllerResponseListener listener = null;


    /**
     * Set from responsemessage by parseStatusResponse on a true status and passed on as the
     * success message. It stays unchanged when the reply omits that key.
     */
    public String responseMessage = "";

    /**
     * Set from txn_id on a true status and reported to the listener as the invoice id.
     */
    private String invoiceId = "";
    /**
     * Holds the text decrypted from the aa key of the reply. It starts empty, and an empty value
     * makes onResponse report the 20005 text.
     */
    private String encryptedResponse="";


    public PayByLinkRequest(Context context, MSWisepadControllerResponseListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    public void sendPayByLink(String amount, String mobileNo, String custCode,
                              String refId, String sessionToken, String emailId, String invoiceNo,
                              String merchantTid,
                              String AddlNote1, String AddlNote2, String AddlNote3, String AddlNote4, String AddlNote5,
                              String AddlNote6, String AddlNote7, String AddlNote8, String AddlNote9, String AddlNote10,
                              MSWisepadController.NETWORK_SOURCE networkSource ) {

        try {

            if (sessionToken.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
            }

            if (refId.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
            }

            SdkUtils.storeDeviceId(context, networkSource);
            SessionState.transactionType = sessionToken;
            SessionState.systemTraceNumber = refId;

            // Thousands separators are removed, so 1,250.00 is sent as 1250.00.
            String newAmount = SdkUtils.removeChar(amount, ',');
            is_payment_page_request = true;
            is_payment_stan_request = true;

            JSONObject json = new JSONObject();


            json.put("amount", newAmount);
            json.put("mobileno", mobileNo);
            json.put("custcode", custCode);
            json.put("refid", refId);
            json.put("sessiontoken", sessionToken);
            json.put("versionno", PreferenceStore.getVersion());
            json.put("imeino", SessionState.amount);
            json.put("emailid",emailId);
            json.put("invoice_id",invoiceNo);
            json.put("MerchantTID",merchantTid);
            // RequestId is the current time in milliseconds as decimal text, falling back to empty
            // if reading the clock throws.
            String refresh_stan = "";
            try {
                Calendar mCalendar = Calendar.getInstance();
                long timeinMilis = mCalendar.getTimeInMillis();
                refresh_stan = timeinMilis+"";
            }catch (Exception e){
                refresh_stan = "";
            }
            json.put("RequestId",refresh_stan);
            json.put("AddlNote1",AddlNote1);
            json.put("AddlNote2",AddlNote2);
            json.put("AddlNote3",AddlNote3);
            json.put("AddlNote4",AddlNote4);
            json.put("AddlNote5",AddlNote5);
            json.put("AddlNote6",AddlNote6);
            json.put("AddlNote7",AddlNote7);
            json.put("AddlNote8",AddlNote8);
            json.put("AddlNote9",AddlNote9);
            json.put("AddlNote10",AddlNote10);
            // The whole JSON text is encrypted with encrypt and sent as the single field aa, so
            // the body has the form {"aa":"<cipher text>"}.
            JSONObject jo=new JSONObject();
            jo.put("aa",SdkUtils.encrypt(json.toString()));
            request_data = jo.toString();
            // The gateway URL from PreferenceStore is extended with the endpoint name. The three
            // inherited request fields are all filled before start() is called.
            request_url = PreferenceStore.getPaymentGatewayUrl() + "logipgtransactionenc";
            request_type = ServerType.MIVANOR;
            start();

        } catch (Exception e) {
            // Any failure, including the empty token or reference id checks, reports the fixed
            // text for code 20004 with error number 104. The exception's own message and its 106
            // or 107 code are not passed on.
            final Handler handler = new Handler(Looper.getMainLooper());

            final PayByLinkResponseData result = new PayByLinkResponseData();
            result.setResponseStatus(false);
            result.setResponseFailureReason((SdkUtils.getErrorMessage(context, 20004)));
            result.setExceptoinStackTrace("");
            result.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
            result.setErrorNo(104);

            handler.post(new Runnable() {

                @Override
                public void run() {
                    PayByLinkRequest.this.listener.onReponseData(result);
                }
            });

        }

    }

    @Override
    public void onResponse(String responseData, String errorMessage, String errorNo) {
        // Without an incoming error the reply is processed in two steps. A failure at either step,
        // including a reply with no aa key, leaves a non-empty errorMessage.
        if (errorMessage.length() == 0) {
            errorMessage = parseDecodedResponse(responseData);
            if (errorMessage.length() == 0) {
                if(encryptedResponse!=null&&encryptedResponse.length()>0) {
                    try {
                        errorMessage = parseStatusResponse(encryptedResponse);
                    } catch (Exception e) {
                        errorMessage = SdkUtils.getErrorMessage(context, 20005);
                    }
                }else{
                    errorMessage = SdkUtils.getErrorMessage(context, 20005);
                }
            }
        }

        // Posting to the main looper makes the listener run on the UI thread. On success it
        // receives responseMessage and invoiceId as set by parseStatusResponse.
        Handler handler = new Handler(this.context.getMainLooper());
        final PayByLinkResponseData result = new PayByLinkResponseData();
        if (errorMessage.length() > 0) {
            result.setResponseStatus(false);
            result.setResponseFailureReason(errorMessage);
        } else {
            result.setResponseStatus(true);
            result.setResponseSuccessMessage(this.responseMessage);
            result.setInvoiceID(this.invoiceId);
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                PayByLinkRequest.this.listener.onReponseData(result);
            }
        });

    }

    public String parseDecodedResponse(String responseData) {

        String errorMessage = "";
        try {

            // A reply that is not a JSON object, or whose aa value fails to decrypt, yields the
            // 20003 text. A JSON object without aa returns empty and leaves encryptedResponse
            // unchanged.
            JSONObject responseJson = new JSONObject(responseData);

             if (responseJson.has("aa")){
               encryptedResponse=  SdkUtils.decrypt(responseJson.getString("aa"));
             }

        } catch (Exception parseException) {
            errorMessage = SdkUtils.getErrorMessage(context, 20003);
        }

        return errorMessage;
    }

    /**
     * Returns an empty string on success and fills invoiceId and responseMessage. A "false" status
     * with no responsemessage returns a generic error, so onResponse reports it as a failure.
     */
    public String parseStatusResponse(String responseData) throws Exception {

        try {

            String errorMessage = "";

            JSONObject responseJson = new JSONObject(responseData);


            // For example {"status":"true","txn_id":"T1","responsemessage":"Sent"} returns empty
            // with invoiceId T1 and responseMessage Sent. A true status without those keys still
            // succeeds, with both fields unchanged.
            if (responseJson.has("status")) {
                String status = responseJson.getString("status");
                if (status.equalsIgnoreCase("true")) {
                    if (responseJson.has("txn_id")) {
                        PayByLinkRequest.this.invoiceId = responseJson.getString("txn_id");
                    }
                    if (responseJson.has("responsemessage")) {
                        PayByLinkRequest.this.responseMessage = responseJson.getString("responsemessage");
                    }
                }else{
                    // On any other status, the server's responsemessage is returned as the failure
                    // reason when it is present.
                    if (responseJson.has("responsemessage")) {
                        return responseJson.getString("responsemessage");
                    }
                    errorMessage = SdkUtils.getErrorMessage(context, 20005);
                }

            } else {
                // A reply without a status key is treated as a failure.
                errorMessage = SdkUtils.getErrorMessage(context, 20005);
            }

            return errorMessage;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }


    }


}
