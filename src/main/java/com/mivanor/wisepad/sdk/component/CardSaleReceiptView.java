package com.mivanor.wisepad.sdk.component;

import android.content.Context;
import android.util.AttributeSet;

import com.mivanor.wisepad.sdk.data.CardSaleResponseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Card sale receipt with a signature pad (MSCardSaleSignatureActivity): shows the approved sale
 * and gives the customer's signature to the receipt request and the printers.
 */
public class CardSaleReceiptView extends SignatureReceiptView {

    public CardSaleReceiptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardSaleReceiptView(Context context) {
        this(context, null);
    }

    /** Shows the sale's summary: card, amount in the given currency, date and references. */
    public void setCardSaleResponseData(CardSaleResponseData data, String currency) {
        List<String> summary = new ArrayList<String>();
        // With null data the summary is empty, but the signature pad is still shown.
        if (data != null) {
            // Only the last four digits are shown. A missing value leaves the masked groups
            // followed by nothing.
            summary.add("card no: xxxx xxxx xxxx " + text(data.getLast4Digits()));
            String cardType = text(data.getCardType());
            // The card type line is left out when the type is blank.
            if (cardType.length() > 0) {
                summary.add("card type: " + cardType.toLowerCase());
            }
            // This line is always present, even when the amount is blank, unlike the cash receipt.
            summary.add("amt: " + amountText(currency, data.getTrxAmount()));
            summary.add("date/time: " + text(data.getDate()));
            summary.add("auth code: " + text(data.getAuthCode()) + "  rrn: " + text(data.getRRNO()));
            summary.add("mid: " + text(data.getMID()) + "  tid: " + text(data.getTID()));
        }
        setSummaryLines(summary);
    }

    /** The signature sent with the card sale receipt: a Base64 PNG, "" when not signed. */
    public String getCardSaleSignatureData() {
        // The PNG has the pad's laid-out size, or fits the strokes when the view is not laid out.
        return signatureData();
    }
}
