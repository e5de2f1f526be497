/*
 * Fetches the bank EMI plans that apply to an amount and stores one row per bank and tenure in
 * EmiTenureDao. requestBankListWithTenure empties the table, puts the amount in the query of
 * "emibanklistwithtenure" and starts the request. handleResponse runs parseBankListWithTenure,
 * which empties the table again and inserts the parsed rows. It then posts a BrandEmiDataStore to
 * the listener on the main looper. The rows go to the database rather than to bankList, so callers
 * read the plans from EmiTenureDao.
 */
package com.mivanor.wisepad.sdk.manager.request2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivanor.sdk.network.NetworkRequest;
import com.mivanor.wisepad.sdk.data.BrandEMIDataModel;
import com.mivanor.wisepad.sdk.data.BrandEmiDataStore;
import com.mivanor.wisepad.sdk.data.EmiTenureDao;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmiBankTenureListRequest extends NetworkRequest {

    private HashMap<String, String> responseMap = new HashMap<String, String>();
    private Context context = null;
    private MSWisepadControllerResponseListener responseListener = null;
    private ArrayList<BrandEMIDataModel> bankList = new ArrayList<>();
    /**
     * Created in the constructor, so the null checks below always find it set.
     */
    EmiTenureDao emiDatabase;

    public EmiBankTenureListRequest(Context context, MSWisepadControllerResponseListener responseListener) {
        super(context);
        this.context = context;
        this.responseListener = responseListener;
        emiDatabase = new EmiTenureDao(context);
    }

    public void requestBankListWithTenure(String amt) {

        try {
            if (null != emiDatabase) {
                // Clearing before the request means rows from an earlier amount are gone even if
                // this request fails.
                emiDatabase.deleteAll();
            }
            String brandEmiAmount = amt;
            // The amount goes through SdkUtils.removeChar with ',' and is then appended to the URL
            // as it stands.
            String finalAmt = SdkUtils.removeChar(brandEmiAmount, ',');

            url = PreferenceStore.getBankEmiUrl() + "emibanklistwithtenure?emi_amount=" + finalAmt;

            useDefaultProtocol = true;
            // no request body; the amount travels in the query string
            sendJsonBody = false;

            serviceType = ServiceType.MIVANOR;

            this.start();
        } catch (Exception e) {
            // Runs only if clearing the table, building the URL or starting the request throws. It
            // posts the fixed 20004/20001/104 failure to the main thread.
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
        // Network errors bypass parsing, and their text becomes the lowercased failure reason.
        if (exceptionString.length() == 0) {
            try {
                responseMap.clear();
                errorString = parseBankListWithTenure(httpResponse);
            } catch (Exception e) {
                // Catches non-JSON errors from the parser. One example is a NumberFormatException
                // from a tenure string such as "6.0".
                errorString = SdkUtils.getErrorMessage(context, 20005);
            }
        }

        Handler mainHandler = new Handler(context.getMainLooper());
        final BrandEmiDataStore response = new BrandEmiDataStore();
        if (errorString.length() > 0) {
            response.setResponseStatus(false);
            response.setResponseFailureReason(errorString.toLowerCase());
        } else {
            response.setResponseStatus(true);
            // bankList is not filled in this class, so the success store carries its contents as
            // constructed.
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
     * The return convention is the same as parseBankList: empty for success, and error 20005 for
     * a non-true status without responseMessage or for no status at all.
     */
    public String parseBankListWithTenure(String httpResponse) throws Exception {
        if (httpResponse != null) {

            try {
                JSONObject jsonObject = new JSONObject(httpResponse);

                if (jsonObject.has("status")) {
                    String statusString = jsonObject.getString("status");
                    if (statusString.equalsIgnoreCase("true")) {
                        // This line runs before the table is cleared, so a missing data array
                        // leaves the earlier rows in place and returns 20005.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        if (null != emiDatabase) {
                            // Clearing again right before inserting keeps rows from two replies
                            // from mixing in the table.
                            emiDatabase.deleteAll();
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjectBank = jsonArray.getJSONObject(i);

                            String bank_EMI_Code = jsonObjectBank.getString("bank_EMI_Code");
                            String bankName = jsonObjectBank.getString("bank_Name");
                            String tenure = jsonObjectBank.getString("tenure");
                            // Interest rate, payable amount and EMI amount are optional. Absent or
                            // null values become "0", and present numbers are formatted as Java
                            // doubles, so 12 becomes "12.0".
                            String emi_Rate = (jsonObjectBank.has("emI_Rate") && !jsonObjectBank.isNull("emI_Rate")) ? "" + jsonObjectBank.getDouble("emI_Rate") : "0";
                            String payable_amt = (jsonObjectBank.has("payable_amt") && !jsonObjectBank.isNull("payable_amt")) ? "" + jsonObjectBank.getDouble("payable_amt") : "0";
                            String emi_Amt = (jsonObjectBank.has("emI_Amt") && !jsonObjectBank.isNull("emI_Amt")) ? "" + jsonObjectBank.getDouble("emI_Amt") : "0";
                            // These cashback, file-name and min/max fields are required. If one is
                            // missing, a JSONException stops the loop with 20005, and rows already
                            // inserted stay in the table.
                            String cash_Back_Rate = "" + jsonObjectBank.getDouble("cash_Back_Rate");
                            String cash_Back_Amt = "" + jsonObjectBank.getDouble("cash_Back_Amt");
                            String item_File_Name = jsonObjectBank.getString("item_File_Name");
                            String minAmount = "" + jsonObjectBank.getDouble("minAmount");
                            String maxAmount = "" + jsonObjectBank.getDouble("maxAmount");
                            // Terms are optional and default to an empty string.
                            String terms_conditions = (jsonObjectBank.has("terms_conditions") && !jsonObjectBank.isNull("terms_conditions")) ? "" + jsonObjectBank.getString("terms_conditions") : "";

                            // tenure must be an integer string such as "6". Other text throws
                            // NumberFormatException, which is not caught in this method.
                            int tenure_ = Integer.parseInt(tenure);
                            if (null != emiDatabase) {
                                emiDatabase.addEmi(tenure_, bankName, bank_EMI_Code, emi_Rate, payable_amt, emi_Amt, cash_Back_Rate, cash_Back_Amt, item_File_Name, minAmount, maxAmount, terms_conditions);
                            }

                        }
                        // An empty data array counts as success and leaves the table empty.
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
