package devices.gateway;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the gateway stand-in remembers, in memory: the merchant users and their sessions, the
 * transactions it recorded (so lookups, voids, histories and summaries answer from them), the
 * OTPs it sent and the number counters (STAN, RRN, invoice, voucher).
 */
public final class Ledger {

    /** Transaction kinds. */
    public static final String CARD = "Card";
    public static final String PREAUTH = "PreAuth";
    public static final String CASH = "Cash";
    public static final String CHEQUE = "Cheque";
    public static final String QR = "BQR";
    public static final String LINK = "PayByLink";
    public static final String AIRLINE = "Airline";
    public static final String MCARD = "MCard";

    /** Statuses. */
    public static final String APPROVED = "Approved";
    public static final String VOIDED = "Voided";
    public static final String REVERSED = "Reversed";
    public static final String PENDING = "Pending";
    public static final String COMPLETED = "Completed";

    /** One transaction the gateway recorded. Fields are public so a test can read or change them. */
    public static final class Trx {
        /** The gateway's transaction number. */
        public final String id;
        public final String kind;
        /** Method (wmN or JSON path) that created it. */
        public final String method;
        /** The merchant user (reference id) the request came from. */
        public final String user;
        public final Date date;
        public volatile String status = APPROVED;
        public String amount = "";
        public String baseAmount = "";
        public String tipAmount = "";
        public String cashAmount = "";
        public String currency = "";
        /** The gateway's invoice number. */
        public String invoiceNo = "";
        /** The merchant's own number sent with the sale (invoice, receipt, order or reference number). */
        public String merchantRef = "";
        public String cardFirstDigits = "";
        public String cardLast4 = "";
        public String cardType = "";
        public String cardHolder = "";
        public String expiry = "";
        public String stan = "";
        public String rrn = "";
        public String authCode = "";
        public String voucherNo = "";
        public String batchNo = "";
        public String mid = "";
        public String tid = "";
        public String mobile = "";
        public String email = "";
        public String notes = "";
        public String bankCode = "";
        public String chequeNo = "";
        public String deviceId = "";
        /** Signature or receipt image uploaded for it, "" when none. */
        public String signature = "";
        /** Values of the request that created it, by tag or key. */
        public final Map<String, String> request = new LinkedHashMap<String, String>();

        Trx(String id, String kind, String method, String user, Date date) {
            this.id = id;
            this.kind = kind;
            this.method = method;
            this.user = user == null ? "" : user;
            this.date = date;
        }

        public boolean isApproved() {
            return APPROVED.equalsIgnoreCase(status) || COMPLETED.equalsIgnoreCase(status);
        }

        @Override
        public String toString() {
            return kind + " " + id + " " + status + " " + amount + " inv=" + invoiceNo + " ref=" + merchantRef
                    + " stan=" + stan + " rrn=" + rrn + " auth=" + authCode;
        }
    }

    /** A merchant user of the gateway. */
    public static final class User {
        public final String userName;
        public volatile String password;
        /** The reference id the gateway gave the user. */
        public final String referenceId;
        public volatile String sessionToken = "";

        User(String userName, String password, String referenceId) {
            this.userName = userName;
            this.password = password;
            this.referenceId = referenceId;
        }
    }

    private final Random random = new Random();
    private final List<Trx> trxs = Collections.synchronizedList(new ArrayList<Trx>());
    private final Map<String, User> users = new ConcurrentHashMap<String, User>();
    /** OTPs sent and not yet used, by what they were sent for (device id, mobile number …). */
    private final Map<String, String> otps = new ConcurrentHashMap<String, String>();
    private volatile String lastOtp = "";
    private int trxCounter = 0;
    private int stanCounter = 0;
    private int invoiceCounter = 0;
    private int voucherCounter = 0;
    private final String batchNo = "000001";

    // ---- users and sessions ----

    /** The user of that name, created with that password on first sight. */
    public synchronized User user(String userName, String password) {
        User user = users.get(userName);
        if (user == null) {
            user = new User(userName, password, "R" + digits(9));
            users.put(userName, user);
        }
        return user;
    }

    /** The user of that name, or null. */
    public User findUser(String userName) {
        return userName == null ? null : users.get(userName);
    }

    /** Starts a new session for the user and returns its token. */
    public String newSession(User user) {
        user.sessionToken = hex(32);
        return user.sessionToken;
    }

    /** The user whose reference id, user name or session token this is, or null. */
    public User userBy(String referenceIdOrNameOrToken) {
        if (referenceIdOrNameOrToken == null || referenceIdOrNameOrToken.length() == 0) {
            return null;
        }
        for (User user : users.values()) {
            if (referenceIdOrNameOrToken.equals(user.referenceId) || referenceIdOrNameOrToken.equals(user.userName)
                    || referenceIdOrNameOrToken.equals(user.sessionToken)) {
                return user;
            }
        }
        return null;
    }

    // ---- OTPs ----

    /** Sends (records) a new 6-digit OTP for key and returns it. */
    public String sendOtp(String key) {
        String otp = digits(6);
        otps.put(key == null ? "" : key, otp);
        lastOtp = otp;
        return otp;
    }

    /** True when otp is the one sent for key; the OTP is used up then. */
    public boolean useOtp(String key, String otp) {
        String sent = otps.get(key == null ? "" : key);
        if (sent != null && sent.equals(otp)) {
            otps.remove(key == null ? "" : key);
            return true;
        }
        return false;
    }

    /** Whether an OTP is waiting for key. */
    public boolean otpPending(String key) {
        return otps.containsKey(key == null ? "" : key);
    }

    /** The last OTP the gateway sent (what the merchant or card holder would read on the phone). */
    public String lastOtp() {
        return lastOtp;
    }

    // ---- transactions ----

    /**
     * Records a new transaction with fresh numbers: id, gateway invoice, STAN, RRN, auth code,
     * voucher and batch, dated now.
     */
    public synchronized Trx record(String kind, String method, String user) {
        Date now = new Date();
        trxCounter++;
        Trx trx = new Trx(String.valueOf(700000000L + trxCounter), kind, method, user, now);
        trx.invoiceNo = String.format(Locale.US, "%06d", ++invoiceCounter);
        trx.stan = String.format(Locale.US, "%06d", ++stanCounter);
        // RRN: last digit of the year, day of the year, hour, then the STAN
        trx.rrn = new SimpleDateFormat("yDDDHH", Locale.US).format(now).substring(1) + trx.stan;
        trx.rrn = trx.rrn.length() > 12 ? trx.rrn.substring(trx.rrn.length() - 12) : trx.rrn;
        trx.authCode = digits(6);
        trx.voucherNo = String.valueOf(++voucherCounter);
        trx.batchNo = batchNo;
        trxs.add(trx);
        return trx;
    }

    /** All transactions, oldest first (a copy). */
    public List<Trx> all() {
        synchronized (trxs) {
            return new ArrayList<Trx>(trxs);
        }
    }

    /** The last recorded transaction, or null. */
    public Trx last() {
        synchronized (trxs) {
            return trxs.isEmpty() ? null : trxs.get(trxs.size() - 1);
        }
    }

    /** Transactions of the user (any user when "") of one of the kinds (any when none), oldest first. */
    public List<Trx> of(String user, String... kinds) {
        List<Trx> out = new ArrayList<Trx>();
        for (Trx trx : all()) {
            if ((user == null || user.length() == 0 || trx.user.equals(user)) && (kinds.length == 0 || isOneOf(trx.kind, kinds))) {
                out.add(trx);
            }
        }
        return out;
    }

    /** The transaction with that gateway id, voucher, RRN, invoice or merchant number, newest first; or null. */
    public Trx find(String user, String number, String... kinds) {
        if (number == null || number.length() == 0) {
            return null;
        }
        List<Trx> list = of(user, kinds);
        for (int i = list.size() - 1; i >= 0; i--) {
            Trx trx = list.get(i);
            if (number.equals(trx.id) || number.equals(trx.voucherNo) || number.equals(trx.rrn)
                    || number.equals(trx.invoiceNo) || number.equals(trx.merchantRef) || number.equals(trx.stan)) {
                return trx;
            }
        }
        return null;
    }

    /** Clears every transaction, session, user and OTP. */
    public synchronized void clear() {
        trxs.clear();
        users.clear();
        otps.clear();
        lastOtp = "";
    }

    // ---- numbers ----

    String digits(int count) {
        StringBuilder out = new StringBuilder();
        synchronized (random) {
            for (int i = 0; i < count; i++) {
                out.append((char) ('0' + random.nextInt(10)));
            }
        }
        return out.toString();
    }

    String hex(int count) {
        StringBuilder out = new StringBuilder();
        synchronized (random) {
            for (int i = 0; i < count; i++) {
                out.append(Character.forDigit(random.nextInt(16), 16));
            }
        }
        return out.toString().toUpperCase(Locale.US);
    }

    static boolean isOneOf(String value, String... options) {
        for (String option : options) {
            if (option.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** An amount as the SDK wrote it ("1,250.00"), or zero when it is not a number. */
    static BigDecimal amountOf(String text) {
        try {
            return new BigDecimal(text == null ? "0" : text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    static String money(BigDecimal amount) {
        return amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** Sum of the amounts of the transactions. */
    static BigDecimal total(List<Trx> list) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Trx trx : list) {
            sum = sum.add(amountOf(trx.amount));
        }
        return sum;
    }

    /** Whether two dates fall on the same day. */
    static boolean sameDay(Date a, Date b) {
        Calendar x = Calendar.getInstance();
        x.setTime(a);
        Calendar y = Calendar.getInstance();
        y.setTime(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy", "dd/MM/yy", "dd-MM-yy",
            "yyyyMMdd", "ddMMyyyy", "dd MMM yyyy", "dd-MMM-yyyy", "MM/yyyy", "MM-yyyy", "yyyy-MM", "yyyy"};

    /** A date the SDK sent (several common forms), or null when there is none or it is not a date. */
    static Date parseDate(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            java.text.ParsePosition at = new java.text.ParsePosition(0);
            Date date = format.parse(text.trim(), at);
            if (date != null && at.getIndex() == text.trim().length()) {
                return date;
            }
        }
        return null;
    }
}
