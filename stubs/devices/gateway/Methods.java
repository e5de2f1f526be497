package devices.gateway;

import java.util.Date;

/**
 * Base of the stand-in's groups of gateway methods: access to the ledger and merchant profile,
 * and the parts of reply documents several methods share.
 */
abstract class Methods {

    /** Date of a sale reply (the pattern the sale screens parse). */
    static final String SALE_DATE = "dd/MM/yy, hh:mm a";
    /** Date of a last-transaction record (the pattern CardSaleController parses). */
    static final String RECORD_DATE = "dd MMM yy hh:mm a";
    /** Date and time printed on receipts. */
    static final String RECEIPT_DATE = "dd/MM/yyyy HH:mm:ss";
    /** A day in history rows. */
    static final String DAY = "dd/MM/yyyy";

    final GatewayStandIn gateway;
    final Ledger ledger;
    final Merchant merchant;

    Methods(GatewayStandIn gateway) {
        this.gateway = gateway;
        this.ledger = gateway.ledger();
        this.merchant = gateway.merchant();
    }

    /** Registers the group's methods with the stand-in. */
    abstract void register();

    /**
     * The merchant user a call is from: the user name of the known user its header names (by user
     * name, reference id or session token), else the header's first value as sent.
     */
    String who(Call call) {
        Ledger.User user = ledger.userBy(call.user);
        if (user == null) {
            user = ledger.userBy(call.token);
        }
        return user != null ? user.userName : call.user;
    }

    /** A reply &lt;zz&gt; opened with a = True and c = message. */
    static Wire.Doc ok(String message) {
        return new Wire.Doc().open("zz").leaf("a", "True").leaf("c", message);
    }

    static String now(String pattern) {
        return Ledger.format(new Date(), pattern);
    }

    static String at(Date date, String pattern) {
        return Ledger.format(date, pattern);
    }

    /** The part before the first '|' (the SDK appends suffixes that way). */
    static String head(String value) {
        if (value == null) {
            return "";
        }
        int bar = value.indexOf('|');
        return bar < 0 ? value : value.substring(0, bar);
    }

    static String digitsOf(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    /** Last four digits of a card number or card digits (all of them when there are fewer). */
    static String last4(String card) {
        String digits = digitsOf(head(card));
        return digits.length() <= 4 ? digits : digits.substring(digits.length() - 4);
    }

    /** Up to the first six digits of a card number. */
    static String first6(String card) {
        String digits = digitsOf(card);
        return digits.length() <= 6 ? digits : digits.substring(0, 6);
    }

    /** The card number as printed: first digits, X for the hidden ones, last four. */
    static String masked(Ledger.Trx trx) {
        return trx.cardFirstDigits + "XXXXXX" + trx.cardLast4;
    }

    /** Card scheme by the number's leading digits. */
    static String scheme(String cardNumber) {
        String d = digitsOf(cardNumber);
        if (d.length() == 0) {
            return "";
        }
        int two = d.length() >= 2 ? Integer.parseInt(d.substring(0, 2)) : -1;
        int four = d.length() >= 4 ? Integer.parseInt(d.substring(0, 4)) : -1;
        if (d.startsWith("4")) {
            return "VISA";
        }
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MASTERCARD";
        }
        if (two == 34 || two == 37) {
            return "AMEX";
        }
        if (two == 60 || two == 65 || two == 81 || two == 82 || d.startsWith("508")) {
            return "RUPAY";
        }
        if (two == 36 || two == 38 || two == 30) {
            return "DINERS";
        }
        if (two == 35) {
            return "JCB";
        }
        if (two == 50 || (two >= 56 && two <= 69)) {
            return "MAESTRO";
        }
        return "OTHER";
    }

    /** Credit or debit by scheme (RuPay and Maestro cards are debit cards). */
    static String fundingType(String scheme) {
        return "RUPAY".equals(scheme) || "MAESTRO".equals(scheme) ? "DEBIT" : "CREDIT";
    }

    /** The receipt element of a card or cash transaction, with the card sale's tag names. */
    void receipt(Wire.Doc doc, String tag, Ledger.Trx trx, String saleType, String appVersion) {
        doc.open(tag);
        doc.leaf("BANKNAME", merchant.bankName);
        doc.leaf("MERCHANTNAME", merchant.name);
        doc.leaf("MERCHANTADDRESS", merchant.address + ", " + merchant.city);
        doc.leaf("DATETIME", at(trx.date, RECEIPT_DATE));
        doc.leaf("MID", trx.mid);
        doc.leaf("TID", trx.tid);
        doc.leaf("BATCHNO", trx.batchNo);
        doc.leaf("INVOICENO", trx.invoiceNo);
        doc.leaf("REFNO", trx.merchantRef);
        doc.leaf("SALETYPE", saleType);
        doc.leaf("TXTYPE", trx.kind);
        if (trx.cardLast4.length() > 0) {
            doc.leaf("CARDNO", masked(trx));
            doc.leaf("CARDTYPE", trx.cardType);
            doc.leaf("EXPDT", trx.expiry);
            doc.leaf("CARDHOLDERNAME", trx.cardHolder);
        }
        doc.leaf("CURRENCY", trx.currency);
        doc.leaf("BASEAMOUNT", trx.baseAmount.length() > 0 ? trx.baseAmount : trx.amount);
        if (trx.tipAmount.length() > 0) {
            doc.leaf("TIPAMOUNT", trx.tipAmount);
        }
        if (trx.cashAmount.length() > 0) {
            doc.leaf("CASHAMOUNT", trx.cashAmount);
        }
        doc.leaf("TOTALAMOUNT", trx.amount);
        doc.leaf("AUTHCODE", trx.authCode);
        doc.leaf("RRNO", trx.rrn);
        doc.leaf("STAN", trx.stan);
        doc.leaf("APPVERSION", appVersion);
        for (String field : new String[]{"APPLICATIONNAME", "APPLICATIONIDENTIFIER", "TVR", "TSI", "CERTIF", "ISPINVERIFIED"}) {
            String value = trx.request.get(field);
            if (value != null && value.length() > 0) {
                doc.leaf(field, value);
            }
        }
        if (trx.chequeNo.length() > 0) {
            doc.leaf("CHEQUENO", trx.chequeNo);
        }
        if (trx.mobile.length() > 0) {
            doc.leaf("MOBILENO", trx.mobile);
        }
        if (trx.kind.equals(Ledger.CASH) || trx.kind.equals(Ledger.CHEQUE)) {
            doc.leaf("BILLNO", trx.merchantRef);
        }
        doc.close();
    }

    /** Gives a new transaction the merchant's MID, TID and currency. */
    Ledger.Trx stamp(Ledger.Trx trx, String currency) {
        trx.mid = merchant.mid;
        trx.tid = merchant.tid;
        trx.currency = currency == null || currency.length() == 0 ? merchant.currency : currency;
        return trx;
    }
}
