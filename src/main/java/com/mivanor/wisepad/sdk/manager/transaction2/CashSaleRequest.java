package com.mivanor.wisepad.sdk.manager.transaction2;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.transaction.TrxGatewayRequest;

/**
 * Cash sale (act wm240) and bank or cheque sale (act wm241) on the gateway; reports a
 * CashSaleResponseData with the gateway's invoice and voucher numbers, date, MID, TID and receipt.
 */
public class CashSaleRequest extends TrxGatewayRequest {

    static final String CASH_SALE = "wm240";
    static final String BANK_SALE = "wm241";

    /** Tags of extra1..extra10 in the sale payload. */
    private static final String[] EXTRA_TAGS = {"j", "k", "l", "m", "n", "o", "p", "q", "r", "s"};

    // what was sent, for the receipt fields the gateway leaves out
    private String amount = "";
    private String receiptNo = "";
    private String mobile = "";
    private String cashBack = "";
    private String currency = "";

    public CashSaleRequest(Context context, MSWisepadControllerResponseListener listener) {
        super(context, listener, Rules.CASH);
        // the controller marks the session busy before a sale; the answer releases it
        this.releasesBusy = true;
    }

    /** Cash sale with the values of the sale screen (MSCashSaleActivity's order). */
    public void sendCashSale(String referenceId, String sessionToken, String receiptNo, String mobile,
                             String email, String amount, String notes, String cashBack,
                             String extra1, String extra2, String extra3, String extra4, String extra5,
                             String extra6, String extra7, String extra8, String extra9, String extra10,
                             String latitude, String longitude,
                             MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        String[] extras = {extra1, extra2, extra3, extra4, extra5, extra6, extra7, extra8, extra9, extra10};
        // A cash sale sends empty bank code and cheque number. The currency is taken from
        // SessionState.currencyCode at call time.
        send(CASH_SALE, referenceId, sessionToken, amount, receiptNo, mobile, email, notes, cashBack,
                "", "", extras, latitude, longitude, SessionState.currencyCode, networkSource);
    }

    /**
     * Bank (cheque) sale: as the cash sale plus bank code and cheque number. MSCashSaleActivity
     * passes the cheque's date in the bank code slot.
     */
    public void sendCashSale(String referenceId, String sessionToken, String receiptNo, String mobile,
                             String email, String amount, String notes, String bankCode, String chequeNo,
                             String cashBack,
                             String extra1, String extra2, String extra3, String extra4, String extra5,
                             String extra6, String extra7, String extra8, String extra9, String extra10,
                             String latitude, String longitude,
                             MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        String[] extras = {extra1, extra2, extra3, extra4, extra5, extra6, extra7, extra8, extra9, extra10};
        send(BANK_SALE, referenceId, sessionToken, amount, receiptNo, mobile, email, notes, cashBack,
                bankCode, chequeNo, extras, latitude, longitude, SessionState.currencyCode, networkSource);
    }

    /** Cash sale of an amount in the given currency, without customer details. */
    public void sendCashSale(String referenceId, String sessionToken, String amount, String currencyCode,
                             MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        // Every optional element is sent empty. The ten-slot extras array holds nulls, which
        // saleFields passes to tag as they are.
        send(CASH_SALE, referenceId, sessionToken, amount, "", "", "", "", "", "", "", new String[10],
                "", "", currencyCode, networkSource);
    }

    /**
     * Sends a sale stored by OfflineSaleRequest: its saved payload elements plus &lt;w&gt;, the
     * time the sale was taken.
     */
    void sendStoredSale(boolean bankSale, String referenceId, String sessionToken, String saleFields,
                        String takenAt, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        checkSession(referenceId, sessionToken);
        // A null saleFields sends only w. The time is appended after the stored elements.
        String fields = (saleFields == null ? "" : saleFields) + tag("w", takenAt);
        sendAct(bankSale ? BANK_SALE : CASH_SALE, referenceId, sessionToken, fields, networkSource);
    }

    private void send(String act, String referenceId, String sessionToken, String amount, String receiptNo,
                      String mobile, String email, String notes, String cashBack, String bankCode,
                      String chequeNo, String[] extras, String latitude, String longitude, String currency,
                      MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        // The session is checked before anything is remembered, so a rejected session keeps the
        // previous values.
        checkSession(referenceId, sessionToken);
        this.amount = amount;
        this.receiptNo = receiptNo;
        this.mobile = mobile;
        this.cashBack = cashBack;
        this.currency = currency;
        sendAct(act, referenceId, sessionToken, saleFields(amount, receiptNo, mobile, email, notes, cashBack,
                bankCode, chequeNo, extras, latitude, longitude, currency), networkSource);
    }

    /**
     * The sale's payload elements after the device id: b amount, c receipt number, d mobile,
     * e email, f notes, g cash back, h bank code, i cheque number, j..s extra1..extra10,
     * t latitude, u longitude, v currency.
     */
    static String saleFields(String amount, String receiptNo, String mobile, String email, String notes,
                             String cashBack, String bankCode, String chequeNo, String[] extras,
                             String latitude, String longitude, String currency) {
        // The order is fixed: b..i, then j..s, then t, u, v.
        StringBuilder xml = new StringBuilder();
        xml.append(tag("b", amount));
        xml.append(tag("c", receiptNo));
        xml.append(tag("d", mobile));
        xml.append(tag("e", email));
        xml.append(tag("f", notes));
        xml.append(tag("g", cashBack));
        xml.append(tag("h", bankCode));
        xml.append(tag("i", chequeNo));
        // There are always exactly ten extra elements. A null or short array is padded with "",
        // and entries past the tenth are dropped. Example: three extras fill j, k and l, and m..s
        // are sent empty.
        for (int i = 0; i < EXTRA_TAGS.length; i++) {
            xml.append(tag(EXTRA_TAGS[i], extras != null && i < extras.length ? extras[i] : ""));
        }
        xml.append(tag("t", latitude));
        xml.append(tag("u", longitude));
        xml.append(tag("v", currency));
        return xml.toString();
    }

    @Override
    protected int failureMessageCode() {
        return 20032;
    }

    /**
     * Reply &lt;zz&gt;: a invoice number, b voucher number, c date, d MID, e TID, f message, and
     * the receipt &lt;l&gt; with the card sale's receipt tag names.
     */
    @Override
    protected MSDataStore createResult(boolean success) {
        CashSaleResponseData data = new CashSaleResponseData();
        // A failed reply carries no receipt.
        if (success) {
            data.setInvoiceNo(value("a"));
            data.setVoucherNo(value("b"));
            data.setDate(value("c"));
            data.setMID(value("d"));
            data.setTID(value("e"));
            data.setResponseSuccessMessage(value("f"));

            // Each receipt tag falls back to a value when the reply lacks it. DATETIME, MID, TID
            // and INVOICENO fall back to the reply's a..e, so the setters above must run first.
            // The rest fall back to what was sent, or to "".
            ReceiptData receipt = new ReceiptData();
            receipt.merchantName = receiptValue("MERCHANTNAME", "");
            receipt.merchantAdd = receiptValue("MERCHANTADDRESS", "");
            receipt.bankName = receiptValue("BANKNAME", "");
            receipt.dateTime = receiptValue("DATETIME", data.getDate());
            receipt.mId = receiptValue("MID", data.getMID());
            receipt.tId = receiptValue("TID", data.getTID());
            receipt.batchNo = receiptValue("BATCHNO", "");
            receipt.invoiceNo = receiptValue("INVOICENO", data.getInvoiceNo());
            receipt.refNo = receiptValue("REFNO", "");
            receipt.billNo = receiptValue("BILLNO", receiptNo);
            receipt.saleType = receiptValue("SALETYPE", "");
            receipt.trxType = receiptValue("TXTYPE", "");
            receipt.currency = receiptValue("CURRENCY", currency);
            receipt.baseAmount = receiptValue("BASEAMOUNT", amount);
            receipt.cashAmount = receiptValue("CASHAMOUNT", cashBack);
            // The total falls back to the base amount alone. Example: amount 100 with cash back 10
            // gives a fallback total of 100.
            receipt.totalAmount = receiptValue("TOTALAMOUNT", amount);
            receipt.Mobile = receiptValue("MOBILENO", mobile);
            data.setReceiptData(receipt);
        }
        return data;
    }
}
