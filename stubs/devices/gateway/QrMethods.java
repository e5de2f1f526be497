package devices.gateway;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in's Bharat QR / UPI methods: mapping a BQR id to the merchant (SOAP wm103), the QR
 * code of a sale (wm155, recorded as a pending QR transaction until the payer pays, which a test
 * marks in the ledger), one QR transaction's details (wm156), the QR transaction list (wm158) and
 * the merchant's BQR ids (wm213).
 */
final class QrMethods extends Methods {

    /** BQR id mapped to each merchant user. */
    final Map<String, String> bqrIds = new ConcurrentHashMap<String, String>();

    QrMethods(GatewayStandIn gateway) {
        super(gateway);
    }

    @Override
    void register() {
        gateway.xml("wm103", this::mapBqrId);
        gateway.xml("wm155", this::qrCode);
        gateway.xml("wm156", this::qrDetails);
        gateway.xml("wm158", this::qrList);
        gateway.xml("wm213", this::bqrIdList);
    }

    /** Payload a device id, b the BQR id: mapped to the user. Reply d/zz TrxStatus, TrxMessage. */
    private String mapBqrId(Call call) throws Exception {
        if (call.f("b").length() == 0) {
            throw new GatewayError("Invalid BQR id");
        }
        bqrIds.put(who(call), call.f("b"));
        return new Wire.Doc().open("d").open("zz")
                .leaf("TrxStatus", "true")
                .leaf("TrxMessage", "BQR id " + call.f("b") + " mapped")
                .toString();
    }

    /**
     * Payload a amount, b currency, c webhook URL, d "U", e application type, f expiry, g..o custom
     * fields (order id, order number, reference …). Reply d/zz: a the UPI payment text the SDK
     * draws as the QR code, b the transaction's id.
     */
    private String qrCode(Call call) throws Exception {
        if (Ledger.amountOf(call.f("a")).signum() <= 0) {
            throw new GatewayError("Invalid amount");
        }
        String currency = call.f("b").matches("[A-Za-z]{3}") ? call.f("b").toUpperCase() : "";
        Ledger.Trx trx = stamp(ledger.record(Ledger.QR, call.method, who(call)), currency);
        trx.request.putAll(call.fields);
        trx.status = Ledger.PENDING;
        trx.deviceId = "";
        trx.amount = call.f("a");
        trx.tipAmount = call.f("e");
        for (String tag : new String[]{"g", "h", "i"}) {
            if (trx.merchantRef.length() == 0) {
                trx.merchantRef = call.f(tag);
            }
        }
        String upi = "upi://pay?pa=" + merchant.vpa + "&pn=" + merchant.name.replace(" ", "%20")
                + "&tr=" + trx.id + "&am=" + trx.amount + "&cu=" + trx.currency;
        return new Wire.Doc().open("d").open("zz").leaf("a", upi).leaf("b", trx.id).toString();
    }

    /**
     * Payload a the transaction's id (or its RRN, voucher or reference). Reply d/zz: c type,
     * d date, e auth code, f RRN, g voucher. A QR not yet paid is refused as pending.
     */
    private String qrDetails(Call call) throws Exception {
        Ledger.Trx trx = ledger.find(who(call), call.f("a"), Ledger.QR);
        if (trx == null) {
            throw new GatewayError("Transaction not found");
        }
        if (!trx.isApproved()) {
            throw new GatewayError("Transaction " + trx.status.toLowerCase());
        }
        return new Wire.Doc().open("d").open("zz")
                .leaf("a", trx.id)
                .leaf("b", trx.amount)
                .leaf("c", "UPI")
                .leaf("d", at(trx.date, SALE_DATE))
                .leaf("e", trx.authCode)
                .leaf("f", trx.rrn)
                .leaf("g", trx.voucherNo)
                .toString();
    }

    /**
     * SOAP wm213, payload b the scheme ("mvisa"): the merchant's BQR ids as a JSON array of TID,
     * VPA, Address, City, State, PinCode, BankAccount, Bank, SoftposId (the id mapped by wm103).
     */
    private String bqrIdList(Call call) throws Exception {
        if (!merchant.bqrEnabled) {
            return ReportMethods.noRecords();
        }
        String mapped = bqrIds.get(who(call));
        JSONObject row = new JSONObject();
        row.put("TID", merchant.tid);
        row.put("VPA", merchant.vpa);
        row.put("Address", merchant.address);
        row.put("City", merchant.city);
        row.put("State", merchant.state);
        row.put("PinCode", merchant.postalCode);
        row.put("BankAccount", merchant.accountNo);
        row.put("Bank", merchant.bankName);
        row.put("SoftposId", mapped == null ? "" : mapped);
        return new JSONArray().put(row).toString();
    }

    /** Payload a list type: the user's QR transactions as a JSON array. */
    private String qrList(Call call) throws Exception {
        List<Ledger.Trx> list = ledger.of(who(call), Ledger.QR);
        JSONArray rows = new JSONArray();
        for (Ledger.Trx trx : list) {
            JSONObject row = new JSONObject();
            row.put("MQR_Id", bqrIds.containsKey(trx.user) ? bqrIds.get(trx.user) : trx.id);
            row.put("CustCode", merchant.custCode);
            row.put("UserId", trx.user);
            row.put("Date", at(trx.date, DAY));
            row.put("Jv_Amount", trx.amount);
            row.put("TxnId", trx.id);
            row.put("MQR_Txn_ID", trx.rrn);
            row.put("RRNNo", trx.rrn);
            row.put("Tx_Status", trx.status);
            row.put("PayeeVpa", merchant.vpa);
            row.put("PayeeVerifiedName", merchant.name);
            row.put("PayeeMobile", merchant.mobile);
            row.put("MerchantID", trx.mid);
            row.put("AggregatorID", merchant.custCode);
            row.put("RefID", trx.merchantRef);
            row.put("TrxErrorCode", trx.isApproved() ? "00" : "");
            row.put("MQR_Tx_Type", "UPI");
            row.put("Tx_Date", at(trx.date, SALE_DATE));
            row.put("Txn_Type", "SALE");
            rows.put(row);
        }
        return rows.toString();
    }
}
