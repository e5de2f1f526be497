package devices.gateway;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

/**
 * The stand-in's cash and bank (cheque) methods: the sale (wm240 cash, wm241 bank), its receipt
 * upload (wm242), lookup (wm243) and void (wm244), and the SOAP day history (wm245 cash, wm246
 * bank) and summary (wm247 cash, wm248 bank), whose replies are JSON rows.
 */
final class CashMethods extends Methods {

    CashMethods(GatewayStandIn gateway) {
        super(gateway);
    }

    @Override
    void register() {
        gateway.xml("wm240", call -> sale(call, Ledger.CASH));
        gateway.xml("wm241", call -> sale(call, Ledger.CHEQUE));
        gateway.xml("wm242", this::receipt);
        gateway.xml("wm243", this::details);
        gateway.xml("wm244", this::voidSale);
        gateway.xml("wm245", call -> history(call, Ledger.CASH));
        gateway.xml("wm246", call -> history(call, Ledger.CHEQUE));
        gateway.xml("wm247", call -> summary(call, Ledger.CASH));
        gateway.xml("wm248", call -> summary(call, Ledger.CHEQUE));
    }

    /**
     * Payload b amount, c receipt number, d mobile, e email, f notes, g cash back, h bank code,
     * i cheque number, j..s extras, t latitude, u longitude, v currency, w time taken (a stored
     * offline sale). Reply a invoice, b voucher, c date, d MID, e TID, f message, l receipt.
     */
    private String sale(Call call, String kind) throws Exception {
        if (Ledger.amountOf(call.f("b")).signum() <= 0) {
            throw new GatewayError("Invalid amount");
        }
        Ledger.Trx trx = stamp(ledger.record(kind, call.method, who(call)), call.f("v"));
        trx.request.putAll(call.fields);
        trx.deviceId = call.f("a");
        trx.amount = call.f("b");
        trx.merchantRef = call.f("c");
        trx.mobile = call.f("d");
        trx.email = call.f("e");
        trx.notes = call.f("f");
        trx.cashAmount = call.f("g");
        trx.bankCode = call.f("h");
        trx.chequeNo = call.f("i");
        Wire.Doc doc = new Wire.Doc().open("zz")
                .leaf("a", trx.invoiceNo)
                .leaf("b", trx.voucherNo)
                .leaf("c", at(trx.date, SALE_DATE))
                .leaf("d", trx.mid)
                .leaf("e", trx.tid)
                .leaf("f", kind.equals(Ledger.CASH) ? "Cash sale recorded" : "Bank sale recorded");
        receipt(doc, "l", trx, kind.equals(Ledger.CASH) ? "CASH SALE" : "CHEQUE SALE", call.version);
        return doc.toString();
    }

    /** Payload b invoice number, c voucher number, d signature: kept with the sale. */
    private String receipt(Call call) throws Exception {
        Ledger.Trx trx = match(call, Ledger.CASH, Ledger.CHEQUE, call.f("b"), call.f("c"));
        trx.signature = call.f("d");
        return new Wire.Doc().open("zz").leaf("a", "Receipt saved").toString();
    }

    /**
     * Payload b invoice, c reference, d voucher, e "Cash" or "Cheque", f RRN. Reply a invoice,
     * b voucher, c date, d amount, e RRN, f reference (receipt) number, g status, h cheque number.
     */
    private String details(Call call) throws Exception {
        String kind = call.f("e").equalsIgnoreCase("Cheque") ? Ledger.CHEQUE : Ledger.CASH;
        Ledger.Trx trx = match(call, kind, kind, call.f("b"), call.f("c"), call.f("d"), call.f("f"));
        return new Wire.Doc().open("zz")
                .leaf("a", trx.invoiceNo)
                .leaf("b", trx.voucherNo)
                .leaf("c", at(trx.date, SALE_DATE))
                .leaf("d", trx.amount)
                .leaf("e", trx.rrn)
                .leaf("f", trx.merchantRef)
                .leaf("g", trx.status)
                .leaf("h", trx.chequeNo)
                .toString();
    }

    /** Payload b invoice, c reference, d RRN: voids the approved sale. */
    private String voidSale(Call call) throws Exception {
        Ledger.Trx trx = match(call, Ledger.CASH, Ledger.CHEQUE, call.f("b"), call.f("c"), call.f("d"));
        if (!trx.isApproved()) {
            throw new GatewayError("Transaction already " + trx.status.toLowerCase());
        }
        trx.status = Ledger.VOIDED;
        return new Wire.Doc().open("zz").leaf("a", "Transaction voided").toString();
    }

    /**
     * Payload b the day ("" today): the day's sales as JSON rows TrxDate, TrxAmount, TrxType,
     * InvoiceNo, VoucherNo, ReceiptNo, Notes, TrxStatus, ChequeNo, RRNo.
     */
    private String history(Call call, String kind) throws Exception {
        Date day = Ledger.parseDate(call.f("b"));
        if (call.f("b").length() > 0 && day == null) {
            throw new GatewayError("Invalid date");
        }
        Date when = day == null ? new Date() : day;
        JSONArray rows = new JSONArray();
        for (Ledger.Trx trx : ledger.of(who(call), kind)) {
            if (Ledger.sameDay(trx.date, when)) {
                JSONObject row = new JSONObject();
                row.put("TrxDate", at(trx.date, SALE_DATE));
                row.put("TrxAmount", trx.amount);
                row.put("TrxType", kind);
                row.put("InvoiceNo", trx.invoiceNo);
                row.put("VoucherNo", trx.voucherNo);
                row.put("ReceiptNo", trx.merchantRef);
                row.put("Notes", trx.notes);
                row.put("TrxStatus", trx.status);
                row.put("ChequeNo", trx.chequeNo);
                row.put("RRNo", trx.rrn);
                rows.put(row);
            }
        }
        return rows.length() == 0 ? ReportMethods.noRecords() : rows.toString();
    }

    /**
     * Payload b from date, c to date ("" for the from day alone): per day with sales, JSON rows
     * TrxDate, TrxAmount, TrxCount of the approved sales.
     */
    private String summary(Call call, String kind) throws Exception {
        return ReportMethods.dailyRows(ledger, who(call), call.f("b"), call.f("c"), kind);
    }

    /**
     * The user's sale of one of the two kinds carrying every given number (among its invoice,
     * voucher, RRN, merchant and gateway numbers; empty ones are not compared).
     */
    private Ledger.Trx match(Call call, String kind1, String kind2, String... numbers) throws GatewayError {
        List<Ledger.Trx> list = ledger.of(who(call), kind1, kind2);
        boolean any = false;
        for (String number : numbers) {
            any |= number.length() > 0;
        }
        for (int i = list.size() - 1; i >= 0 && any; i--) {
            if (ReportMethods.carries(list.get(i), numbers)) {
                return list.get(i);
            }
        }
        throw new GatewayError("Invalid invoice or Ref. No.");
    }
}
