package devices.gateway;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * The stand-in's card methods: the card sale (wm7 sale, wm54 pre-auth, wm8 and wm55 their
 * deferred forms after the card's online step), the zero-amount airline sale (wm193), the last
 * transaction (wm220), the sale lookup by invoice (wm221), the auto reversal (wm222), the receipt
 * upload (wm223), the card type (wm225), the EMI plans of a card (wm226), the invoice status
 * (wm227), the pre-authorised sale's details (wm228), the sale's details for a void (wm230, and
 * wm231 before an OTP void), the void of a sale (wm232) or pre-authorisation (wm233), the void OTP
 * (wm234) and the void with it (wm235), the receipt sent again (wm236, wm237 to given contacts)
 * and the upload of a sale taken offline (wm239, the card sale's form). The card sale is approved
 * and recorded in the ledger.
 */
final class CardMethods extends Methods {

    /** The kinds of card transactions (lookups, last transaction and histories cover them). */
    static final String[] CARD_KINDS = {Ledger.CARD, Ledger.PREAUTH, Ledger.MCARD};

    CardMethods(GatewayStandIn gateway) {
        super(gateway);
    }

    @Override
    void register() {
        gateway.xml("wm7", call -> sale(call, false, false));
        gateway.xml("wm54", call -> sale(call, true, false));
        gateway.xml("wm8", call -> sale(call, false, true));
        gateway.xml("wm55", call -> sale(call, true, true));
        gateway.xml("wm193", this::airlineSale);
        gateway.xml("wm220", this::lastTransaction);
        gateway.xml("wm221", this::saleByInvoice);
        gateway.xml("wm222", this::autoReversal);
        gateway.xml("wm223", this::receiptUpload);
        gateway.xml("wm225", this::cardType);
        gateway.xml("wm226", this::emiPlans);
        gateway.xml("wm227", this::invoiceStatus);
        gateway.xml("wm228", this::preAuthDetails);
        gateway.xml("wm230", this::saleDetails);
        gateway.xml("wm231", this::saleDetails);
        gateway.xml("wm232", call -> voidSale(call, Ledger.CARD));
        gateway.xml("wm233", call -> voidSale(call, Ledger.PREAUTH));
        gateway.xml("wm234", this::voidOtp);
        gateway.xml("wm235", this::voidWithOtp);
        gateway.xml("wm236", this::resendReceipt);
        gateway.xml("wm237", this::resendReceipt);
        gateway.xml("wm239", call -> sale(call, false, false));
    }

    /**
     * Approves and records a card sale. Swiped or contactless sale (deferred false) payload: a
     * device id, b invoice[|suffix], d card holder, e card's last digits[|suffix], f expiry,
     * i total amount, m card's first digits, n base amount, o tip, s cash amount. Deferred (chip)
     * payload: a device id, c card holder, d last digits, e expiry, f total amount, j first digits,
     * k base amount, l tip, m application id, n certificate, o application name, p TVR, q TSI,
     * u cash amount. The prepared form sends only the amount as the payload. An offline sale's
     * upload (wm239) is the swiped form with j the capture time and k the currency.
     */
    private String sale(Call call, boolean preAuth, boolean deferred) {
        boolean upload = call.method.equals("wm239");
        Ledger.Trx trx = stamp(ledger.record(preAuth ? Ledger.PREAUTH : Ledger.CARD, call.method, who(call)),
                upload ? call.f("k") : "");
        trx.request.putAll(call.fields);
        // the full card number (an offline upload's m) is not kept
        trx.request.remove("m");
        trx.request.put("responseCode", call.clear);
        if (call.fields.isEmpty()) {
            trx.amount = call.payload.trim();
        } else if (!deferred) {
            trx.deviceId = call.f("a");
            trx.merchantRef = head(call.f("b"));
            trx.cardHolder = call.f("d");
            trx.cardLast4 = last4(call.f("e"));
            trx.expiry = call.f("f");
            trx.amount = call.f("i");
            trx.cardFirstDigits = first6(call.f("m"));
            trx.baseAmount = call.f("n");
            trx.tipAmount = call.f("o");
            trx.cashAmount = call.f("s");
        } else {
            trx.deviceId = call.f("a");
            trx.cardHolder = call.f("c");
            trx.cardLast4 = last4(call.f("d"));
            trx.expiry = call.f("e");
            trx.amount = call.f("f");
            trx.cardFirstDigits = first6(call.f("j"));
            trx.baseAmount = call.f("k");
            trx.tipAmount = call.f("l");
            trx.cashAmount = call.f("u");
            trx.request.put("APPLICATIONIDENTIFIER", call.f("m"));
            trx.request.put("CERTIF", call.f("n"));
            trx.request.put("APPLICATIONNAME", call.f("o"));
            trx.request.put("TVR", call.f("p"));
            trx.request.put("TSI", call.f("q"));
        }
        trx.cardType = scheme(trx.cardFirstDigits);
        String saleType = preAuth ? "PRE-AUTH" : "SALE";

        Wire.Doc doc = ok("Approved").leaf("b", "00");
        doc.leaf("d", trx.stan);
        doc.leaf("e", trx.rrn);
        doc.leaf("f", trx.authCode);
        doc.leaf("g", at(trx.date, SALE_DATE));
        if (!deferred) {
            doc.leaf("m", trx.mid);
            doc.leaf("n", trx.tid);
            doc.leaf("o", trx.batchNo);
            doc.leaf("p", trx.voucherNo);
            doc.leaf("q", trx.cardType);
            receipt(doc, "l", trx, saleType, call.version);
        } else {
            doc.leaf("i", trx.expiry);
            doc.leaf("j", trx.cardType);
            doc.leaf("q", "true");
            doc.leaf("r", trx.mid);
            doc.leaf("s", trx.tid);
            doc.leaf("t", trx.batchNo);
            doc.leaf("u", trx.voucherNo);
            receipt(doc, "p", trx, saleType, call.version);
        }
        return doc.toString();
    }

    /**
     * Zero-amount (airline) sale. Payload c account number, d fare amount, e reference, f basic
     * fare, g..r airline and travel details. Reply c message, d auth code, e account's last four
     * digits, f RRN, g STAN, h MID, i TID, j voucher.
     */
    private String airlineSale(Call call) {
        Ledger.Trx trx = stamp(ledger.record(Ledger.AIRLINE, call.method, who(call)), "");
        trx.request.putAll(call.fields);
        trx.deviceId = call.f("a");
        trx.amount = call.f("d");
        trx.baseAmount = call.f("f");
        trx.merchantRef = call.f("e");
        trx.cardLast4 = last4(call.f("c"));
        trx.notes = call.f("h");
        return new Wire.Doc().open("zz")
                .leaf("c", "Approved")
                .leaf("d", trx.authCode)
                .leaf("e", trx.cardLast4)
                .leaf("f", trx.rrn)
                .leaf("g", trx.stan)
                .leaf("h", trx.mid)
                .leaf("i", trx.tid)
                .leaf("j", trx.voucherNo)
                .toString();
    }

    /** Payload b terminal id ("" any). The merchant's last card transaction, with its receipt in v. */
    private String lastTransaction(Call call) throws Exception {
        List<Ledger.Trx> list = ledger.of(who(call), CARD_KINDS);
        Ledger.Trx trx = null;
        for (int i = list.size() - 1; i >= 0 && trx == null; i--) {
            if (call.f("b").length() == 0 || call.f("b").equals(list.get(i).tid)) {
                trx = list.get(i);
            }
        }
        if (trx == null) {
            throw new GatewayError("No transaction found");
        }
        Wire.Doc doc = ok("Last transaction")
                .leaf("d", at(trx.date, RECORD_DATE))
                .leaf("e", trx.cardHolder)
                .leaf("f", trx.cardLast4)
                .leaf("g", trx.amount)
                .leaf("h", trx.kind)
                .leaf("i", trx.notes)
                .leaf("j", trx.voucherNo)
                .leaf("k", trx.authCode)
                .leaf("l", trx.rrn)
                .leaf("m", trx.stan)
                .leaf("n", trx.status)
                .leaf("o", ReportMethods.terminalMessage(trx))
                .leaf("p", trx.mid)
                .leaf("q", trx.tid)
                .leaf("r", trx.batchNo)
                .leaf("s", trx.invoiceNo)
                .leaf("t", trx.cardType)
                .leaf("u", trx.request.containsKey("ksn") ? trx.request.get("ksn") : "");
        receipt(doc, "v", trx, trx.kind.equals(Ledger.PREAUTH) ? "PRE-AUTH" : "SALE", call.version);
        return doc.toString();
    }

    /**
     * Payload b key serial, c the sale's invoice (SessionState.invoiceNo): the merchant's card
     * sale with that invoice. "Invalid invoice or Ref. No." when there is none (the SDK then
     * sends the sale again).
     */
    private String saleByInvoice(Call call) throws Exception {
        String invoice = head(call.f("c"));
        Ledger.Trx trx = null;
        for (Ledger.Trx candidate : ledger.of(who(call), CARD_KINDS)) {
            if (invoice.length() > 0 && (invoice.equals(candidate.merchantRef) || invoice.equals(candidate.invoiceNo))) {
                trx = candidate;
            }
        }
        if (trx == null) {
            throw new GatewayError("Invalid invoice or Ref. No.");
        }
        return invoiceRecord(trx);
    }

    /**
     * Payload b date, c amount, d card's last digits, e STAN, f response code, g the card's
     * decline reason, h merchant tag: reverses the approved sale with that STAN.
     */
    private String autoReversal(Call call) throws Exception {
        Ledger.Trx trx = null;
        for (Ledger.Trx candidate : ledger.of(who(call), CARD_KINDS)) {
            if (candidate.stan.equals(call.f("e"))
                    && (call.f("d").length() == 0 || candidate.cardLast4.equals(last4(call.f("d"))))) {
                trx = candidate;
            }
        }
        if (trx == null) {
            throw new GatewayError("Transaction not found");
        }
        if (!trx.isApproved()) {
            throw new GatewayError("Transaction already " + trx.status.toLowerCase());
        }
        trx.status = Ledger.REVERSED;
        trx.request.put("reversalReason", call.f("g"));
        return ok("Transaction reversed").leaf("b", "00").toString();
    }

    /**
     * Payload b card's last digits, c amount, d STAN, e TVR, f TSI, g certificate, h PIN verified,
     * i order number, j mail it, k signature: kept with the sale (by STAN and card digits, or by
     * order number).
     */
    private String receiptUpload(Call call) throws Exception {
        Ledger.Trx trx = null;
        for (Ledger.Trx candidate : ledger.of(who(call), CARD_KINDS)) {
            boolean byStan = call.f("d").length() > 0 && candidate.stan.equals(call.f("d"))
                    && (call.f("b").length() == 0 || candidate.cardLast4.equals(last4(call.f("b"))));
            boolean byOrder = call.f("i").length() > 0
                    && (call.f("i").equals(candidate.merchantRef) || call.f("i").equals(candidate.invoiceNo));
            if (byStan || byOrder) {
                trx = candidate;
            }
        }
        if (trx == null) {
            throw new GatewayError("Transaction not found");
        }
        trx.signature = call.f("k");
        if (call.f("e").length() > 0) {
            trx.request.put("TVR", call.f("e"));
        }
        if (call.f("f").length() > 0) {
            trx.request.put("TSI", call.f("f"));
        }
        if (call.f("g").length() > 0) {
            trx.request.put("CERTIF", call.f("g"));
        }
        if (call.f("h").length() > 0) {
            trx.request.put("ISPINVERIFIED", call.f("h"));
        }
        boolean mail = call.f("j").equalsIgnoreCase("true");
        return ok(mail ? "Receipt saved and mailed" : "Receipt saved").toString();
    }

    /** Payload b card number: d credit or debit, e scheme. */
    private String cardType(Call call) throws Exception {
        String scheme = scheme(call.f("b"));
        if (scheme.length() == 0) {
            throw new GatewayError("Invalid card number");
        }
        return ok("Card type found").leaf("d", fundingType(scheme)).leaf("e", scheme).toString();
    }

    /** Payload b card's first six digits, c amount: the issuer's EMI plans as rows r. */
    private String emiPlans(Call call) throws Exception {
        EmiCatalog.Bank bank = gateway.emi.bankOfBin(first6(call.f("b")));
        BigDecimal amount = Ledger.amountOf(call.f("c"));
        if (bank == null) {
            throw new GatewayError("EMI is not available for this card");
        }
        if (!bank.allows(amount)) {
            throw new GatewayError("EMI is available for amounts from " + Ledger.money(bank.minAmount)
                    + " to " + Ledger.money(bank.maxAmount));
        }
        Wire.Doc doc = ok("EMI plans for " + bank.name);
        for (int tenure : bank.tenures()) {
            doc.open("r")
                    .leaf("a", String.valueOf(tenure))
                    .leaf("b", Ledger.money(bank.rate(tenure)))
                    .leaf("c", Ledger.money(bank.monthly(amount, tenure)))
                    .leaf("d", Ledger.money(bank.cashBackRate))
                    .leaf("e", Ledger.money(bank.cashBack(amount)))
                    .leaf("f", bank.code)
                    .close();
        }
        return doc.toString();
    }

    /**
     * Payload b the merchant's invoice number, c the gateway's reference number ("" for any): the
     * transaction's record; a is False when it is not approved.
     */
    private String invoiceStatus(Call call) throws Exception {
        String invoice = head(call.f("b"));
        String reference = call.f("c");
        Ledger.Trx trx = null;
        for (Ledger.Trx candidate : ledger.of(who(call), CARD_KINDS)) {
            boolean invoiceMatches = invoice.equals(candidate.merchantRef) || invoice.equals(candidate.invoiceNo);
            boolean referenceMatches = reference.length() == 0 || reference.equals(candidate.id)
                    || reference.equals(candidate.rrn) || reference.equals(candidate.voucherNo)
                    || reference.equals(candidate.merchantRef) || reference.equals(candidate.invoiceNo);
            if (invoice.length() > 0 && invoiceMatches && referenceMatches) {
                trx = candidate;
            }
        }
        if (trx == null) {
            throw new GatewayError("Invalid invoice or Ref. No.");
        }
        return invoiceRecord(trx);
    }

    /**
     * Payload b the merchant's invoice number, c the gateway's reference number, d RRN (empty ones
     * not compared): the approved pre-authorisation. Reply c message, d invoice, e date, f amount,
     * g card holder, h card's last four digits, i card type, j auth code, k RRN, l STAN, m voucher,
     * n status.
     */
    private String preAuthDetails(Call call) throws Exception {
        String[] numbers = {head(call.f("b")), call.f("c"), call.f("d")};
        List<Ledger.Trx> list = ledger.of(who(call), Ledger.PREAUTH);
        Ledger.Trx trx = null;
        for (int i = list.size() - 1; i >= 0 && trx == null; i--) {
            if (ReportMethods.carries(list.get(i), numbers)) {
                trx = list.get(i);
            }
        }
        if (trx == null || (numbers[0].length() == 0 && numbers[1].length() == 0 && numbers[2].length() == 0)) {
            throw new GatewayError("Invalid invoice or Ref. No.");
        }
        if (!trx.isApproved()) {
            throw new GatewayError("Pre-auth transaction " + trx.status.toLowerCase());
        }
        return ok("Pre-auth transaction found")
                .leaf("d", trx.merchantRef.length() > 0 ? trx.merchantRef : trx.invoiceNo)
                .leaf("e", at(trx.date, RECORD_DATE))
                .leaf("f", trx.amount)
                .leaf("g", trx.cardHolder)
                .leaf("h", trx.cardLast4)
                .leaf("i", trx.cardType)
                .leaf("j", trx.authCode)
                .leaf("k", trx.rrn)
                .leaf("l", trx.stan)
                .leaf("m", trx.voucherNo)
                .leaf("n", trx.status)
                .toString();
    }

    /**
     * Payload b the sale's date, c amount, d card's last four digits, e auth code ("" any), f what
     * for (TRX_VOID). Reply c message, d receipt (invoice) number, e date, f amount, g card holder,
     * h last four digits, i card type, j auth code, k RRN, l STAN, m voucher, n status, o type,
     * p notes, q MID, r TID, s batch.
     */
    private String saleDetails(Call call) throws Exception {
        Date day = Ledger.parseDate(call.f("b"));
        Ledger.Trx trx = null;
        for (Ledger.Trx candidate : ledger.of(who(call), Ledger.CARD, Ledger.PREAUTH)) {
            if ((day == null || Ledger.sameDay(candidate.date, day))
                    && Ledger.amountOf(candidate.amount).compareTo(Ledger.amountOf(call.f("c"))) == 0
                    && candidate.cardLast4.equals(last4(call.f("d")))
                    && (call.f("e").length() == 0 || call.f("e").equals(candidate.authCode))) {
                trx = candidate;
            }
        }
        if (trx == null) {
            throw new GatewayError("No transaction found");
        }
        if (call.f("f").equals("TRX_VOID") && !trx.isApproved()) {
            throw new GatewayError("Transaction already " + trx.status.toLowerCase());
        }
        return ok("Transaction found")
                .leaf("d", trx.invoiceNo)
                .leaf("e", at(trx.date, RECORD_DATE))
                .leaf("f", trx.amount)
                .leaf("g", trx.cardHolder)
                .leaf("h", trx.cardLast4)
                .leaf("i", trx.cardType)
                .leaf("j", trx.authCode)
                .leaf("k", trx.rrn)
                .leaf("l", trx.stan)
                .leaf("m", trx.voucherNo)
                .leaf("n", trx.status)
                .leaf("o", trx.kind)
                .leaf("p", trx.notes)
                .leaf("q", trx.mid)
                .leaf("r", trx.tid)
                .leaf("s", trx.batchNo)
                .toString();
    }

    /**
     * Payload b the sale's date, c amount, d card's last four digits, e STAN, f voucher, g currency:
     * voids the approved sale (or pre-authorisation) with that STAN or voucher and card.
     */
    private String voidSale(Call call, String kind) throws Exception {
        Ledger.Trx trx = null;
        for (Ledger.Trx candidate : ledger.of(who(call), kind)) {
            boolean numbers = (call.f("e").length() > 0 || call.f("f").length() > 0)
                    && (call.f("e").length() == 0 || call.f("e").equals(candidate.stan))
                    && (call.f("f").length() == 0 || call.f("f").equals(candidate.voucherNo));
            boolean card = call.f("d").length() == 0 || candidate.cardLast4.equals(last4(call.f("d")));
            boolean amount = call.f("c").length() == 0
                    || Ledger.amountOf(candidate.amount).compareTo(Ledger.amountOf(call.f("c"))) == 0;
            if (numbers && card && amount) {
                trx = candidate;
            }
        }
        if (trx == null) {
            throw new GatewayError("Transaction not found");
        }
        if (!trx.isApproved()) {
            throw new GatewayError("Transaction already " + trx.status.toLowerCase());
        }
        trx.status = Ledger.VOIDED;
        return ok(kind.equals(Ledger.PREAUTH) ? "Pre-auth transaction voided" : "Transaction voided").toString();
    }

    /** Sends the merchant the OTP authorising a void. */
    private String voidOtp(Call call) {
        ledger.sendOtp("void:" + who(call));
        return ok("OTP sent to " + AccountMethods.maskMobile(merchant.mobile)).toString();
    }

    /** The void fields of wm232 and h the OTP sent by wm234. */
    private String voidWithOtp(Call call) throws Exception {
        if (!ledger.useOtp("void:" + who(call), call.f("h"))) {
            throw new GatewayError("Invalid OTP");
        }
        return voidSale(call, Ledger.CARD);
    }

    /**
     * Payload b invoice, c reference, d RRN (empty ones not compared), and for wm237 e mobile,
     * f email ("" the sale's own): the sale's receipt is sent again.
     */
    private String resendReceipt(Call call) throws Exception {
        String[] numbers = {head(call.f("b")), call.f("c"), call.f("d")};
        List<Ledger.Trx> list = ledger.of(who(call), CARD_KINDS);
        Ledger.Trx trx = null;
        for (int i = list.size() - 1; i >= 0 && trx == null; i--) {
            if (ReportMethods.carries(list.get(i), numbers)) {
                trx = list.get(i);
            }
        }
        if (trx == null || (numbers[0].length() == 0 && numbers[1].length() == 0 && numbers[2].length() == 0)) {
            throw new GatewayError("Invalid invoice or Ref. No.");
        }
        String mobile = call.f("e").length() > 0 ? call.f("e") : trx.mobile;
        String email = call.f("f").length() > 0 ? call.f("f") : trx.email;
        trx.request.put("receiptSentTo", (mobile + " " + email).trim());
        return ok("Receipt sent").toString();
    }

    /** The record of InvoiceTransactionDetailsResponseData: a/c status, d..t the transaction. */
    private String invoiceRecord(Ledger.Trx trx) {
        Wire.Doc doc = new Wire.Doc().open("zz")
                .leaf("a", trx.isApproved() ? "True" : "False")
                .leaf("c", trx.isApproved() ? "Transaction approved" : "Transaction " + trx.status.toLowerCase());
        return doc.leaf("d", trx.merchantRef.length() > 0 ? trx.merchantRef : trx.invoiceNo)
                .leaf("e", trx.id)
                .leaf("f", at(trx.date, RECORD_DATE))
                .leaf("g", trx.amount)
                .leaf("h", trx.status)
                .leaf("i", merchant.name)
                .leaf("j", trx.cardHolder)
                .leaf("k", trx.invoiceNo)
                .leaf("l", trx.authCode)
                .leaf("m", trx.rrn)
                .leaf("n", trx.mobile)
                .leaf("o", merchant.mobile)
                .leaf("p", trx.batchNo)
                .leaf("q", trx.cardLast4)
                .leaf("r", trx.deviceId)
                .leaf("s", trx.kind)
                .leaf("t", trx.voucherNo)
                .toString();
    }
}
