/*
 * Requests an EMI token for a card payment. requestEmiToken builds a JSON body with amount, client
 * code, a MAC, transaction type, blank exnotes1 to exnotes9, notes "emitx", bank name and numeric
 * bin and noofemi. It posts the body to the JF base URL plus "generatetoken". handleResponse calls
 * parseToken, which records a flag in responseMap and the token in a field. getErrorMessage then
 * reads that flag to decide between success and failure. The result is a ValueStore posted to the
 * listener on the main looper.
 */
package com.mivanor.wisepad.sdk.manager.request2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivanor.sdk.network.NetworkRequest;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.ValueStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class EmiTokenRequest extends NetworkRequest {

    private MSWisepadControllerResponseListener responseListener = null;
    private Context context = null;
    private HashMap<String, String> responseMap = new HashMap<String, String>();
    /**
     * Set only when a successful reply carries a token. It is never reset, so it keeps its value
     * between calls on the same instance.
     */
    private String token = "";

    public EmiTokenRequest(Context context, MSWisepadControllerResponseListener responseListener) {
        super(context);
        this.context = context;
        this.responseListener = responseListener;
    }

    public void requestEmiToken(String amt, String txnType, String bankName, String bin, String noOfEmi) throws Exception {

        try {
            useDefaultProtocol = true;
            sendJsonBody = true;

            JSONObject postDataParams = new JSONObject();
            String emiAmount = amt;
            String transType = txnType;
            String emiBin = bin;
            String emiNoOfEmi = noOfEmi;
            String bankNameString = bankName;

            String membercode = PreferenceStore.getCustCode();

            String secretkey = PreferenceStore.getChecksumKey();
            serviceType = ServiceType.EMITOKEN;

            // This overwrites the EMITOKEN assignment above, so only MIVANOR takes effect.
            serviceType = ServiceType.MIVANOR;

            // MAC over amount, transaction type, client code and checksum key
            String macString = emiAmount + transType + membercode + secretkey;

            // The concatenated string is hashed through SdkUtils.sha256Hex, and the result is sent
            // as the "mac" field.
            macString = SdkUtils.sha256Hex(macString);

            int bin_no = 0;
            int no_of_emi = 0;


            // Both values must parse as ints. An empty, null, non-numeric or out-of-int-range
            // string, such as a ten-digit bin, throws NumberFormatException, and the catch below
            // posts a failure instead of sending.
            no_of_emi = Integer.parseInt(emiNoOfEmi);
            bin_no = Integer.parseInt(emiBin);


            postDataParams.put("amount", emiAmount);
            postDataParams.put("clientcode", membercode);
            postDataParams.put("mac", macString);
            postDataParams.put("txntype", transType);
            postDataParams.put("exnotes1", "");
            postDataParams.put("exnotes2", "");
            postDataParams.put("exnotes3", "");
            postDataParams.put("exnotes4", "");
            postDataParams.put("exnotes5", "");
            postDataParams.put("exnotes6", "");
            postDataParams.put("exnotes7", "");
            postDataParams.put("exnotes8", "");
            postDataParams.put("exnotes9", "");
            postDataParams.put("notes", "emitx");
            postDataParams.put("bankname", bankNameString);
            // bin and noofemi are sent as JSON numbers, so "123456" goes out as 123456.
            postDataParams.put("bin", bin_no);
            postDataParams.put("noofemi", no_of_emi);

            requestBody = postDataParams.toString();

            url = PreferenceStore.getJfUrl() + "generatetoken";

            this.start();
        } catch (Exception e) {
            // Every exception is caught here, so the declared throws never reaches the caller. The
            // listener receives the 20004/20001/104 failure on the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            final ValueStore response = new ValueStore();
            response.setResponseStatus(false);
            response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20004));
            response.setExceptoinStackTrace("");
            response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
            response.setErrorNo(104);
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(response);
                }
            };

            mainHandler.post(myRunnable);
        }
    }

    @Override
    public void handleResponse(String httpResponse, String exceptionString, String exceptionStackTrace) {

        String errorString = exceptionString;
        if (exceptionString.length() == 0) {
            try {
                if (httpResponse == null) {
                    errorString = SdkUtils.getErrorMessage(context, 20005);
                } else {
                    // Clearing first keeps the Error flag of an earlier reply from deciding this
                    // one.
                    responseMap.clear();
                    String emiToken2 = parseToken(httpResponse);
                    // A non-empty value from parseToken is already an error text, such as Desc or
                    // message 20005. An empty one means the outcome is in responseMap.
                    if (emiToken2.length() == 0) {
                        errorString = getErrorMessage();
                    } else {
                        errorString = emiToken2;
                    }
                }

            } catch (Exception e) {
                errorString = SdkUtils.getErrorMessage(context, 20005);
            }
        }

        Handler mainHandler = new Handler(context.getMainLooper());
        final ValueStore response = new ValueStore();
        if (errorString.length() > 0) {
            response.setResponseStatus(false);
            // Unlike the EMI list requests, the failure reason here is not lowercased.
            response.setResponseFailureReason(errorString);
        } else {
            response.setResponseStatus(true);
            response.setResponseStatus(true);
            // If F039 is "00" but the reply has no token field, success is reported with the
            // token's previous value, which starts as "".
            response.setValue(token);
        }

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                responseListener.onReponseData(response);
            }
        };

        mainHandler.post(myRunnable);
    }

    public String getErrorMessage() {
        // An empty map means parseToken never reached F039, so the result is message 20005.
        if (responseMap.size() > 0) {

            String error = responseMap.get("Error");
            if (error != null && error.length() > 0 && error.equalsIgnoreCase("true")) {
                // parseToken never stores ErrMsg, so an Error of "true" set by it always yields
                // message 20005.
                String errorMsg = responseMap.get("ErrMsg");
                if (errorMsg != null && errorMsg.length() > 0) {
                    return errorMsg;
                }
                return SdkUtils.getErrorMessage(context, 20005);
            }
            // Any Error value other than "true", such as the "false" stored for F039 "00", means
            // success.
            return "";
        }
        return SdkUtils.getErrorMessage(context, 20005);
    }

    public String parseToken(String httpResponse) throws Exception {
        try {
            JSONObject jsonObject = new JSONObject(httpResponse);
            if (jsonObject.length() > 0) {
                if (jsonObject.has("F039")) {
                    String value = jsonObject.getString("F039");
                    // F039 "00" is the only success code. Any other value returns Desc as the
                    // error text, or, without Desc, sets Error to "true" for getErrorMessage.
                    if (value.equalsIgnoreCase("00")) {
                        responseMap.put("Error", "false");
                        if (jsonObject.has("token")) {
                            token = jsonObject.getString("token");
                        }
                    } else {
                        if (jsonObject.has("Desc")) {
                            return jsonObject.getString("Desc");
                        } else {
                            responseMap.put("Error", "true");
                        }
                    }
                    return "";
                }
            } else {
                // An empty JSON object such as "{}" fails with 20005. A non-empty object without
                // F039 falls through to the same message after the try.
                return SdkUtils.getErrorMessage(context, 20005);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Parse errors are rethrown, and handleResponse turns them into message 20005.
            throw e;
        }
        return SdkUtils.getErrorMessage(context, 20005);
    }

}
