package com.mivanor.wisepad.sdk.component;

import android.content.Context;
import android.util.AttributeSet;

import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.ReceiptData;

import java.util.ArrayList;
import java.util.List;

/**
 * Cash or bank sale receipt with a signature pad (MSCashSaleSignatureView): shows the sale and
 * gives the customer's signature to the receipt request and the printers.
 */
public class CashSaleReceiptView extends SignatureReceiptView {

    public CashSaleReceiptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CashSaleReceiptView(Context context) {
        this(context, null);
    }

    /** Shows the sale's summary: invoice and voucher, date, MID/TID and the amount in the given currency. */
    public void setCashSaleResponseData(CashSaleResponseData data, String currency) {
        List<String> summary = new ArrayList<String>();
        // With null data the summary is empty, but the signature pad is still shown.
        if (data != null) {
            summary.add("invoice no: " + text(data.getInvoiceNo()) + "  voucher no: " + text(data.getVoucherNo()));
            summary.add("date/time: " + text(data.getDate()));
            summary.add("mid: " + text(data.getMID()) + "  tid: " + text(data.getTID()));
            ReceiptData receipt = data.getReceiptData();
            // The amount line appears only when receipt data has a non-blank total; the card
            // receipt always shows it.
            if (receipt != null && text(receipt.totalAmount).length() > 0) {
                summary.add("amt: " + amountText(currency, receipt.totalAmount));
            }
        }
        setSummaryLines(summary);
    }

    /** The signature sent with the cash sale receipt: a Base64 PNG, "" when not signed. */
    public String getCashSaleSignatureData() {
        // The PNG has the pad's laid-out size, or fits the strokes when the view is not laid out.
        return signatureData();
    }
}
