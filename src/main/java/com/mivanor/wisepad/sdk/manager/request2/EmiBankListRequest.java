/*
 * Fetches the EMI bank code and BIN list for a brand. requestBankList posts {"emi_bank_code":
 * brandCode} as JSON to the bank-EMI base URL plus "emibankbinlist" and starts the request. The
 * base request's reply arrives in handleResponse, which calls parseBankList to append
 * BrandEMIDataModel entries to bankList. It then posts a BrandEmiDataStore to the listener through
 * the main looper. The same listener also gets a failure store if building or starting the request
 * throws.
 */
package com.mivanor.wisepad.sdk.manager.request2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivanor.sdk.network.NetworkRequest;
import com.mivanor.wisepad.sdk.data.BrandEMIDataModel;
import com.mivanor.wisepad.sdk.data.BrandEmiDataStore;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmiBankListRequest extends NetworkRequest {

    private HashMap<String, String> responseMap = new HashMap<String, String>();
    private Context context = null;
    private MSWisepadControllerResponseListener responseListener = null;
    /**
     * Only parseBankList appends to this list and nothing in this class clears it, so a second
     * reply on the same instance adds to the first reply's entries.
     */
    private ArrayList<BrandEMIDataModel> bankList = new ArrayList<>();

    public EmiBankListRequest(Context context, MSWisepadControllerResponseListener responseListener) {
        super(context);
        this.context = context;
        this.responseListener = responseListener;
    }

    public void requestBankList(String brandCode) {

        try {
            // These protocol, body, URL and service-type fields must all be set before start(),
            // which sends the request they describe.
            useDefaultProtocol = true;
            sendJsonBody = true;

            JSONObject postDataParams = new JSONObject();
            String brandEmiCode = brandCode;

            postDataParams.put("emi_bank_code",
                    brandEmiCode);

            requestBody = postDataParams.toString();

            url = PreferenceStore.getBankEmiUrl() + "emibankbinlist";

            serviceType = ServiceType.MIVANOR;

            this.start();
        } catch (Exception e) {
            // This path runs only if building or starting the request throws. The reason uses
            // message 20004, the code uses message 20001 and the number is 104. The store is
            // posted to the main thread like a normal reply.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            final BrandEmiDataStore response = new BrandEmiDataStore();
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
        // A non-empty exceptionString from the network layer skips parsing and becomes the failure
        // reason as it is. exceptionString must not be null here.
        if (exceptionString.length() == 0) {
            try {
                responseMap.clear();
                errorString = parseBankList(httpResponse);
            } catch (Exception e) {
                // An exception escaping the parser, which can only be a non-JSONException, turns
                // into message 20005.
                errorString = SdkUtils.getErrorMessage(context, 20005);
            }
        }

        Handler mainHandler = new Handler(context.getMainLooper());
        final BrandEmiDataStore response = new BrandEmiDataStore();
        if (errorString.length() > 0) {
            response.setResponseStatus(false);
            // Failure reasons are lowercased here but not on the request-building failure path.
            response.setResponseFailureReason(errorString.toLowerCase());
        } else {
            response.setResponseStatus(true);
            // On success the store carries the same bankList object, not a copy made here.
            response.setBrandEmiList(bankList);
        }

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                responseListener.onReponseData(response);
            }
        };

        mainHandler.post(myRunnable);
    }

    /**
     * Returns an empty string for success and a message for failure. A status other than "true"
     * with no responseMessage, or no status at all, returns error 20005.
     */
    public String parseBankList(String httpResponse) throws Exception {
        if (httpResponse != null) {

            try {
                JSONObject jsonObject = new JSONObject(httpResponse);

                if (jsonObject.has("status")) {
                    // On Android, org.json's getString coerces values, so a boolean true status
                    // also reads as "true".
                    String statusString = jsonObject.getString("status");
                    if (statusString.equalsIgnoreCase("true")) {
                        // A missing or non-array data field throws JSONException, which the outer
                        // catch turns into 20005.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObjectBank = jsonArray.getJSONObject(i);
                                BrandEMIDataModel brandEMIDataModel = new BrandEMIDataModel();
                                brandEMIDataModel.setEmiBankCode(jsonObjectBank.getString("emiBankCode"));
                                brandEMIDataModel.setBinNo(jsonObjectBank.getString("binNo"));
                                bankList.add(brandEMIDataModel);
                            }

                        } catch (Exception e) {
                            // An entry without emiBankCode or binNo fails the whole parse. Entries
                            // added before it remain in bankList.
                            return SdkUtils.getErrorMessage(context, 20005);
                        }
                        // An empty data array still counts as success, with bankList unchanged.
                        return "";
                    } else if (jsonObject.has("responseMessage")) {
                        return jsonObject.getString("responseMessage");
                    }
                }
                return SdkUtils.getErrorMessage(context, 20005);
            } catch (JSONException e) {
                e.printStackTrace();
                return SdkUtils.getErrorMessage(context, 20005);
            }
        }
        return SdkUtils.getErrorMessage(context, 20005);
    }

}
