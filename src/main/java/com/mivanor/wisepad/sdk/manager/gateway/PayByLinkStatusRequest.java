/*
 * Asks the payment gateway for the status of one pay-by-link transaction through a JSON POST and
 * reports the result to a listener on the main thread. requestPayByLinkStatus validates its
 * inputs, stores them in SessionState, builds the JSON body and URL, then starts the inherited
 * request. handleResponse parses the reply with parseStatusJson. Parsed transaction details are
 * kept in the public fields of this instance and copied into a PayByLinkResponseData only when no
 * error text results.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class PayByLinkStatusRequest extends NetworkRequest {
    /**
     * Holds an Error flag written during parsing; it is cleared at the start of each
     * handleResponse.
     */
    private HashMap<String, String> statusFields = new HashMap();
    private Context context = null;
    private MSWisepadControllerResponseListener listener = null;
    /**
     * These fields are filled by parseStatusJson from matching keys and copied out on success. A
     * key missing from the reply leaves the earlier value, which starts empty.
     */
    public String amount = "";
    public String userId = "";
    public String trxId = "";
    public String trxStatus = "";
    public String custName = "";
    public String mobileNo = "";
    public String trxDate = "";
    public String emailId = "";

    public PayByLinkStatusRequest(Context c, MSWisepadControllerResponseListener _listener) {
        super(c);
        this.context = c;
        this.listener = _listener;
    }

    public void requestPayByLinkStatus(String seesionToken, String ref_id, String txnId, MSWisepadController.NETWORK_SOURCE networkSource) {
        try {
            // A null argument, these two checks and any JSON error all end in the catch, which
            // reports one generic failure with error number 104.
            if(ref_id.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20007), 106, SdkUtils.getErrorMessage(this.context, 20001));
            } else if(seesionToken.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20014), 107, SdkUtils.getErrorMessage(this.context, 20001));
            } else {
                SdkUtils.storeDeviceId(this.context, networkSource);
                SessionState.transactionType = ref_id;
                SessionState.systemTraceNumber = seesionToken;
                this.jsonRequest = true;
                this.postMethod = true;
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("refid", seesionToken);
                jsonObj.put("sessiontoken", ref_id);
                jsonObj.put("versionNo", PreferenceStore.getVersion());
                jsonObj.put("imeiNo", SessionState.amount);
                jsonObj.put("txnID", txnId);
                this.requestData = jsonObj.toString();
                // No separator is added, so the stored gateway URL must already end with one for
                // the path to be formed as intended.
                this.url = PreferenceStore.getPaymentGatewayUrl() + "gettransactionstatus";
                // start() runs only after the URL, body and JSON and POST settings are all set.
                this.start();
            }
        } catch (Exception e) {
            Handler handler = new Handler(Looper.getMainLooper());
            final PayByLinkResponseData data = new PayByLinkResponseData();
            data.setResponseStatus(false);
            data.setResponseFailureReason(SdkUtils.getErrorMessage(this.context, 20004));
            data.setExceptoinStackTrace("");
            data.setErrorCode(SdkUtils.getErrorMessage(this.context, 20001));
            data.setErrorNo(104);
            handler.post(new Runnable() {
                public void run() {
                    PayByLinkStatusRequest.this.listener.onReponseData(data);
                }
            });
        }

    }

    @Override
    public void handleResponse(String result, String status, String errorNo) {
        // A non-empty status skips parsing and is used as the failure reason, while any parse
        // exception becomes error 20005.
        String errorStr = status;
        if(status.length() == 0) {
            try {
                this.statusFields.clear();
                errorStr = this.parseStatusJson(result);
            } catch (Exception e) {
                errorStr = SdkUtils.getErrorMessage(this.context, 20005);
            }
        }

        Handler handler = new Handler(this.context.getMainLooper());
        final PayByLinkResponseData data = new PayByLinkResponseData();
        if(errorStr.length() > 0) {
            data.setResponseStatus(false);
            data.setResponseFailureReason(errorStr);
            int index;
            // errorNo is parsed outside any try, so it must be a decimal integer string whenever
            // there is an error. A value of 0 is reported as 100 and any other value as is: "0"
            // gives 100, "12" gives 12.
            if(Integer.parseInt(errorNo) == 0) {
                index = 100;
            } else {
                index = Integer.parseInt(errorNo);
            }

            data.setErrorNo(index);
        } else {
            // The success response takes all eight detail fields from this instance.
            data.setResponseStatus(true);
            data.setAmount(this.amount);
            data.setUserId(this.userId);
            data.setTrxId(this.trxId);
            data.setTrxStatus(this.trxStatus);
            data.setCustName(this.custName);
            data.setMobileNo(this.mobileNo);
            data.setTrxDate(this.trxDate);
            data.setEmailId(this.emailId);
        }

        handler.post(new Runnable() {
            public void run() {
                PayByLinkStatusRequest.this.listener.onReponseData(data);
            }
        });
    }

    /**
     * Returns an error message when status is not "true": responseMessage, or a generic error
     * without it. A missing status, or a missing transaction array, still returns empty, so these
     * count as success with default field values.
     */
    public String parseStatusJson(String statusXML) throws Exception {
        String errorStr = "";

        try {
            JSONObject jsonObj = new JSONObject(statusXML);
            if(jsonObj.has("status")) {
                // The comparison ignores case, so "TRUE" also counts as success.
                if(jsonObj.getString("status").equalsIgnoreCase("true")) {
                    this.statusFields.put("Error", "false");
                    if(jsonObj.has("getTrasactionStatus")) {
                        JSONArray transactionJSONArray = jsonObj.getJSONArray("getTrasactionStatus");

                        // Each entry overwrites the fields it contains, so with several entries
                        // the last one to carry a key wins.
                        for(int i = 0; i < transactionJSONArray.length(); ++i) {
                            JSONObject childJSONObject = transactionJSONArray.getJSONObject(i);
                            if(childJSONObject.has("amount")) {
                                this.amount = childJSONObject.getString("amount");
                            }

                            if(childJSONObject.has("userid")) {
                                this.userId = childJSONObject.getString("userid");
                            }

                            if(childJSONObject.has("txnID")) {
                                this.trxId = childJSONObject.getString("txnID");
                            }

                            if(childJSONObject.has("transactionStatus")) {
                                this.trxStatus = childJSONObject.getString("transactionStatus");
                            }

                            if(childJSONObject.has("cust_Name")) {
                                this.custName = childJSONObject.getString("cust_Name");
                            }

                            if(childJSONObject.has("mobile_No")) {
                                this.mobileNo = childJSONObject.getString("mobile_No");
                            }

                            if(childJSONObject.has("email_id")) {
                                this.emailId = childJSONObject.getString("email_id");
                            }

                            if(childJSONObject.has("tran_date")) {
                                this.trxDate = childJSONObject.getString("tran_date");
                            }
                        }
                    } else {
                        this.statusFields.put("Error", "true");
                    }
                } else if(jsonObj.has("responseMessage")) {
                    // The server message is returned unchanged; an empty responseMessage yields an
                    // empty error and so counts as success.
                    errorStr = jsonObj.getString("responseMessage");
                } else {
                    this.statusFields.put("Error", "true");
                    errorStr = SdkUtils.getErrorMessage(this.context, 20005);
                }

                return errorStr;
            } else {
                return errorStr;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
