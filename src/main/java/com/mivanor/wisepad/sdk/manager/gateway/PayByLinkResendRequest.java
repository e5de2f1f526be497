/*
 * Asks the payment gateway to resend an existing payment link and reports success or failure to a
 * listener on the main thread. sendResendLink validates the session token and reference id,
 * records them in SessionState, and starts a request to the resendpaymentlink endpoint with a
 * plain, unencrypted JSON body. onResponse passes the reply to parseResponse, which writes an
 * Error flag into responseMap and returns the failure text. It then calls getErrorMessage, which
 * checks that flag.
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

import java.util.HashMap;

import org.json.JSONObject;

public class PayByLinkResendRequest extends NetworkRequest {

    private HashMap<String, String> responseMap = new HashMap<String, String>();
    private Context context = null;
    private MSWisepadControllerResponseListener listener = null;

    public PayByLinkResendRequest(Context context, MSWisepadControllerResponseListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    public void sendResendLink(String custCode,
                              String refId, String sessionToken,String txn_ID,
                               MSWisepadController.NETWORK_SOURCE networkSource ) {

        try {


            // An empty token or reference id aborts before SessionState is touched or any request
            // is started.
            if (sessionToken.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(context, 20007),106,SdkUtils.getErrorMessage(context, 20001));
            }

            if (refId.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(context, 20014),107,SdkUtils.getErrorMessage(context, 20001));
            }

            SdkUtils.storeDeviceId(context, networkSource);
            SessionState.transactionType = sessionToken;
            SessionState.systemTraceNumber = refId;

            is_payment_page_request = true;
            is_payment_stan_request = true;

           // The JSON is sent as is, not wrapped in an encrypted aa field. Its keys use camel case
           // (custCode, sessionToken, versionNo), unlike the lower-case keys of the link-creation
           // request.
           JSONObject json=new JSONObject();

           json.put("custCode",custCode);
            json.put("refid", refId);
            json.put("sessionToken", sessionToken);
            json.put("versionNo", PreferenceStore.getVersion());
            json.put("imeiNo", SessionState.amount);
            json.put("txn_ID",txn_ID);

            request_data = json.toString();
            request_url = PreferenceStore.getPaymentGatewayUrl() + "resendpaymentlink";

            start();

        }catch (Exception e){
            // Any exception, including the two validation checks, is reported as the 20004 text
            // with error number 104.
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
                    PayByLinkResendRequest.this.listener.onReponseData(result);
                }
            });
        }
    }


    @Override
    public void onResponse(String responseData, String errorMessage, String errorNo) {

        if (errorMessage.length() == 0) {
            try {


                // A null reply is treated as a failure without parsing.
                if (responseData == null) {
                    errorMessage = SdkUtils.getErrorMessage(context, 20005);
                } else {

                    // responseMap is cleared so that an Error flag from an earlier reply on this
                    // instance cannot affect this one.
                    responseMap.clear();
                    errorMessage = parseResponse(responseData);

                    // getErrorMessage runs only after parseResponse returned empty, which happens
                    // only for a true status. In that case it sees Error=false and returns empty.
                    if(errorMessage.length() == 0) {
                        errorMessage = getErrorMessage();
                    }

                }
            } catch (Exception e) {
                errorMessage = SdkUtils.getErrorMessage(context, 20005);
            }
        }


        Handler handler = new Handler(context.getMainLooper());
        final PayByLinkResponseData result = new PayByLinkResponseData();
        if (errorMessage.length() > 0) {
            result.setResponseStatus(false);
            result.setResponseFailureReason(errorMessage);

            // On failure, the incoming errorNo is parsed as an integer. 0 is reported as 100 and
            // any other number as is, e.g. "503" gives 503.
            if(Integer.parseInt(errorNo) == 0) {
                result.setErrorNo(100);
            }else{
                result.setErrorNo(Integer.parseInt(errorNo));
            }

        } else {
            result.setResponseStatus(true);
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                PayByLinkResendRequest.this.listener.onReponseData(result);
            }
        });

    }

    public String getErrorMessage() {

        // An empty map means no reply was parsed and yields the 20005 text. Error=true returns
        // ErrMsg when it is present and non-empty, otherwise the 20005 text. Any other Error
        // value, or no Error entry, returns empty.
        if (this.responseMap.size() > 0) {
            String status = this.responseMap.get("Error");

            if (status != null && status.length() > 0) {
                if (status.equalsIgnoreCase("true")) {
                    String message = this.responseMap.get("ErrMsg");
                    if (message != null && message.length() > 0) {
                        return message;
                    }
                    return SdkUtils.getErrorMessage(context, 20005);
                } else {
                    return "";
                }
            }
        } else {
            return SdkUtils.getErrorMessage(context, 20005);
        }
        return "";
    }

    public String parseResponse(String responseData) throws Exception {

        try {

            String errorMessage = "";

            JSONObject responseJson = new JSONObject(responseData);

            // status is compared ignoring case, so True and TRUE both mark success. Any other
            // value records Error=true and returns the server's responseMessage, or the 20005 text
            // when that is absent. A reply with no status returns the 20005 text without touching
            // the map.
            if (responseJson.has("status")) {
                String status = responseJson.getString("status");
                if (status.toLowerCase().equalsIgnoreCase("true")) {
                    this.responseMap.put("Error","false");
                } else {
                    this.responseMap.put("Error","true");
                    if (responseJson.has("responseMessage")) {
                        errorMessage = responseJson.getString("responseMessage");
                    } else {
                        errorMessage = SdkUtils.getErrorMessage(context, 20005);
                    }
                }

            } else {
                errorMessage = SdkUtils.getErrorMessage(context, 20005);
            }

            return errorMessage;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
