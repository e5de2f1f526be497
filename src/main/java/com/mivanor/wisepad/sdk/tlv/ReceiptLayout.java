package com.mivanor.wisepad.sdk.tlv;

import android.graphics.Bitmap;

import com.mivanor.wisepad.sdk.data.ReceiptData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The lines of a sale receipt worked out from ReceiptData, shared by the receipt builders, which
 * only turn them into printer bytes, a picture or a Printer2 job.
 */
final class ReceiptLayout {

    static final int LEFT = 0;
    static final int CENTER = 1;
    static final int RIGHT = 2;

    /** Widest and tallest the signature is printed, in printer dots (paper is 384 dots wide). */
    static final int SIGNATURE_WIDTH = 384;
    static final int SIGNATURE_HEIGHT = 160;

    /** One receipt line: text (with an optional value set against the right edge), a rule, or the signature. */
    static final class Line {
        static final int TEXT = 0;
        static final int SEPARATOR = 1;
        static final int SIGNATURE = 2;

        final int kind;
        final String text;
        /** Value printed against the right edge on the same line as text; null for none. */
        final String value;
        /**
         * This is LEFT, CENTER or RIGHT. The builders ignore it on lines that have a value.
         */
        final int align;
        final boolean bold;
        /** Printed in the large size (sale title, total). */
        final boolean large;

        Line(int kind, String text, String value, int align, boolean bold, boolean large) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.align = align;
            this.bold = bold;
            this.large = large;
        }
    }

    private final List<Line> lines = new ArrayList<Line>();

    private ReceiptLayout() {
    }

    /**
     * The receipt's lines.
     *
     * @param emi        add the EMI details (tenure, rates, instalment, product)
     * @param cash       a cash or cheque sale: no card, authorisation or PIN lines
     * @param signature  the signature picture goes on the receipt (asked for and signed)
     * @param emvDetails add TVR, TSI and the certificate under the application of a chip card
     */
    static List<Line> lines(ReceiptData data, boolean emi, boolean cash, boolean signature, boolean emvDetails) {
        ReceiptLayout r = new ReceiptLayout();
        // A null ReceiptData gives only the fixed lines (rules, title, TOTAL, sign line), because
        // every field is then empty.
        r.build(data == null ? new ReceiptData() : data, emi, cash, signature, emvDetails);
        return r.lines;
    }

    /** A chip (EMV) card: the gateway returns the card application only for those. */
    static boolean isChipCard(ReceiptData data) {
        // The appId is trimmed, so an appId of only spaces counts as no chip card.
        return text(data.appId).length() > 0;
    }

    /** The signature scaled to fit the paper (SIGNATURE_WIDTH x SIGNATURE_HEIGHT, keeping its shape). */
    static Bitmap signatureForPaper(Bitmap signature) {
        return BitmapScaler.scaleBitmap(signature, SIGNATURE_WIDTH, SIGNATURE_HEIGHT, BitmapScaler.ScaleMode.FIT);
    }

    private void build(ReceiptData d, boolean emi, boolean cash, boolean signature, boolean emvDetails) {
        // The currency is trimmed, or "" when absent. Every amount line uses it.
        String currency = text(d.currency);

        center(d.bankName, true);
        center(d.merchantName, true);
        center(d.merchantAdd, false);
        separator();

        pair("DATE/TIME", d.dateTime);
        pair("MID", d.mId);
        pair("TID", d.tId);
        pair("BATCH NO", d.batchNo);
        pair("INVOICE NO", d.invoiceNo);
        // Cash and cheque receipts leave out STAN.
        if (!cash) {
            pair("STAN", d.stan);
        }
        pair("REF NO", d.refNo);
        pair("BILL NO", d.billNo);
        separator();

        if (cash) {
            String kind = text(d.trxType);
            // Example: trxType "cheque" prints "CHEQUE SALE", and an empty type prints "CASH
            // SALE".
            title((kind.length() > 0 ? kind.toUpperCase(Locale.US) : "CASH") + " SALE");
        } else {
            title(emi ? "EMI SALE" : "SALE");
            pair("CARD NO", d.cardNo);
            pair("CARD TYPE", d.cardType);
            pair("EXP DATE", d.expDate);
            left(d.cardHolderName);
        }

        // The three lines are considered only when a tip or cash amount is set. Each is still left
        // out when its own value is empty.
        boolean split = text(d.tipAmount).length() > 0 || text(d.cashAmount).length() > 0;
        if (split) {
            pair("BASE AMT", amount(currency, d.baseAmount));
            // "true" in any case relabels the tip line as the convenience fee.
            pair("true".equalsIgnoreCase(text(d.isConvenceFeeEnable)) ? "CONV. FEE" : "TIP", amount(currency, d.tipAmount));
            pair("CASH", amount(currency, d.cashAmount));
        }
        // TOTAL is always added, even with an empty amount. Its value is then "" rather than null,
        // so the builders still treat it as a label-value line.
        lines.add(new Line(Line.TEXT, "TOTAL", amount(currency, d.totalAmount), LEFT, true, true));

        if (!cash) {
            pair("AUTH CODE", d.authCode);
            pair("RRN", d.rrNo);
            if (isChipCard(d)) {
                pair("APP NAME", d.appName);
                pair("AID", d.appId);
                if (emvDetails) {
                    pair("TVR", d.tvr);
                    pair("TSI", d.tsi);
                    pair("TC", d.certif);
                }
            }
        }

        if (emi) {
            separator();
            center("EMI DETAILS", true);
            pair("ISSUER", d.cardIssuer);
            if (text(d.noOfEmi).length() > 0) {
                pair("TENURE", text(d.noOfEmi) + " MONTHS");
            }
            // interestRate wins over emiRate. When both are empty, the line is left out.
            String rate = text(d.interestRate).length() > 0 ? d.interestRate : d.emiRate;
            if (text(rate).length() > 0) {
                pair("INTEREST RATE", text(rate) + "%");
            }
            pair("LOAN AMT", amount(currency, d.loanAmount));
            pair("EMI/MONTH", amount(currency, d.emiPerMonthAmount));
            pair("TOTAL PAYABLE", amount(currency, d.total_Pay_Amount));
            pair("DISCOUNT", amount(currency, d.discount));
            if (text(d.instDiscPer).length() > 0) {
                pair("INSTANT DISC", text(d.instDiscPer) + "%");
            }
            pair("OFFER", d.OfferTitle);
            pair("BRAND", d.MfrName);
            pair("PRODUCT", d.ProdDesc);
            pair("SERIAL NO", d.ProdSerial);
            left(d.TermsConditionse);
        }
        separator();

        // The PIN check comes first and applies only to card sales. A PIN-verified sale gets no
        // signature even when one was passed.
        boolean pinVerified = !cash && "true".equalsIgnoreCase(text(d.isPinVarifed));
        if (pinVerified) {
            center("PIN VERIFIED OK", true);
            center("SIGNATURE NOT REQUIRED", false);
        } else if (signature) {
            lines.add(new Line(Line.SIGNATURE, null, null, CENTER, false, false));
            // For a cash sale the name is "", which center drops, so no name line follows.
            center(cash ? "" : d.cardHolderName, false);
        } else if (!cash && "CLess".equalsIgnoreCase(text(d.trxType))) {
            center("SIGNATURE NOT REQUIRED", false);
        } else {
            // The blank line is added directly because left() would drop text that trims to empty.
            // It leaves room above the sign line.
            lines.add(new Line(Line.TEXT, " ", null, LEFT, false, false));
            left("SIGN: ____________________");
            center(cash ? "" : d.cardHolderName, false);
        }

        if (!cash) {
            center("I AGREE TO PAY AS PER CARD ISSUER AGREEMENT", false);
        }
        if (text(d.appVersion).length() > 0) {
            center("VER " + text(d.appVersion), false);
        }
    }

    private void title(String title) {
        lines.add(new Line(Line.TEXT, title, null, CENTER, true, true));
    }

    /** "label    value" on one line; left out when the value is empty. */
    private void pair(String label, String value) {
        if (text(value).length() > 0) {
            lines.add(new Line(Line.TEXT, label, text(value), LEFT, false, false));
        }
    }

    private void center(String value, boolean bold) {
        if (text(value).length() > 0) {
            lines.add(new Line(Line.TEXT, text(value), null, CENTER, bold, false));
        }
    }

    private void left(String value) {
        if (text(value).length() > 0) {
            lines.add(new Line(Line.TEXT, text(value), null, LEFT, false, false));
        }
    }

    private void separator() {
        lines.add(new Line(Line.SEPARATOR, null, null, LEFT, false, false));
    }

    /**
     * This trims as well as turning null into "", so a value of only spaces counts as empty
     * everywhere in this class.
     */
    static String text(String value) {
        return value == null ? "" : value.trim();
    }

    /** "currency amount" with two decimals when the amount is a number; "" when there is no amount. */
    static String amount(String currency, String amount) {
        String shown = text(amount);
        if (shown.length() == 0) {
            return "";
        }
        try {
            // Commas are dropped as thousands separators, so "1,234.5" prints as "1234.50".
            // Anything that is not a number, such as "N/A", prints as given.
            shown = String.format(Locale.US, "%.2f", Double.parseDouble(shown.replace(",", "")));
        } catch (NumberFormatException e) {
            // printed as given
        }
        // trim drops the leading space when there is no currency: "" and "5" give "5.00".
        return (text(currency) + " " + shown).trim();
    }
}
