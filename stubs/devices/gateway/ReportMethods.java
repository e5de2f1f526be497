package devices.gateway;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's history methods, answered from the ledger: the day's transactions (SOAP wm33
 * for card, QR and link sales, wm34 for cash and bank sales), the monthly totals (wm122) and the
 * daily totals of a month (wm127, and wm128 for cash and bank sales), the monthly totals of cash or
 * bank sales (wm214), the day's card sales as JSON rows (wm224) and the daily totals of a date
 * range (wm238).
 */
final class ReportMethods extends Methods {

    ReportMethods(GatewayStandIn gateway) {
        super(gateway);
    }

    @Override
    void register() {
        gateway.xml("wm33", this::dayHistory);
        gateway.xml("wm34", this::cashDayHistory);
        gateway.xml("wm122", this::monthlyTotals);
        gateway.xml("wm127", this::dailyTotals);
        gateway.xml("wm128", this::dailyTotals);
        gateway.xml("wm214", this::monthlyTotals);
        gateway.xml("wm224", this::cardDayHistory);
        gateway.xml("wm238", this::summary);
    }

    /** Transaction kinds of a sale type code of the SDK ("C" card, "M" QR, "I" link, "Cash", "Cheque"). */
    static String[] kindsOf(String code) {
        String c = code == null ? "" : code.trim();
        if (c.equalsIgnoreCase("M")) {
            return new String[]{Ledger.QR};
        } else if (c.equalsIgnoreCase("I")) {
            return new String[]{Ledger.LINK};
        } else if (c.equalsIgnoreCase("Cash")) {
            return new String[]{Ledger.CASH};
        } else if (c.equalsIgnoreCase("Cheque") || c.equalsIgnoreCase("Bank")) {
            return new String[]{Ledger.CHEQUE};
        }
        return CardMethods.CARD_KINDS;
    }

    /**
     * SOAP wm33, payload mt3: t1 device id, t2 (and t3) the day, t5 the sale type. Rows mt1 inside
     * de: t1 date, t2 card's last four digits, t3 amount, t4 type, t7 STAN, t8 voucher, t9 auth
     * code, t10 RRN, t11 status, t12 terminal message.
     */
    private String dayHistory(Call call) throws Exception {
        List<Ledger.Trx> day = ofDay(call, call.f("t2"), kindsOf(call.f("t5")));
        Wire.Doc doc = new Wire.Doc().open("de");
        if (day.isEmpty()) {
            return doc.open("mt1").leaf("Error", "True").leaf("ErrMsg", "record not found").toString();
        }
        for (Ledger.Trx trx : day) {
            doc.open("mt1")
                    .leaf("t1", at(trx.date, SALE_DATE))
                    .leaf("t2", trx.cardLast4)
                    .leaf("t3", trx.amount)
                    .leaf("t4", trx.kind)
                    .leaf("t7", trx.stan)
                    .leaf("t8", trx.voucherNo)
                    .leaf("t9", trx.authCode)
                    .leaf("t10", trx.rrn)
                    .leaf("t11", trx.status)
                    .leaf("t12", terminalMessage(trx))
                    .close();
        }
        return doc.toString();
    }

    /**
     * SOAP wm34, payload mt3: t2 (and t3) the day, t4 "Cash" or "Cheque". Rows mt1: t1 date,
     * t2 amount, t3 type, t4 invoice, t5 voucher.
     */
    private String cashDayHistory(Call call) throws Exception {
        List<Ledger.Trx> day = ofDay(call, call.f("t2"), kindsOf(call.f("t4")));
        Wire.Doc doc = new Wire.Doc().open("de");
        if (day.isEmpty()) {
            return doc.open("mt1").leaf("Error", "True").leaf("ErrMsg", "record not found").toString();
        }
        for (Ledger.Trx trx : day) {
            doc.open("mt1")
                    .leaf("t1", at(trx.date, SALE_DATE))
                    .leaf("t2", trx.amount)
                    .leaf("t3", trx.kind)
                    .leaf("t4", trx.invoiceNo)
                    .leaf("t5", trx.voucherNo)
                    .close();
        }
        return doc.toString();
    }

    /**
     * SOAP wm224, payload b the day ("" today): the day's card sales as JSON rows TrxDate,
     * TrxAmount, CardLastFourDigits, TrxType, Notes, TrxStatus, TerminalMessage, StanNo,
     * VoucherNo, AuthNo, RRNo, InvoiceNo.
     */
    private String cardDayHistory(Call call) throws Exception {
        JSONArray rows = new JSONArray();
        for (Ledger.Trx trx : ofDay(call, call.f("b"), CardMethods.CARD_KINDS)) {
            JSONObject row = new JSONObject();
            row.put("TrxDate", at(trx.date, SALE_DATE));
            row.put("TrxAmount", trx.amount);
            row.put("CardLastFourDigits", trx.cardLast4);
            row.put("TrxType", trx.kind);
            row.put("Notes", trx.notes);
            row.put("TrxStatus", trx.status);
            row.put("TerminalMessage", terminalMessage(trx));
            row.put("StanNo", trx.stan);
            row.put("VoucherNo", trx.voucherNo);
            row.put("AuthNo", trx.authCode);
            row.put("RRNo", trx.rrn);
            row.put("InvoiceNo", trx.merchantRef.length() > 0 ? trx.merchantRef : trx.invoiceNo);
            rows.put(row);
        }
        return rows.length() == 0 ? noRecords() : rows.toString();
    }

    /**
     * SOAP wm122 (and wm214 for cash or bank sales), payload c the sale type: the approved sales
     * per month as JSON rows MonthAlias, TrxAmount, TrxCount, MonthId.
     */
    private String monthlyTotals(Call call) throws Exception {
        List<Ledger.Trx> approved = approved(ledger.of(who(call), kindsOf(call.f("c"))));
        JSONArray rows = new JSONArray();
        for (List<Ledger.Trx> month : group(approved, Calendar.MONTH)) {
            Date date = month.get(0).date;
            JSONObject row = new JSONObject();
            row.put("MonthAlias", at(date, "MMM yyyy"));
            row.put("TrxAmount", Ledger.money(Ledger.total(month)));
            row.put("TrxCount", String.valueOf(month.size()));
            row.put("MonthId", at(date, "MM"));
            rows.put(row);
        }
        return rows.length() == 0 ? noRecords() : rows.toString();
    }

    /**
     * SOAP wm127 and wm128, payload c the sale type, d a day of the month ("" this month): the
     * approved sales per day of that month as JSON rows TrxDate, TrxAmount, TrxCount, MonthId.
     */
    private String dailyTotals(Call call) throws Exception {
        Date day = Ledger.parseDate(call.f("d"));
        if (call.f("d").length() > 0 && day == null) {
            throw new GatewayError("Invalid date");
        }
        Calendar month = Calendar.getInstance();
        month.setTime(day == null ? new Date() : day);
        List<Ledger.Trx> inMonth = new ArrayList<Ledger.Trx>();
        for (Ledger.Trx trx : approved(ledger.of(who(call), kindsOf(call.f("c"))))) {
            Calendar at = Calendar.getInstance();
            at.setTime(trx.date);
            if (at.get(Calendar.YEAR) == month.get(Calendar.YEAR) && at.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
                inMonth.add(trx);
            }
        }
        JSONArray rows = new JSONArray();
        for (List<Ledger.Trx> list : group(inMonth, Calendar.DAY_OF_YEAR)) {
            JSONObject row = new JSONObject();
            row.put("TrxDate", at(list.get(0).date, DAY));
            row.put("TrxAmount", Ledger.money(Ledger.total(list)));
            row.put("TrxCount", String.valueOf(list.size()));
            row.put("MonthId", at(list.get(0).date, "MM"));
            rows.put(row);
        }
        return rows.length() == 0 ? noRecords() : rows.toString();
    }

    /**
     * SOAP wm238, payload b from date, c to date ("" the from day alone), d the sale type: per day
     * with sales, JSON rows TrxDate, TrxAmount, TrxCount of the approved sales.
     */
    private String summary(Call call) throws Exception {
        return dailyRows(ledger, who(call), call.f("b"), call.f("c"), kindsOf(call.f("d")));
    }

    /**
     * JSON rows TrxDate, TrxAmount, TrxCount per day of the user's approved sales of the kinds in
     * the date range (to "" for the from day alone, both "" for today).
     */
    static String dailyRows(Ledger ledger, String user, String fromText, String toText, String... kinds) throws Exception {
        Date from = Ledger.parseDate(fromText);
        Date to = toText.length() == 0 ? from : Ledger.parseDate(toText);
        if ((fromText.length() > 0 && from == null) || (toText.length() > 0 && to == null)) {
            throw new GatewayError("Invalid date");
        }
        if (from == null) {
            from = new Date();
            to = from;
        }
        List<Ledger.Trx> inRange = new ArrayList<Ledger.Trx>();
        for (Ledger.Trx trx : approved(ledger.of(user, kinds))) {
            if (!trx.date.before(startOfDay(from)) && trx.date.before(startOfNextDay(to))) {
                inRange.add(trx);
            }
        }
        JSONArray rows = new JSONArray();
        for (List<Ledger.Trx> day : group(inRange, Calendar.DAY_OF_YEAR)) {
            JSONObject row = new JSONObject();
            row.put("TrxDate", at(day.get(0).date, DAY));
            row.put("TrxAmount", Ledger.money(Ledger.total(day)));
            row.put("TrxCount", String.valueOf(day.size()));
            rows.put(row);
        }
        return rows.length() == 0 ? noRecords() : rows.toString();
    }

    /** The user's transactions of the kinds on the day the text names ("" today). */
    private List<Ledger.Trx> ofDay(Call call, String dayText, String[] kinds) throws GatewayError {
        Date day = Ledger.parseDate(dayText);
        if (dayText.length() > 0 && day == null) {
            throw new GatewayError("Invalid date");
        }
        Date when = day == null ? new Date() : day;
        List<Ledger.Trx> out = new ArrayList<Ledger.Trx>();
        for (Ledger.Trx trx : ledger.of(who(call), kinds)) {
            if (Ledger.sameDay(trx.date, when)) {
                out.add(trx);
            }
        }
        return out;
    }

    // ---- shared with the other report methods ----

    static String terminalMessage(Ledger.Trx trx) {
        return trx.isApproved() ? "Transaction approved" : "Transaction " + trx.status.toLowerCase();
    }

    /** The JSON answer of a list with nothing in it: a status row the SDK reads as the error. */
    static String noRecords() {
        return "[{\"Error\":\"True\",\"ErrMsg\":\"record not found\"}]";
    }

    static List<Ledger.Trx> approved(List<Ledger.Trx> list) {
        List<Ledger.Trx> out = new ArrayList<Ledger.Trx>();
        for (Ledger.Trx trx : list) {
            if (trx.isApproved()) {
                out.add(trx);
            }
        }
        return out;
    }

    /** Groups transactions (oldest first) by year and the given calendar field (MONTH or DAY_OF_YEAR). */
    static List<List<Ledger.Trx>> group(List<Ledger.Trx> list, int field) {
        Map<String, List<Ledger.Trx>> groups = new LinkedHashMap<String, List<Ledger.Trx>>();
        for (Ledger.Trx trx : list) {
            Calendar at = Calendar.getInstance();
            at.setTime(trx.date);
            String key = at.get(Calendar.YEAR) + "-" + at.get(field);
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<Ledger.Trx>());
            }
            groups.get(key).add(trx);
        }
        return new ArrayList<List<Ledger.Trx>>(groups.values());
    }

    static Date startOfDay(Date date) {
        Calendar at = Calendar.getInstance();
        at.setTime(date);
        at.set(Calendar.HOUR_OF_DAY, 0);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTime();
    }

    static Date startOfNextDay(Date date) {
        Calendar at = Calendar.getInstance();
        at.setTime(startOfDay(date));
        at.add(Calendar.DAY_OF_YEAR, 1);
        return at.getTime();
    }

    /** Whether the transaction carries every non-empty number among its numbers. */
    static boolean carries(Ledger.Trx trx, String... numbers) {
        for (String number : numbers) {
            if (number == null || number.length() == 0) {
                continue;
            }
            if (!(number.equals(trx.id) || number.equals(trx.invoiceNo) || number.equals(trx.merchantRef)
                    || number.equals(trx.voucherNo) || number.equals(trx.rrn) || number.equals(trx.stan)
                    || number.equals(trx.authCode))) {
                return false;
            }
        }
        return true;
    }
}
