/*
 * Writes cash and cheque sales to the local offline store and later replays stored ones to the
 * gateway. Both process methods gather their ten extras into one ordered array and hand off to
 * store. store builds the same payload the online sale sends, writes one "pending" row, and posts
 * a CashSaleResponseData to the listener on the main thread. The upload methods store nothing:
 * each hands a stored row's payload and capture time to a fresh CashSaleRequest, and the boolean
 * selects bank over cash.
 */
package com.mivanor.wisepad.sdk.manager.transaction2;

import android.content.Context;
import android.os.Handler;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.OfflineTransactionDao;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.transaction.TrxGatewayRequest;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Offline cash and bank sales: process* keep the sale in the offline store (status "pending")
 * and report it; upload* send a stored sale to the gateway as the online sale does.
 */
public class OfflineSaleRequest {

    /**
     * Used for the offline store, the error message lookups, the main looper and each
     * CashSaleRequest built for an upload.
     */
    private final Context context;
    private final MSWisepadControllerResponseListener listener;

    public OfflineSaleRequest(Context context, MSWisepadControllerResponseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Stores a cash sale; the arguments are those of the online cash sale (CashSaleRequest). */
    public void processOfflineCashSale(String referenceId, String sessionToken, String receiptNo, String mobile,
                                       String email, String amount, String notes, String cashBack,
                                       String extra1, String extra2, String extra3, String extra4, String extra5,
                                       String extra6, String extra7, String extra8, String extra9, String extra10,
                                       String latitude, String longitude,
                                       MSWisepadController.NETWORK_SOURCE networkSource) {
        // extra1..extra10 become extras[0..9], which store writes to extraa..extraj in that order;
        // store reads all ten indices, so the array must keep ten slots.
        String[] extras = {extra1, extra2, extra3, extra4, extra5, extra6, extra7, extra8, extra9, extra10};
        // A cash sale has no cheque, so bankCode and chequeNo go to saleFields as "" rather than
        // null.
        store(false, referenceId, sessionToken, amount, receiptNo, mobile, email, notes, cashBack, "", "",
                extras, latitude, longitude);
    }

    /** Stores a bank (cheque) sale; the arguments are those of the online bank sale. */
    public void processOfflineBankSale(String referenceId, String sessionToken, String receiptNo, String mobile,
                                       String email, String amount, String notes, String bankCode,
                                       String chequeNo, String cashBack,
                                       String extra1, String extra2, String extra3, String extra4, String extra5,
                                       String extra6, String extra7, String extra8, String extra9, String extra10,
                                       String latitude, String longitude,
                                       MSWisepadController.NETWORK_SOURCE networkSource) {
        String[] extras = {extra1, extra2, extra3, extra4, extra5, extra6, extra7, extra8, extra9, extra10};
        // true makes store write trx_type "bank"; the upload of that row must then use
        // uploadOfflineBankSale.
        store(true, referenceId, sessionToken, amount, receiptNo, mobile, email, notes, cashBack, bankCode,
                chequeNo, extras, latitude, longitude);
    }

    /**
     * Uploads a stored cash sale: saleData and takenAt are the row's pt_data and pn_data
     * (OfflineTransactionUploadService passes them with its login).
     */
    public void uploadOfflineCashSale(String referenceId, String sessionToken, String saleData, String takenAt,
                                      MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        // false is the cash case of sendStoredSale, matching the "cash" trx_type that store writes
        // for processOfflineCashSale.
        new CashSaleRequest(context, listener).sendStoredSale(false, referenceId, sessionToken, saleData,
                takenAt, networkSource);
    }

    /** Uploads a stored bank sale, as uploadOfflineCashSale. */
    public void uploadOfflineBankSale(String referenceId, String sessionToken, String saleData, String takenAt,
                                      MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        new CashSaleRequest(context, listener).sendStoredSale(true, referenceId, sessionToken, saleData,
                takenAt, networkSource);
    }

    /**
     * Writes the sale to offlinetrxdetails: trx_type "cash" or "bank", pt_data the sale's payload
     * elements (as the online sale sends them), pn_data and trx_date the time it was taken,
     * extraa..extraj the extras.
     */
    private void store(boolean bankSale, String referenceId, String sessionToken, String amount, String receiptNo,
                       String mobile, String email, String notes, String cashBack, String bankCode,
                       String chequeNo, String[] extras, String latitude, String longitude) {
        // The session is checked before anything is built or written, using this object's context
        // and listener.
        TrxGatewayRequest.checkSession(context, listener, referenceId, sessionToken);
        // The currency is read from the shared session state when the sale is stored, and both the
        // payload and the receipt below use it.
        String currency = SessionState.currencyCode;
        // Locale.US keeps the digits ASCII whatever the device locale. The one takenAt string
        // fills pn_data and trx_date and is returned, so an upload can pass pn_data back
        // unchanged.
        String takenAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String saleData = CashSaleRequest.saleFields(amount, receiptNo, mobile, email, notes, cashBack, bankCode,
                chequeNo, extras, latitude, longitude, currency);

        // A null amount or extra is stored as "" through text. A false return from addTransaction
        // selects the failure reply below.
        boolean stored = new OfflineTransactionDao(context).addTransaction(referenceId, sessionToken,
                "pending", "", bankSale ? "bank" : "cash", text(amount), "", takenAt, "", "",
                saleData, takenAt, "",
                text(extras[0]), text(extras[1]), text(extras[2]), text(extras[3]), text(extras[4]),
                text(extras[5]), text(extras[6]), text(extras[7]), text(extras[8]), text(extras[9]));

        // final so the Runnable posted below can capture it.
        final CashSaleResponseData data = new CashSaleResponseData();
        if (stored) {
            data.setResponseStatus(true);
            data.setResponseSuccessMessage("transaction stored offline, it is uploaded at the next sync.");
            data.setDate(takenAt);
            // There is no tip here, so base and total are both the entered amount, and the cash
            // line shows the cash-back.
            ReceiptData receipt = data.getReceiptData();
            receipt.dateTime = takenAt;
            receipt.billNo = text(receiptNo);
            receipt.currency = text(currency);
            receipt.baseAmount = text(amount);
            receipt.totalAmount = text(amount);
            receipt.cashAmount = text(cashBack);
            receipt.Mobile = text(mobile);
        } else {
            data.setResponseStatus(false);
            // Message 20032 gives the failure reason, 20001 the error code text, and 101 the error
            // number.
            data.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20032));
            data.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
            data.setErrorNo(101);
        }
        // The listener runs later on the main thread, after store has returned, whichever thread
        // called process*.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReponseData(data);
            }
        });
    }

    /**
     * Maps null to "" but keeps whitespace, unlike ReceiptLayout.text, which also trims.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
