/*
 * Maps each JSON route to a handler whose reply the server sends back, with most refusals in the
 * form {"status":"false","responseMessage":...}. Link creation has its own encrypted refusal form,
 * and the EMI token has an F039 code form. Handlers check request keys as the SHA-256 hex of the
 * SDK's encryption key plus request data. The EMI token is checked instead by a MAC built with the
 * checksum key. Sales and links are recorded in the gateway's shared Ledger under the user that
 * who resolves by reference id or session token, falling back to the first value given. Each mCard
 * starts at a fixed opening balance that sales debit while holding the balance map's lock.
 */
package devices.gateway;

import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in's JSON services: pay by link (/ipg/: logipgtransactionenc, gettransactionstatus,
 * getipgtransactionstatus, resendpaymentlink), bank EMI (/emi/: emibankbinlist,
 * emibanklistwithtenure), the EMI token (/jf/generatetoken) and mCard (/mcard/: mcardotp,
 * validateotp, savecardsaleimage, mcardsale). Request keys and MACs are checked with the SDK's
 * keys.
 */
final class JsonServices extends Methods {

    /** Balance of each mCard (prepaid card) used, by card number. */
    final Map<String, BigDecimal> mcardBalances = new ConcurrentHashMap<String, BigDecimal>();
    /** Balance an mCard has when it is first used. */
    static final BigDecimal MCARD_OPENING_BALANCE = new BigDecimal("10000.00");

    JsonServices(GatewayStandIn gateway) {
        super(gateway);
    }

    /** A service whose refusal is {"status":"false","responseMessage":message}. */
    private abstract static class StatusService implements GatewayStandIn.JsonService {
        @Override
        public String error(String message) throws Exception {
            JSONObject json = new JSONObject();
            json.put("status", "false");
            json.put("responseMessage", message);
            return json.toString();
        }
    }

    private interface Answer {
        String answer(GatewayStandIn.JsonCall call) throws Exception;
    }

    private static GatewayStandIn.JsonService status(final Answer answer) {
        return new StatusService() {
            @Override
            public String answer(GatewayStandIn.JsonCall call) throws Exception {
                return answer.answer(call);
            }
        };
    }

    @Override
    void register() {
        gateway.json("/ipg/logipgtransactionenc", new GatewayStandIn.JsonService() {
            @Override
            public String answer(GatewayStandIn.JsonCall call) throws Exception {
                return createLink(call);
            }

            @Override
            public String error(String message) throws Exception {
                JSONObject inner = new JSONObject();
                inner.put("status", "false");
                inner.put("responsemessage", message);
                return new JSONObject().put("aa", Wire.encrypt(inner.toString())).toString();
            }
        });
        gateway.json("/ipg/gettransactionstatus", status(this::linkStatus));
        gateway.json("/ipg/getipgtransactionstatus", status(this::linkList));
        gateway.json("/ipg/resendpaymentlink", status(this::resendLink));
        gateway.json("/emi/emibankbinlist", status(this::binList));
        gateway.json("/emi/emibanklistwithtenure", status(this::tenureList));
        gateway.json("/jf/generatetoken", new GatewayStandIn.JsonService() {
            @Override
            public String answer(GatewayStandIn.JsonCall call) throws Exception {
                return emiToken(call);
            }

            @Override
            public String error(String message) throws Exception {
                return new JSONObject().put("F039", "96").put("Desc", message).toString();
            }
        });
        gateway.json("/mcard/mcardotp", status(this::mcardOtp));
        gateway.json("/mcard/validateotp", status(this::validateOtp));
        gateway.json("/mcard/savecardsaleimage", status(this::saveReceiptImage));
        gateway.json("/mcard/mcardsale", status(this::mcardSale));
    }

    /** The merchant user a JSON request names by reference id or session token. */
    private String who(String... values) {
        for (String value : values) {
            Ledger.User user = ledger.userBy(value);
            if (user != null) {
                return user.userName;
            }
        }
        return values.length > 0 && values[0] != null ? values[0] : "";
    }

    // ---- pay by link ----

    /**
     * Body {"aa": encrypt(json)} with amount, mobileno, custcode, refid, sessiontoken, emailid,
     * invoice_id, MerchantTID, RequestId, AddlNote1..10: records a pending link transaction.
     * Reply {"aa": encrypt({"status","txn_id","responsemessage"})}.
     */
    private String createLink(GatewayStandIn.JsonCall call) throws Exception {
        JSONObject json = new JSONObject(Wire.decrypt(new JSONObject(call.body).getString("aa")));
        if (Ledger.amountOf(json.optString("amount")).signum() <= 0) {
            throw new GatewayError("Invalid amount");
        }
        Ledger.Trx trx = stamp(ledger.record(Ledger.LINK, call.route, who(json.optString("refid"),
                json.optString("sessiontoken"))), "");
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            trx.request.put(key, json.optString(key));
        }
        trx.status = Ledger.PENDING;
        trx.amount = json.optString("amount");
        trx.mobile = json.optString("mobileno");
        trx.email = json.optString("emailid");
        trx.merchantRef = json.optString("invoice_id");
        trx.deviceId = json.optString("imeino");
        trx.cardHolder = json.optString("custcode");
        JSONObject reply = new JSONObject();
        reply.put("status", "true");
        reply.put("txn_id", trx.id);
        reply.put("responsemessage", "Payment link sent to " + (trx.mobile.length() > 0 ? trx.mobile : trx.email));
        return new JSONObject().put("aa", Wire.encrypt(reply.toString())).toString();
    }

    /** Body refid, sessiontoken, txnID: that link's status row. */
    private String linkStatus(GatewayStandIn.JsonCall call) throws Exception {
        JSONObject json = new JSONObject(call.body);
        Ledger.Trx trx = ledger.find(who(json.optString("refid"), json.optString("sessiontoken")),
                json.optString("txnID"), Ledger.LINK);
        if (trx == null) {
            throw new GatewayError("Transaction not found");
        }
        return new JSONObject().put("status", "true")
                .put("getTrasactionStatus", new JSONArray().put(linkRow(trx))).toString();
    }

    /** Body custCode, refid, sessionToken: the status rows of all the user's links. */
    private String linkList(GatewayStandIn.JsonCall call) throws Exception {
        JSONObject json = new JSONObject(call.body);
        JSONArray rows = new JSONArray();
        for (Ledger.Trx trx : ledger.of(who(json.optString("refid"), json.optString("sessionToken")), Ledger.LINK)) {
            rows.put(linkRow(trx));
        }
        return new JSONObject().put("status", "true").put("getTrasactionStatus", rows).toString();
    }

    /** Body custCode, refid, sessionToken, txn_ID: sends the pending link again. */
    private String resendLink(GatewayStandIn.JsonCall call) throws Exception {
        JSONObject json = new JSONObject(call.body);
        Ledger.Trx trx = ledger.find(who(json.optString("refid"), json.optString("sessionToken")),
                json.optString("txn_ID"), Ledger.LINK);
        if (trx == null) {
            throw new GatewayError("Transaction not found");
        }
        if (!Ledger.PENDING.equals(trx.status)) {
            throw new GatewayError("Payment link already " + trx.status.toLowerCase());
        }
        return new JSONObject().put("status", "true")
                .put("responseMessage", "Payment link sent again to " + trx.mobile).toString();
    }

    private JSONObject linkRow(Ledger.Trx trx) throws Exception {
        return new JSONObject()
                .put("amount", trx.amount)
                .put("userid", trx.user)
                .put("txnID", trx.id)
                .put("transactionStatus", trx.status)
                .put("cust_Name", trx.cardHolder)
                .put("mobile_No", trx.mobile)
                .put("email_id", trx.email)
                .put("tran_date", at(trx.date, SALE_DATE));
    }

    // ---- bank EMI ----

    /** Body {"emi_bank_code"}: the bank's card BINs. */
    private String binList(GatewayStandIn.JsonCall call) throws Exception {
        EmiCatalog.Bank bank = gateway.emi.bank(new JSONObject(call.body).optString("emi_bank_code"));
        if (bank == null) {
            throw new GatewayError("No EMI offer for this bank");
        }
        JSONArray data = new JSONArray();
        for (String bin : bank.bins) {
            data.put(new JSONObject().put("emiBankCode", bank.code).put("binNo", bin));
        }
        return new JSONObject().put("status", "true").put("data", data).toString();
    }

    /** Query emi_amount: every bank and tenure offered for the amount, with the instalments. */
    private String tenureList(GatewayStandIn.JsonCall call) throws Exception {
        BigDecimal amount = Ledger.amountOf(call.query.get("emi_amount"));
        if (amount.signum() <= 0) {
            throw new GatewayError("Invalid amount");
        }
        JSONArray data = new JSONArray();
        for (EmiCatalog.Bank bank : gateway.emi.banks) {
            if (!bank.allows(amount)) {
                continue;
            }
            for (int tenure : bank.tenures()) {
                data.put(new JSONObject()
                        .put("bank_EMI_Code", bank.code)
                        .put("bank_Name", bank.name)
                        .put("tenure", String.valueOf(tenure))
                        .put("emI_Rate", bank.rate(tenure).doubleValue())
                        .put("payable_amt", round(bank.payable(amount, tenure)))
                        .put("emI_Amt", round(bank.monthly(amount, tenure)))
                        .put("cash_Back_Rate", bank.cashBackRate.doubleValue())
                        .put("cash_Back_Amt", round(bank.cashBack(amount)))
                        .put("item_File_Name", bank.code.toLowerCase() + ".png")
                        .put("minAmount", bank.minAmount.doubleValue())
                        .put("maxAmount", bank.maxAmount.doubleValue())
                        .put("terms_conditions", bank.name + " EMI at " + bank.rate(tenure).toPlainString()
                                + "% a year for " + tenure + " months."));
            }
        }
        if (data.length() == 0) {
            throw new GatewayError("No EMI offer for this amount");
        }
        return new JSONObject().put("status", "true").put("data", data).toString();
    }

    /**
     * Body amount (12 digits, paise), clientcode, mac, txntype, bankname, bin, noofemi: checks the MAC
     * (SHA-256 hex of amount + txntype + clientcode + checksum key) and the plan, then issues a
     * token. Reply {"F039":"00","token"}; refusals carry another F039 and Desc.
     */
    private String emiToken(GatewayStandIn.JsonCall call) throws Exception {
        JSONObject json = new JSONObject(call.body);
        String mac = SdkUtils.sha256Hex(json.optString("amount") + json.optString("txntype")
                + json.optString("clientcode") + PreferenceStore.getChecksumKey());
        if (!mac.equalsIgnoreCase(json.optString("mac"))) {
            return new JSONObject().put("F039", "05").put("Desc", "MAC verification failed").toString();
        }
        EmiCatalog.Bank bank = gateway.emi.bankOfBin(String.valueOf(json.optLong("bin")));
        int tenure = json.optInt("noofemi");
        // the amount comes as 12 digits in paise ("000001200000" is 12000.00)
        BigDecimal amount = Ledger.amountOf(json.optString("amount")).movePointLeft(2);
        if (bank == null || !bank.offers(tenure) || !bank.allows(amount)) {
            return new JSONObject().put("F039", "12").put("Desc", "EMI plan not available").toString();
        }
        String token = ledger.hex(24);
        return new JSONObject().put("F039", "00").put("Desc", "Success").put("token", token).toString();
    }

    // ---- mCard ----

    /** Body cardnumber, userid; header key SHA-256 hex of encryption key + card number. */
    private String mcardOtp(GatewayStandIn.JsonCall call) throws Exception {
        JSONObject json = new JSONObject(call.body);
        String card = digitsOf(json.optString("cardnumber"));
        checkKey(call, card);
        if (card.length() < 12) {
            throw new GatewayError("Invalid card number");
        }
        String mobile = mobileOf(card);
        String otp = ledger.sendOtp(mobile);
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.YEAR, 3);
        return new JSONObject()
                .put("status", "true")
                .put("otp", otp)
                .put("mobilenumber", mobile)
                .put("cardexpdate", Ledger.format(expiry.getTime(), "MM/yy"))
                .put("chname", "MCARD HOLDER " + last4(card))
                .toString();
    }

    /** Body mobilenr, otp; header key SHA-256 hex of encryption key + mobile + OTP. */
    private String validateOtp(GatewayStandIn.JsonCall call) throws Exception {
        JSONObject json = new JSONObject(call.body);
        String mobile = json.optString("mobilenr");
        String otp = json.optString("otp");
        checkKey(call, mobile + otp);
        if (!ledger.useOtp(mobile, otp)) {
            throw new GatewayError("Invalid OTP");
        }
        String token = ledger.hex(24);
        return new JSONObject().put("status", "true").put("otptoken", token).toString();
    }

    /**
     * Body trxamount, cardlastfourdigit, rrnr, stannr, image, custcode, jvvouchernr; header key
     * SHA-256 hex of encryption key + voucher: keeps the image with the voucher's transaction.
     */
    private String saveReceiptImage(GatewayStandIn.JsonCall call) throws Exception {
        JSONObject json = new JSONObject(call.body);
        String voucher = json.optString("jvvouchernr");
        checkKey(call, voucher);
        Ledger.Trx trx = null;
        List<Ledger.Trx> all = ledger.all();
        for (int i = all.size() - 1; i >= 0 && trx == null; i--) {
            Ledger.Trx candidate = all.get(i);
            if (voucher.length() > 0 && (voucher.equals(candidate.voucherNo) || voucher.equals(candidate.id))
                    || json.optString("rrnr").length() > 0 && json.optString("rrnr").equals(candidate.rrn)) {
                trx = candidate;
            }
        }
        if (trx == null) {
            throw new GatewayError("Transaction not found");
        }
        trx.signature = json.optString("image");
        return new JSONObject().put("status", "true").put("responseMessage", "Receipt saved").toString();
    }

    /**
     * Body userid, sessiontoken, imeino, refnr, trxamount, invoicenr, cardnumber, rrnr, currency,
     * chname, emailid, customfield1..11; header key SHA-256 hex of encryption key + card number +
     * amount. Debits the card's balance and records the sale. Reply status, responseMessage,
     * authcode, rrnr, stannr, jvvouchernr, trxdate, ticketnr, balanceamount.
     */
    private String mcardSale(GatewayStandIn.JsonCall call) throws Exception {
        JSONObject json = new JSONObject(call.body);
        String card = json.optString("cardnumber");
        checkKey(call, card + json.optString("trxamount"));
        BigDecimal amount = Ledger.amountOf(json.optString("trxamount"));
        if (amount.signum() <= 0) {
            throw new GatewayError("Invalid amount");
        }
        if (digitsOf(card).length() < 12) {
            throw new GatewayError("Invalid card number");
        }
        synchronized (mcardBalances) {
            BigDecimal balance = mcardBalances.containsKey(card) ? mcardBalances.get(card) : MCARD_OPENING_BALANCE;
            if (balance.compareTo(amount) < 0) {
                throw new GatewayError("Insufficient balance");
            }
            mcardBalances.put(card, balance.subtract(amount));
        }
        Ledger.Trx trx = stamp(ledger.record(Ledger.MCARD, call.route, who(json.optString("userid"),
                json.optString("sessiontoken"))), json.optString("currency"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("cardnumber")) {
                trx.request.put(key, json.optString(key));
            }
        }
        trx.amount = json.optString("trxamount");
        trx.merchantRef = json.optString("invoicenr");
        trx.cardFirstDigits = first6(card);
        trx.cardLast4 = last4(card);
        trx.cardType = "MCARD";
        trx.cardHolder = json.optString("chname");
        trx.email = json.optString("emailid");
        trx.deviceId = json.optString("imeino");
        return new JSONObject()
                .put("status", "true")
                .put("responseMessage", "Approved")
                .put("authcode", trx.authCode)
                .put("rrnr", trx.rrn)
                .put("stannr", trx.stan)
                .put("jvvouchernr", trx.voucherNo)
                .put("trxdate", at(trx.date, SALE_DATE))
                .put("ticketnr", trx.invoiceNo)
                .put("balanceamount", Ledger.money(mcardBalances.get(card)))
                .toString();
    }

    private void checkKey(GatewayStandIn.JsonCall call, String data) throws Exception {
        String expected = SdkUtils.sha256Hex(PreferenceStore.getEncryptionKey() + data);
        if (!expected.equalsIgnoreCase(call.key)) {
            throw new GatewayError("Invalid request key");
        }
    }

    /** The mobile number registered for an mCard: 9 followed by the card's last nine digits. */
    static String mobileOf(String card) {
        return "9" + card.substring(card.length() - 9);
    }

    private static double round(BigDecimal value) {
        return value.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
