// Stand-in for the terminal's EMV L2 kernel (evretec.middleware.emvl2lib.EmvApi), a native (JNI)
// library that can't be had here. It has the members the SDK calls and runs a plain EMV flow over
// the card the test inserts, through the EmvDriverCallback the SDK gives it (-> Icc -> K21):
//   power on; application selection by the AIDs the SDK added (SELECT by AID; exact match, or
//   partial when the AID allows it; aidSelect when several match); ConfirmTransType; confirmEC
//   when the SDK supports electronic cash; GET PROCESSING OPTIONS with the PDOL; READ RECORD of
//   the AFL; panConfirm; expiry and effective dates; cardholder verification from the card's CVM
//   list (no CVM, signature, online PIN through getPin, ID check through certConfirm; offline PIN
//   is not done here and counts as failed); terminal risk management (termRiskManage's answer,
//   floor limit); terminal action analysis (TVR against the AID's TACs and the card's IACs);
//   first GENERATE AC. No offline data authentication is done (TVR byte 1 bit 8), so CAPKs are
//   only kept. Results: 1 approved offline (TC), 2 declined (AAC), 3 online (ARQC); process type
//   1 stops after selection with 0x0C (0x11 contactless) for the EC balance, 2 and 3 with 9 for
//   the card's logs; errors -1321 no card, -1322 no common application, -7 cancelled, -1444 GPO
//   refused, -1504 a command refused, -3312 out of sequence.
// onlineProcess ends an online transaction with the host's answer (1 approved, 2 declined, 3
// referral, 0 host not reached) and the issuer's data: 8A, EXTERNAL AUTHENTICATE with 91,
// scripts 71/72, second GENERATE AC; 1 approved, 2 declined.
// Every value it hands out comes from the card's answers, the SDK's parameters or the flow
// itself (TVR 95, TSI 9B, CVM results 9F34, 8A, unpredictable number 9F37).
package evretec.middleware.emvl2lib;

import android.util.Log;

import devices.emv.CardSession;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmvApi {

    private static final String TAG = "EmvApi";
    private static final byte[] ALL_ONES = {-1, -1, -1, -1, -1};

    private final EmvDriverCallback driver;
    private EmvCallback callback;
    private final List<EmvAid> aids = new ArrayList<>();
    private final List<EmvCapk> capks = new ArrayList<>();
    private EmvTermConfig termConfig = new EmvTermConfig();
    private final Map<Integer, byte[]> kernelData = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private byte debugFlag;

    private CardSession session;
    private Map<Integer, byte[]> tags = kernelData;
    private EmvAid selected;
    private boolean contactless;
    private boolean onlinePending;

    public EmvApi(EmvDriverCallback driver) {
        this.driver = driver;
    }

    public int init(byte[] packageName) {
        return packageName == null || packageName.length == 0 ? -3 : 0;
    }

    public void setCallback(EmvCallback callback) {
        this.callback = callback;
    }

    public void setDebugFlag(byte flag) {
        debugFlag = flag;
    }

    public synchronized int addAid(EmvAid aid) {
        if (aid == null || aid.getAid() == null) {
            return -3;
        }
        deleteAid(aid.getAid());
        aids.add(aid);
        return 0;
    }

    public synchronized int deleteAid(byte[] aid) {
        for (int i = 0; i < aids.size(); i++) {
            if (Arrays.equals(aids.get(i).getAid(), aid)) {
                aids.remove(i);
                return 0;
            }
        }
        return -1;
    }

    public synchronized int clearAids() {
        aids.clear();
        return 0;
    }

    public synchronized int getAidsNum() {
        return aids.size();
    }

    public synchronized EmvAid getAid(int index) {
        return index >= 0 && index < aids.size() ? aids.get(index) : null;
    }

    public synchronized int addCapk(EmvCapk capk) {
        if (capk == null || capk.getRid() == null) {
            return -3;
        }
        deleteCapk(capk.getRid(), capk.getIndex());
        capks.add(capk);
        return 0;
    }

    public synchronized int deleteCapk(byte[] rid, Integer index) {
        for (int i = 0; i < capks.size(); i++) {
            if (Arrays.equals(capks.get(i).getRid(), rid) && capks.get(i).getIndex() == (index & 0xFF)) {
                capks.remove(i);
                return 0;
            }
        }
        return -1;
    }

    public synchronized int clearCapk() {
        capks.clear();
        return 0;
    }

    public synchronized int getCapksNum() {
        return capks.size();
    }

    public synchronized EmvCapk getCapk(int index) {
        return index >= 0 && index < capks.size() ? capks.get(index) : null;
    }

    public EmvTermConfig getTermConfig() {
        return termConfig;
    }

    public void setTermConfig(EmvTermConfig config) {
        if (config != null) {
            termConfig = config;
        }
    }

    /** Puts a tag for the transactions to come (and the one running). */
    public int setKernelData(int tag, byte[] value) {
        if (value == null) {
            return -3;
        }
        kernelData.put(tag, value);
        tags.put(tag, value);
        return 0;
    }

    /** TLV of the asked tags the kernel holds (card, terminal and flow data); null when none. */
    public byte[] getKernelData(int[] asked, int maxLen) {
        byte[] tlv = CardSession.tlvOf(tags, asked);
        return tlv != null && tlv.length > maxLen ? Arrays.copyOf(tlv, maxLen) : tlv;
    }

    /** GET DATA to the card of the current session: the tag's value, or null. */
    public byte[] getDataFromIcc(int tag) {
        return session == null ? null : session.getData(tag);
    }

    /** The card's electronic cash balance (9F79, the second one DF79) in the minor unit, or -1. */
    public long getECBalance(boolean second) {
        byte[] value = getDataFromIcc(second ? 0xDF79 : 0x9F79);
        return value == null ? -1 : CardSession.fromBcd(value);
    }

    /** The electronic cash currency (9F51, the second one DF71), or null. */
    public byte[] getCurrencyCode(boolean second) {
        return getDataFromIcc(second ? 0xDF71 : 0x9F51);
    }

    /** Number of records of the card's log: type 39 the load log (DF4D), else the transaction log (9F4D). */
    public int startGetIccLog(int type) {
        return session == null ? 0 : session.logSize(logEntry(type));
    }

    public byte[] readIccLog(int type, int index) {
        if (session == null) {
            return null;
        }
        return session.logRecord(logEntry(type), type == 39 ? 0xDF4F : 0x9F4F, index + 1);
    }

    private static int logEntry(int type) {
        return type == 39 ? 0xDF4D : 0x9F4D;
    }

    /** Ends whatever transaction runs: nothing is pending any more and the card is powered down. */
    public void restProcess() {
        onlinePending = false;
        if (session != null) {
            powerDown();
        }
    }

    public int startProcess(EmvStartProcessParam p) {
        onlinePending = false;
        selected = null;
        contactless = p.mChannelType == 1;
        if ((contactless ? driver.RFPowerUp() : driver.ICCPowerOn()) != 0) {
            return -1321;
        }
        session = new CardSession(this::exchange);
        tags = session.tags;
        putTerminalData(p);

        List<EmvAidCandidate> candidates = new ArrayList<>();
        List<EmvAid> matched = new ArrayList<>();
        for (EmvAid aid : snapshot()) {
            if (!session.select(aid.getAid())) {
                continue;
            }
            byte[] name = tags.get(0x84);
            boolean partial = aid.getAppSelIndicator() == 1 && name != null && name.length >= aid.getAid().length
                    && Arrays.equals(Arrays.copyOf(name, aid.getAid().length), aid.getAid());
            if (name != null && (Arrays.equals(name, aid.getAid()) || partial)) {
                byte[] priority = tags.get(0x87);
                byte[] codeTable = tags.get(0x9F11);
                int at = 0;
                while (at < candidates.size() && rank(candidates.get(at).mPriority) <= rank(priority)) {
                    at++;
                }
                candidates.add(at, new EmvAidCandidate(name, tags.get(0x50), tags.get(0x9F12),
                        priority == null ? 0 : priority[0], codeTable == null ? 0 : codeTable[0]));
                matched.add(at, aid);
            }
        }
        if (candidates.isEmpty()) {
            return finish(-1322);
        }
        int chosen = 0;
        if (candidates.size() > 1) {
            chosen = callback.aidSelect(candidates.toArray(new EmvAidCandidate[0]), candidates.size());
            if (chosen < 0 || chosen >= candidates.size()) {
                return finish(-7);
            }
        }
        if (!session.select(candidates.get(chosen).mAid)) {
            return finish(-1504);
        }
        selected = matched.get(chosen);
        putAidData(selected);

        int process = callback.ConfirmTransType(candidates.get(chosen).mAid, p.mTransType);
        if (process == 1) {
            return contactless ? 0x11 : 0x0C;
        }
        if (process == 2 || process == 3) {
            return 9;
        }
        if (p.mIsSupportEC) {
            tags.put(0x9F7A, new byte[]{(byte) (callback.confirmEC() == 0 ? 1 : 0)});
        }
        if (!session.gpo()) {
            return finish(-1444);
        }
        if (!session.readRecords()) {
            return finish(-1504);
        }
        byte[] pan = pan();
        if (pan == null || tags.get(0x8C) == null) {
            return finish(-1504);
        }
        if (callback.panConfirm(pan) < 0) {
            return finish(-7);
        }
        processingRestrictions();
        session.tvr(1, 0x80); // offline data authentication was not performed

        int cvm = cardholderVerification(p);
        if (cvm < 0) {
            return finish(cvm);
        }
        riskManagement(p, pan);

        int cid = session.generateAc(actionAnalysis(p), 0x8C);
        if (cid < 0) {
            return finish(-1504);
        }
        session.tsi(1, 0x20);
        switch (cid & 0xC0) {
            case 0x80:
                onlinePending = true;
                return 3;
            case 0x40:
                return finish(1);
            default:
                return finish(2);
        }
    }

    /**
     * Ends the online transaction with the host's answer: result 1 approved, 2 declined, 3
     * referral (issuerReference decides), 0 host not reached (default action analysis); the
     * issuer's data gives 8A, 91 and the scripts.
     */
    public int onlineProcess(int result, byte[] issuerData) {
        if (!onlinePending || session == null) {
            return -3312;
        }
        onlinePending = false;
        Map<Integer, byte[]> issuer = new HashMap<>();
        if (issuerData != null) {
            CardSession.parse(issuerData, issuer);
        }
        boolean approve;
        if (result == 0) {
            approve = !(matches(selected.getTacDefault()) || matches(or(tags.get(0x9F0D), ALL_ONES)));
            tags.put(0x8A, "Z3".getBytes());
        } else {
            approve = result == 1 || (result == 3 && callback.issuerReference(issuerData) == 1);
            tags.put(0x8A, approve ? "00".getBytes() : "05".getBytes());
        }
        if (issuer.get(0x8A) != null && result != 0) {
            tags.put(0x8A, issuer.get(0x8A));
        }
        byte[] authData = issuer.get(0x91);
        byte[] aip = tags.get(0x82);
        if (authData != null && aip != null && (aip[0] & 0x04) != 0) {
            tags.put(0x91, authData);
            session.tsi(1, 0x10);
            if (!session.externalAuthenticate(authData)) {
                session.tvr(5, 0x40);
            }
        }
        Map<Integer, List<byte[]>> scripts = CardSession.scripts(issuerData);
        if (!scripts.isEmpty()) {
            session.tsi(1, 0x04);
        }
        if (!session.runScripts(scripts, 0x71)) {
            session.tvr(5, 0x20);
        }
        int cid = session.generateAc(approve ? 0x40 : 0x00, 0x8D);
        if (!session.runScripts(scripts, 0x72)) {
            session.tvr(5, 0x10);
        }
        if (cid < 0) {
            return finish(-1504);
        }
        return finish((cid & 0xC0) == 0x40 ? 1 : 2);
    }

    private synchronized List<EmvAid> snapshot() {
        return new ArrayList<>(aids);
    }

    private void putTerminalData(EmvStartProcessParam p) {
        tags.put(0x9F02, CardSession.bcd(p.mTransAmt, 6));
        tags.put(0x9F03, CardSession.bcd(p.mCashbackAmt, 6));
        if (p.mTransDate != null && p.mTransDate.length >= 3) {
            tags.put(0x9A, Arrays.copyOfRange(p.mTransDate, p.mTransDate.length - 3, p.mTransDate.length));
        }
        put(0x9F21, p.mTransTime);
        tags.put(0x9C, new byte[]{p.mTag9CValue});
        tags.put(0x9F41, CardSession.bcd(p.mSeqNo, 4));
        put(0x5F2A, or(p.mTransCurrCode, termConfig.getTransCurrCode()));
        put(0x9F1A, or(p.mTermCountryCode, termConfig.getCountryCode()));
        put(0x9F33, or(p.mCap, termConfig.getCapability()));
        put(0x9F40, or(p.mAddCap, termConfig.getExtCapability()));
        put(0x9F35, or(p.mType, termConfig.getTermType() == 0 ? null : new byte[]{(byte) termConfig.getTermType()}));
        put(0x9F1E, p.mIfdSerialNum);
        put(0x9F16, termConfig.getMerchId());
        put(0x9F1C, termConfig.getTermId());
        put(0x9F4E, termConfig.getMerchName());
        put(0x9F15, termConfig.getMerchCateCode());
        put(0x9F3C, termConfig.getReferCurrCode());
        byte[] unpredictable = new byte[4];
        random.nextBytes(unpredictable);
        tags.put(0x9F37, unpredictable);
        tags.putAll(kernelData);
    }

    private void putAidData(EmvAid aid) {
        tags.put(0x9F06, aid.getAid());
        put(0x9F09, aid.getAppVer());
        put(0x9F1B, aid.getFloorLimit());
        put(0x9F01, aid.getAcq_id());
        putIfAbsent(0x5F2A, aid.getTranscurrcode());
        putIfAbsent(0x9F1A, aid.getTermcountrycode());
        putIfAbsent(0x9F33, aid.getCap());
        putIfAbsent(0x9F40, aid.getAddcap());
        putIfAbsent(0x9F35, aid.getType() == 0 ? null : new byte[]{aid.getType()});
    }

    /** Expired (5F24) or not yet effective (5F25) application, application versions (9F08/9F09). */
    private void processingRestrictions() {
        long today = CardSession.fromBcd(or(tags.get(0x9A), new byte[3]));
        byte[] expiry = tags.get(0x5F24);
        if (expiry != null && CardSession.fromBcd(expiry) < today) {
            session.tvr(2, 0x40);
        }
        byte[] effective = tags.get(0x5F25);
        if (effective != null && CardSession.fromBcd(effective) > today) {
            session.tvr(2, 0x20);
        }
        byte[] cardVersion = tags.get(0x9F08);
        if (cardVersion != null && tags.get(0x9F09) != null && !Arrays.equals(cardVersion, tags.get(0x9F09))) {
            session.tvr(2, 0x80);
        }
    }

    /** The card's CVM list, rule by rule; 0 when done, or the abort code of a cancelled PIN entry. */
    private int cardholderVerification(EmvStartProcessParam p) {
        byte[] aip = tags.get(0x82);
        byte[] list = tags.get(0x8E);
        if (aip == null || (aip[0] & 0x10) == 0 || list == null || list.length < 10) {
            tags.put(0x9F34, new byte[]{0x3F, 0x00, 0x00});
            return 0;
        }
        session.tsi(1, 0x40);
        long x = CardSession.binary(Arrays.copyOf(list, 4));
        long y = CardSession.binary(Arrays.copyOfRange(list, 4, 8));
        for (int i = 8; i + 1 < list.length; i += 2) {
            int code = list[i] & 0x3F;
            if (!conditionMet(list[i + 1] & 0xFF, code, x, y, p)) {
                continue;
            }
            int outcome = perform(code);
            if (outcome < 0) {
                return outcome;
            }
            if (outcome == 1) {
                byte result = (byte) (code == 0x1F || code == 0x20 ? 0x02 : 0x00);
                tags.put(0x9F34, new byte[]{list[i], list[i + 1], result});
                return 0;
            }
            if ((list[i] & 0x40) == 0) {
                break;
            }
        }
        session.tvr(3, 0x80);
        tags.put(0x9F34, new byte[]{0x3F, 0x00, 0x01});
        return 0;
    }

    private boolean conditionMet(int condition, int code, long x, long y, EmvStartProcessParam p) {
        boolean appCurrency = Arrays.equals(tags.get(0x9F42), tags.get(0x5F2A));
        switch (condition) {
            case 0x00:
                return true;
            case 0x02:
                return p.mCashbackAmt == 0;
            case 0x03:
                return supported(code);
            case 0x05:
                return p.mCashbackAmt > 0;
            case 0x06:
                return appCurrency && p.mTransAmt < x;
            case 0x07:
                return appCurrency && p.mTransAmt > x;
            case 0x08:
                return appCurrency && p.mTransAmt < y;
            case 0x09:
                return appCurrency && p.mTransAmt > y;
            default:
                return false;
        }
    }

    /** Whether the terminal capabilities (9F33 byte 2) name this CVM. */
    private boolean supported(int code) {
        byte[] cap = tags.get(0x9F33);
        int bits = cap == null || cap.length < 2 ? 0 : cap[1] & 0xFF;
        switch (code) {
            case 0x02:
                return (bits & 0x40) != 0;
            case 0x1E:
                return (bits & 0x20) != 0;
            case 0x1F:
                return (bits & 0x08) != 0;
            case 0x20:
                return (bits & 0x01) != 0;
            default:
                return false;
        }
    }

    /** 1 the CVM succeeded, 0 it failed, negative the cardholder cancelled. */
    private int perform(int code) {
        if (!supported(code)) {
            return 0;
        }
        switch (code) {
            case 0x02: {
                EmvCallbackGetPinResult pin = callback.getPin(3, 0);
                int error = pin == null ? -1 : pin.getErrorCode();
                if (error == 0) {
                    session.tvr(3, 0x04); // online PIN entered
                    return 1;
                }
                if (error == -2) {
                    session.tvr(3, 0x08); // PIN pad present, PIN not entered
                    return 0;
                }
                return error < 0 ? error : 0;
            }
            case 0x20: {
                byte[] type = tags.get(0x9F62);
                int answer = callback.certConfirm(type == null ? 0 : type[0], tags.get(0x9F61));
                return answer < 0 ? answer : answer == 1 ? 1 : 0;
            }
            default: // signature, no CVM
                return 1;
        }
    }

    private void riskManagement(EmvStartProcessParam p, byte[] pan) {
        byte[] seq = tags.get(0x5F34);
        EmvRiskManageResult risk = callback.termRiskManage(pan, seq == null ? -1 : (int) CardSession.fromBcd(seq));
        long logged = 0;
        if (risk != null) {
            logged = Math.max(0, risk.getLogAmount());
            if (risk.isInBlack() == 1) {
                session.tvr(1, 0x10);
            }
        }
        byte[] floor = tags.get(0x9F1B);
        if (floor != null && p.mTransAmt + logged >= CardSession.binary(floor)) {
            session.tvr(4, 0x80);
        }
        if (p.mIsPbocForceOnline) {
            session.tvr(4, 0x08);
        }
        session.tsi(1, 0x08);
    }

    /** Terminal action analysis: the cryptogram to ask for (00 AAC, 80 ARQC, 40 TC). */
    private int actionAnalysis(EmvStartProcessParam p) {
        if (matches(selected.getTacDenial()) || matches(tags.get(0x9F0E))) {
            return 0x00;
        }
        if (p.mIsPbocForceOnline || matches(selected.getTacOnline()) || matches(or(tags.get(0x9F0F), ALL_ONES))) {
            return 0x80;
        }
        return 0x40;
    }

    private boolean matches(byte[] actionCode) {
        byte[] tvr = tags.get(0x95);
        for (int i = 0; actionCode != null && i < Math.min(5, actionCode.length); i++) {
            if ((tvr[i] & actionCode[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    /** The PAN (5A), or the one in the track 2 equivalent data (57). */
    private byte[] pan() {
        byte[] pan = tags.get(0x5A);
        byte[] track2 = tags.get(0x57);
        if (pan == null && track2 != null) {
            StringBuilder hex = new StringBuilder();
            for (byte b : track2) {
                hex.append(String.format("%02X", b));
            }
            String digits = hex.substring(0, Math.max(0, hex.indexOf("D")));
            if (digits.length() % 2 == 1) {
                digits += "F";
            }
            pan = new byte[digits.length() / 2];
            for (int i = 0; i < pan.length; i++) {
                pan[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
            }
            tags.put(0x5A, pan);
        }
        return pan;
    }

    private int finish(int result) {
        powerDown();
        return result;
    }

    private void powerDown() {
        if (contactless) {
            driver.RFPowerDown();
        } else {
            driver.ICCPowerDown();
        }
    }

    private byte[] exchange(byte[] command) {
        byte[] answer = new byte[512];
        int n = contactless ? driver.RFApduExchange(command, answer) : driver.ICCApduExchange(command, answer);
        if (debugFlag != 0) {
            Log.d(TAG, hex(command) + " -> " + (n < 0 ? String.valueOf(n) : hex(Arrays.copyOf(answer, n))));
        }
        return n < 0 ? null : Arrays.copyOf(answer, n);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    private static int rank(byte[] priority) {
        return rank(priority == null ? 0 : priority[0]);
    }

    private static int rank(byte priority) {
        int p = priority & 0x0F;
        return p == 0 ? 16 : p;
    }

    private void put(int tag, byte[] value) {
        if (value != null) {
            tags.put(tag, value);
        }
    }

    private void putIfAbsent(int tag, byte[] value) {
        if (value != null) {
            tags.putIfAbsent(tag, value);
        }
    }

    private static byte[] or(byte[] first, byte[] second) {
        return first != null ? first : second;
    }
}
