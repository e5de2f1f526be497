// Stand-in for the welbera EMV level-2 kernel, a native (JNI) library of the terminal that can't
// be had here. It has exactly the members the SDK calls and runs a plain contact EMV flow over the
// card in the reader, through the EmvDriverCallback the SDK hands it:
//   power on; application selection from the terminal's AID list (SELECT by AID, the app chooses
//   through aidSelect when card and terminal share several); GET PROCESSING OPTIONS with the PDOL
//   data; READ RECORD for every AFL entry; cardholder verification from the card's CVM list (8E):
//   no CVM, signature, online PIN and plaintext offline PIN (VERIFY) are done, the PIN coming from
//   the callback's getPin; terminal risk management (floor limit, and the app's termRiskManage
//   answer); terminal action analysis (TVR against the TACs of the AID and the card's IACs);
//   GENERATE AC. No offline data authentication is done (TVR byte 1 bit 8 is set), so the CAPKs
//   are only kept. Results: 0 approved (TC), 3 go online (ARQC), 4 declined (AAC), -1 error.
//   onlineProcess completes an online transaction with the issuer's answer: 8A, EXTERNAL
//   AUTHENTICATE with 91, issuer scripts 71/72 and the second GENERATE AC. Its results are those
//   EmvL2.twiceAuthorization maps (and the SDK's result wrapper maps -1 to a decline): 0 the card
//   approved (TC), -1 it declined (AAC), -2 not completed (no online transaction, card gone).
//   The contactless channel runs the same flow over RFApduExchange.
// Every tag value the kernel hands out comes from the card's answers, from the SDK's parameters or
// from the kernel's own flow (TVR 95, TSI 9B, CVM results 9F34, 8A, unpredictable number 9F37).
//
// doCommand takes the VI218 keypad command set, framed by com.welbera.keypos.BluetoothSend:
//   STX(02) LEN(2, high first) INS P1 P2 Lc data ETX(03) LRC (XOR of the bytes after STX up to
//   and including ETX); Lc is one byte, or 00 and two bytes for more than 255 data bytes.
// The answer is the data followed by SW1 SW2 (6700 for a bad frame, 6D00 an unknown INS, 6A86 bad
// P1/P2, 6A80 bad data, 6985 nothing to answer with).
//   44 00 11 add an AID record: AID (length first), a selection byte, DDOL and TDOL (length first),
//            application version (2), ten bytes of limits whose first four are the floor limit,
//            TAC denial, TAC online, TAC default (5 each), the rest kept unread
//   44 00 22 clear the AIDs;  44 01 11 add a CAPK (TLV: 9F06 RID, 9F22 index, DF05 expiry,
//            DF02 modulus, DF04 exponent, DF03 hash, DF07 1 RSA / 4 SM2);  44 01 22 clear them
//   44 02 00 set the serial number (data);  44 02 01 give it
//   41 xx 00 start a transaction; data: TLV 9F02 amount (BCD), 9C type, optionally 9A date,
//            9F21 time, 5F2A currency. P1 is the card kinds offered (as setStartTransFiled55P1
//            gave them) XOR the one found: 06 a swiped card (readMC; answer 5A and the track-2
//            data 57 encrypted with the track key), 05 the chip card, 03 a contactless card
//            (answer: the field-55 tags and the card data 5A 57 5F24 5F34 after the EMV flow)
//   41 xx 01 the issuer's answer (TLV 8A, 91, 71, 72): answer 9F26 9F27 95 9B 8A
//   41 xx 02 end the transaction (power the card down);  41 xx 03 give the tags listed in the data
// In this mode PIN entry, application choice and the track key go through the Vi218ModeCallBack.
package com.welbera.middleware.emvl2lib;

import android.util.Log;

import com.evretec.smartposapi.magcard.CardInfo;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import evretec.middleware.emvl2lib.EmvCapk;
import evretec.middleware.emvl2lib.EmvPubkey;
import evretec.middleware.emvl2lib.EmvRsaPubkey;
import evretec.middleware.emvl2lib.EmvSm2Pubkey;

public class EmvApi {
    private static final String TAG = "EmvApi";

    private static final int APPROVED = 0, ONLINE = 3, DECLINED = 4, ERROR = -1;
    /** onlineProcess results: the card's TC, its AAC, and no second GENERATE AC answered. */
    private static final int ONLINE_APPROVED = 0, ONLINE_DECLINED = -1, ONLINE_FAILED = -2;
    /** AID list types: 0 both interfaces, 1 contact only, 2 contactless only. */
    private static final int AID_ANY = 0, AID_CONTACT = 1, AID_CONTACTLESS = 2;
    /** The tags a VI218 transaction answer carries (field 55 and the card data). */
    private static final int[] FIELD55 = {0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A,
            0x9C, 0x9F02, 0x5F2A, 0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x9F1E, 0x84,
            0x9F09, 0x9F41, 0x5A, 0x57, 0x5F24, 0x5F34};

    private final EmvDriverCallback driver;
    private EmvCallback callback;
    private Vi218ModeCallBack vi218;
    /** True while doCommand runs a transaction: the VI218 callback answers then. */
    private volatile boolean vi218Run;
    private byte startP1;
    private byte[] serialNumber;
    private byte debugFlag;

    private final List<Object[]> aids = new CopyOnWriteArrayList<>(); // {EmvAid, Integer type}
    private final Map<String, EmvCapk> capks = new LinkedHashMap<>();
    private EmvTermConfig termConfig = new EmvTermConfig();
    private RupayServiceConfig rupayConfig;

    /** The transaction's data: terminal data, the card's answers and the kernel's results. */
    private final Map<Integer, byte[]> data = new ConcurrentHashMap<>();
    private EmvAid selectedAid;
    private boolean contactless;
    private boolean cardOn;
    private volatile boolean aborted;
    private final SecureRandom random = new SecureRandom();

    public EmvApi(EmvDriverCallback driver) {
        this.driver = driver;
    }

    // ---------------------------------------------------------------- set-up and parameters

    /**
     * Readies the parameter store. The stand-in keeps its parameters in memory for the process's
     * life, so there is nothing to load: it drops a transaction left over.
     */
    public void initFlash() {
        restProcess();
    }

    /** As initFlash, for the VI218 command set (also forgets the card kinds last offered). */
    public void Vi218_InitFlash() {
        restProcess();
        startP1 = 0;
    }

    public synchronized int resetAllParam() {
        aids.clear();
        capks.clear();
        termConfig = new EmvTermConfig();
        rupayConfig = null;
        return 0;
    }

    public void setCallback(EmvCallback callback) {
        this.callback = callback;
    }

    public void set218ModeCallback(Vi218ModeCallBack callback) {
        this.vi218 = callback;
    }

    public void setStartTransFiled55P1(byte p1) {
        startP1 = p1;
    }

    public void setDebugFlag(byte flag) {
        debugFlag = flag;
    }

    public int addAid(EmvAid aid) {
        return addAidByType(aid, AID_ANY);
    }

    /** @param type 0 both interfaces, 1 contact only, 2 contactless only */
    public synchronized int addAidByType(EmvAid aid, int type) {
        if (aid == null || aid.getAid() == null || aid.getAid().length < 5) {
            return -1;
        }
        for (Object[] a : aids) {
            if ((Integer) a[1] == type && Arrays.equals(((EmvAid) a[0]).getAid(), aid.getAid())) {
                aids.remove(a);
            }
        }
        aids.add(new Object[]{aid, type});
        return 0;
    }

    /** 0 when the AID was held (under any type), -1 when not. */
    public synchronized int deleteAid(byte[] aid) {
        boolean found = false;
        for (Object[] a : aids) {
            if (Arrays.equals(((EmvAid) a[0]).getAid(), aid)) {
                aids.remove(a);
                found = true;
            }
        }
        return found ? 0 : -1;
    }

    public synchronized int clearAids() {
        aids.clear();
        return 0;
    }

    public synchronized int getAidsNum(int type) {
        int n = 0;
        for (Object[] a : aids) {
            if ((Integer) a[1] == type) {
                n++;
            }
        }
        return n;
    }

    /** Keeps the key by RID and index (the RSA key, or null for an SM2 key, comes with it). */
    public synchronized int addCapk(EmvCapk capk, EmvRsaPubkey rsaKey) {
        if (capk == null || capk.getRid() == null || capk.getPubkey() == null) {
            return -1;
        }
        capks.put(hex(capk.getRid()) + String.format("%02X", capk.getIndex()), capk);
        return 0;
    }

    public synchronized int clearCapk() {
        capks.clear();
        return 0;
    }

    public synchronized int getCapksNum() {
        return capks.size();
    }

    public synchronized int setRupayServiceConfig(RupayServiceConfig config, byte[] prMacqNonLegacies) {
        if (config == null) {
            return -1;
        }
        rupayConfig = config;
        return 0;
    }

    public synchronized RupayServiceConfig getRupayServiceConfig() {
        return rupayConfig;
    }

    public synchronized EmvTermConfig getTermConfig() {
        return termConfig;
    }

    public synchronized void setTermConfig(EmvTermConfig config) {
        termConfig = config != null ? config : new EmvTermConfig();
    }

    public synchronized int resetTermConfig() {
        termConfig = new EmvTermConfig();
        return 0;
    }

    // ---------------------------------------------------------------- transaction data

    /**
     * The listed tags as TLV, in order, from the transaction's data; a tag 0 ends the list, tags
     * not held are left out. Null when none is held.
     */
    public byte[] getKernelData(int[] tags, int maxLen) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int tag : tags) {
            if (tag == 0) {
                break;
            }
            byte[] v = data.get(tag);
            if (v != null) {
                byte[] tlv = tlv(tag, v);
                if (out.size() + tlv.length <= maxLen) {
                    out.write(tlv, 0, tlv.length);
                }
            }
        }
        return out.size() == 0 ? null : out.toByteArray();
    }

    public int setKernelData(int tag, byte[] value) {
        if (value == null) {
            data.remove(tag);
        } else {
            data.put(tag, value);
        }
        return 0;
    }

    /** Type 1: the PIN block the app collected itself; the app also gets it, and the flow here does not use it. */
    public void setCoreData(int type, byte[] value) {
    }

    /** GET DATA to the card: its TLV answer, or null when the card has no such object. */
    public byte[] getDataFromIcc(int tag) {
        byte[] r = apdu(new byte[]{(byte) 0x80, (byte) 0xCA, (byte) (tag >> 8), (byte) tag, 0x00});
        return ok(r) ? body(r) : null;
    }

    /** Abandons the running transaction and powers the card down. */
    public void restProcess() {
        aborted = true;
        powerDown();
        data.clear();
        selectedAid = null;
    }

    /** The card is tapped again after going online: 0 when it is in the field and active. */
    public int I80_EMV_SecondTap() {
        if (driver.PiccPresent() != 1 || driver.PiccActivate() != 0) {
            return -1;
        }
        contactless = true;
        cardOn = true;
        return 0;
    }

    // ---------------------------------------------------------------- the EMV flow

    public int startProcess(EmvStartProcessParam p) {
        aborted = false;
        data.clear();
        selectedAid = null;
        contactless = p.mChannelType == 1;
        setTerminalData(p);
        int ret = runFlow(p);
        if (ret != ONLINE) {
            powerDown();
        }
        Log.d(TAG, "startProcess: " + ret);
        return ret;
    }

    private int runFlow(EmvStartProcessParam p) {
        if (contactless) {
            if (driver.PiccPresent() != 1 || driver.PiccActivate() != 0) {
                return ERROR;
            }
        } else if (driver.ICCardPresent() != 1 || driver.ICCPowerOn() != 0) {
            return ERROR;
        }
        cardOn = true;
        if (!selectApplication() || aborted) {
            return ERROR;
        }
        // GET PROCESSING OPTIONS
        byte[] pdolData = dolData(data.get(0x9F38));
        byte[] gpo = apdu(command(0x80, 0xA8, 0x00, 0x00, concat(new byte[]{(byte) 0x83,
                (byte) pdolData.length}, pdolData)));
        if (!ok(gpo) || aborted) {
            return ERROR;
        }
        byte[] body = body(gpo);
        if ((body[0] & 0xFF) == 0x80 && body.length >= 4) {
            int len = body[1] & 0xFF;
            data.put(0x82, Arrays.copyOfRange(body, 2, 4));
            data.put(0x94, Arrays.copyOfRange(body, 4, 2 + len));
        } else {
            parse(body, data);
        }
        if (!readRecords() || aborted) {
            return ERROR;
        }
        byte[] pan = panDigits();
        if (pan == null) {
            return ERROR;
        }
        // This stub does no processing restrictions (application version, effective and expiry
        // dates, usage control), so those TVR byte 2 bits stay clear; an EMV level-2 kernel always
        // runs that step before cardholder verification.
        setBit(0x95, 0, 0x80); // offline data authentication not performed
        verifyCardholder(pan);
        riskManagement(pan);
        if (aborted) {
            return ERROR;
        }
        // terminal action analysis, then the first GENERATE AC
        byte[] tvr = data.get(0x95);
        int p1;
        if (matches(tvr, selectedAid.getTacDenial(), data.get(0x9F0E), false)) {
            p1 = 0x00;
        } else if (p.mIsPbocForceOnline
                || matches(tvr, selectedAid.getTacOnline(), data.get(0x9F0F), true)) {
            p1 = 0x80;
        } else {
            p1 = 0x40;
        }
        int cid = generateAc(p1, data.get(0x8C));
        setBit(0x9B, 0, 0x20); // card risk management performed
        if (cid < 0) {
            return ERROR;
        }
        if (cid == 0x80) {
            return ONLINE;
        }
        data.put(0x8A, (cid == 0x40 ? "Y1" : "Z1").getBytes());
        return cid == 0x40 ? APPROVED : DECLINED;
    }

    /**
     * Completes a transaction that went online with the issuer's answer.
     *
     * @param respCode the authorisation response code (8A) in ASCII, "00" approved
     * @param field55  the issuer's TLV data (91, 71, 72), may be empty
     * @return 0 approved by the card (TC), -1 declined (AAC), -2 no online transaction or error
     */
    public int onlineProcess(byte[] respCode, byte[] field55) {
        byte[] cid = data.get(0x9F27);
        if (!cardOn || cid == null || (cid[0] & 0xC0) != 0x80 || respCode == null) {
            return ONLINE_FAILED;
        }
        data.put(0x8A, respCode);
        Map<Integer, byte[]> issuer = new LinkedHashMap<>();
        if (field55 != null) {
            parseTop(field55, issuer);
        }
        byte[] iad = issuer.get(0x91);
        if (iad != null) {
            data.put(0x91, iad);
            byte[] r = apdu(noLe(command(0x00, 0x82, 0x00, 0x00, iad)));
            if (!ok(r)) {
                setBit(0x95, 4, 0x40); // issuer authentication failed
            }
            setBit(0x9B, 0, 0x10);
        }
        runScript(issuer.get(0x71), 0x20);
        boolean approve = "00".equals(new String(respCode));
        int result = generateAc(approve ? 0x40 : 0x00, data.get(0x8D));
        runScript(issuer.get(0x72), 0x10);
        powerDown();
        if (result < 0) {
            return ONLINE_FAILED;
        }
        return result == 0x40 ? ONLINE_APPROVED : ONLINE_DECLINED;
    }

    private void setTerminalData(EmvStartProcessParam p) {
        Date now = new Date();
        data.put(0x9F02, bcd(p.mTransAmt, 6));
        data.put(0x9F03, bcd(p.mCashbackAmt, 6));
        data.put(0x9A, p.mTransDate != null ? p.mTransDate : bcdText(new SimpleDateFormat("yyMMdd", Locale.US).format(now)));
        data.put(0x9F21, p.mTransTime != null ? p.mTransTime : bcdText(new SimpleDateFormat("HHmmss", Locale.US).format(now)));
        data.put(0x9C, new byte[]{p.mTag9CValue});
        data.put(0x9F41, bcd(p.mSeqNo, 4));
        byte[] un = new byte[4];
        random.nextBytes(un);
        data.put(0x9F37, un);
        data.put(0x95, new byte[5]);
        data.put(0x9B, new byte[2]);
        EmvTermConfig c = getTermConfig();
        putFirst(0x5F2A, p.mTransCurrCode);
        putFirst(0x9F1A, p.mTermCountryCode, c.getTermCountryCode());
        putFirst(0x9F33, p.mCap, c.getTermCap());
        putFirst(0x9F40, p.mAddCap, c.getAdditionalTermCap());
        putFirst(0x9F35, p.mType, c.getTermType() != 0 ? new byte[]{c.getTermType()} : null);
        putFirst(0x9F1E, p.mIfdSerialNum);
        putFirst(0x9F15, c.getMerchantCategoryCode());
        putFirst(0x9F16, c.getMerchantID());
        putFirst(0x9F4E, c.getMerchantName());
        putFirst(0x9F1C, c.getTermID());
    }

    /** Puts the first non-null value, unless the tag already has one. */
    private void putFirst(int tag, byte[]... values) {
        if (data.containsKey(tag)) {
            return;
        }
        for (byte[] v : values) {
            if (v != null && v.length > 0) {
                data.put(tag, v);
                return;
            }
        }
    }

    private boolean selectApplication() {
        int skip = contactless ? AID_CONTACT : AID_CONTACTLESS;
        List<EmvAid> found = new ArrayList<>();
        List<Map<Integer, byte[]>> fcis = new ArrayList<>();
        for (Object[] a : aids) {
            EmvAid aid = (EmvAid) a[0];
            if ((Integer) a[1] == skip) {
                continue;
            }
            byte[] r = apdu(command(0x00, 0xA4, 0x04, 0x00, aid.getAid()));
            if (ok(r)) {
                Map<Integer, byte[]> fci = new LinkedHashMap<>();
                parse(body(r), fci);
                found.add(aid);
                fcis.add(fci);
            }
        }
        if (found.isEmpty()) {
            return false;
        }
        int chosen = 0;
        if (found.size() > 1) {
            String[] labels = new String[found.size()];
            for (int i = 0; i < labels.length; i++) {
                byte[] label = fcis.get(i).get(0x50);
                labels[i] = label != null ? new String(label) : hex(found.get(i).getAid());
            }
            chosen = chooseApplication(labels) - 1;
            if (chosen < 0 || chosen >= labels.length) {
                return false;
            }
        }
        // the card's current application may be another one tried after it: select it again
        if (!ok(apdu(command(0x00, 0xA4, 0x04, 0x00, found.get(chosen).getAid())))) {
            return false;
        }
        selectedAid = found.get(chosen);
        data.putAll(fcis.get(chosen));
        data.put(0x9F06, selectedAid.getAid());
        data.put(0x4F, selectedAid.getAid());
        putFirst(0x9F09, selectedAid.getAppVer());
        putFirst(0x5F2A, selectedAid.getTransCurrCode());
        putFirst(0x9F1A, selectedAid.getTermCountryCode());
        putFirst(0x9F33, selectedAid.getCap());
        putFirst(0x9F40, selectedAid.getAddCap());
        putFirst(0x9F35, selectedAid.getType() != 0 ? new byte[]{selectedAid.getType()} : null);
        putFirst(0x9F66, selectedAid.getTermTTQ());
        putFirst(0x9F1B, selectedAid.getFloorLimit());
        return true;
    }

    private boolean readRecords() {
        byte[] afl = data.get(0x94);
        if (afl == null) {
            return false;
        }
        for (int i = 0; i + 3 < afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int rec = afl[i + 1] & 0xFF; rec <= (afl[i + 2] & 0xFF); rec++) {
                byte[] r = apdu(new byte[]{0x00, (byte) 0xB2, (byte) rec, (byte) ((sfi << 3) | 4), 0x00});
                if (!ok(r) || (r[0] & 0xFF) != 0x70) {
                    return false;
                }
                parse(body(r), data);
            }
        }
        return true;
    }

    /** The card number as ASCII digits, from 5A or else from the track-2 data 57. */
    private byte[] panDigits() {
        byte[] v = data.get(0x5A);
        String digits = v != null ? hex(v) : (data.get(0x57) != null ? hex(data.get(0x57)) : null);
        if (digits == null) {
            return null;
        }
        int end = v != null ? digits.indexOf('F') : digits.indexOf('D');
        return (end >= 0 ? digits.substring(0, end) : digits).getBytes();
    }

    private void verifyCardholder(byte[] pan) {
        byte[] aip = data.get(0x82);
        byte[] list = data.get(0x8E);
        if (aip == null || (aip[0] & 0x10) == 0 || list == null || list.length < 10) {
            data.put(0x9F34, new byte[]{0x3F, 0x00, 0x00});
            return;
        }
        setBit(0x9B, 0, 0x40);
        long x = num(list, 0), y = num(list, 4);
        for (int i = 8; i + 1 < list.length; i += 2) {
            int method = list[i] & 0x3F;
            boolean next = (list[i] & 0x40) != 0;
            if (!conditionMet(list[i + 1] & 0xFF, x, y)) {
                continue;
            }
            int outcome; // 2 successful, 0 unknown, 1 failed
            if (method == 0x1F) {
                outcome = 2;
            } else if (method == 0x1E) {
                outcome = 0;
            } else if (method == 0x02) {
                EmvCallbackGetPinResult pin = askPin(3, 0, pan);
                if (entered(pin)) {
                    setBit(0x95, 2, 0x04); // online PIN entered
                    outcome = 0;
                } else {
                    setBit(0x95, 2, 0x08); // PIN pad present but PIN not entered
                    outcome = 1;
                }
            } else if (method == 0x01) {
                outcome = offlinePin(pan);
            } else {
                // In this stub the enciphered offline PIN codes (03, 04, 05) also come here and
                // set the unrecognised-CVM bit; an EMV kernel knows those codes and sets this bit
                // only for codes it does not recognise.
                setBit(0x95, 2, 0x40); // unrecognised CVM
                outcome = 1;
            }
            if (outcome == 1 && next) {
                continue;
            }
            if (outcome == 1) {
                setBit(0x95, 2, 0x80);
            }
            data.put(0x9F34, new byte[]{list[i], list[i + 1], (byte) outcome});
            return;
        }
        setBit(0x95, 2, 0x80); // cardholder verification not successful
        data.put(0x9F34, new byte[]{0x3F, 0x00, 0x01});
    }

    /** Plaintext offline PIN: the PIN block (ISO format 2) from the app goes to the card. */
    private int offlinePin(byte[] pan) {
        byte[] ptc = getDataFromIcc(0x9F17);
        int tries = ptc != null && ptc.length >= 4 ? ptc[3] & 0xFF : 3;
        if (tries == 0) {
            setBit(0x95, 2, 0x20); // PIN try limit exceeded
            return 1;
        }
        EmvCallbackGetPinResult pin = askPin(1, tries, pan);
        if (!entered(pin) || pin.getResult().length != 8) {
            setBit(0x95, 2, 0x08);
            return 1;
        }
        byte[] r = apdu(noLe(command(0x00, 0x20, 0x00, 0x80, pin.getResult())));
        if (ok(r)) {
            return 2;
        }
        if (r != null && r.length >= 2 && (r[r.length - 2] & 0xFF) == 0x63 && (r[r.length - 1] & 0x0F) == 0) {
            setBit(0x95, 2, 0x20);
        }
        return 1;
    }

    private boolean conditionMet(int condition, long x, long y) {
        long amount = bcdToLong(data.get(0x9F02));
        switch (condition) {
            case 0x00: // always
            // This stub counts condition 03 as met whatever 9F33 says; an EMV kernel counts it as
            // met only when the terminal capabilities support that method.
            case 0x03: // if the terminal supports the method
                return true;
            case 0x02: // not cash, not with cashback
                return bcdToLong(data.get(0x9F03)) == 0;
            case 0x06: return amount < x;
            case 0x07: return amount > x;
            case 0x08: return amount < y;
            case 0x09: return amount > y;
            default: // cash and cashback transactions
                return false;
        }
    }

    private void riskManagement(byte[] pan) {
        byte[] psn = data.get(0x5F34);
        EmvRiskManageResult risk = riskData(pan, psn != null ? (int) bcdToLong(psn) : -1);
        long logged = 0;
        if (risk != null) {
            logged = risk.getLogAmount();
            if (risk.isInBlack() == 1) {
                setBit(0x95, 0, 0x10); // card on the exception file
            }
        }
        byte[] floor = selectedAid.getFloorLimit();
        // Only the floor limit is checked in this stub; an EMV kernel's terminal risk management
        // also does random transaction selection, and velocity checking when the card gives its
        // offline limits.
        if (bcdToLong(data.get(0x9F02)) + logged >= num(floor, 0)) {
            setBit(0x95, 3, 0x80); // over the floor limit
        }
        setBit(0x9B, 0, 0x08);
    }

    /** GENERATE AC; the card's cryptogram information (9F27) masked to its type, -1 on error. */
    private int generateAc(int p1, byte[] cdol) {
        if (cdol == null) {
            return -1;
        }
        byte[] r = apdu(command(0x80, 0xAE, p1, 0x00, dolData(cdol)));
        if (!ok(r)) {
            return -1;
        }
        byte[] b = body(r);
        if ((b[0] & 0xFF) == 0x80 && b.length >= 13) {
            int end = 2 + (b[1] & 0xFF);
            data.put(0x9F27, new byte[]{b[2]});
            data.put(0x9F36, Arrays.copyOfRange(b, 3, 5));
            data.put(0x9F26, Arrays.copyOfRange(b, 5, 13));
            if (end > 13) {
                data.put(0x9F10, Arrays.copyOfRange(b, 13, end));
            }
        } else {
            parse(b, data);
        }
        byte[] cid = data.get(0x9F27);
        return cid == null ? -1 : cid[0] & 0xC0;
    }

    /** Sends the commands (86) of an issuer script; a failure sets the given TVR byte-5 bit. */
    private void runScript(byte[] script, int failBit) {
        if (script == null) {
            return;
        }
        int off = 0;
        while (off < script.length) {
            int[] th = header(script, off);
            if (th == null) {
                break;
            }
            if (th[0] == 0x86 && !ok(apdu(Arrays.copyOfRange(script, th[2], th[2] + th[1])))) {
                setBit(0x95, 4, failBit);
            }
            off = th[2] + th[1];
        }
        setBit(0x9B, 0, 0x04);
    }

    // ---------------------------------------------------------------- who answers the questions

    private EmvCallbackGetPinResult askPin(int type, int tries, byte[] pan) {
        if (vi218Run && vi218 != null) {
            return vi218.getPin(type, 0, pan);
        }
        return callback != null ? callback.getPin(type, tries) : null;
    }

    private int chooseApplication(String[] labels) {
        if (vi218Run && vi218 != null) {
            return vi218.aidSelect(labels);
        }
        return callback != null ? callback.aidSelect(labels) : 1;
    }

    private EmvRiskManageResult riskData(byte[] pan, int psn) {
        if (vi218Run || callback == null) {
            return null;
        }
        return callback.termRiskManage(pan, psn);
    }

    private static boolean entered(EmvCallbackGetPinResult pin) {
        return pin != null && pin.getErrorCode() == 0 && pin.getResult() != null && pin.getResult().length > 0;
    }

    // ---------------------------------------------------------------- VI218 command set

    public synchronized byte[] doCommand(byte[] frame) {
        if (frame == null || frame.length < 9 || frame[0] != 0x02) {
            return sw(0x6700);
        }
        int len = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
        if (frame.length != len + 5 || frame[len + 3] != 0x03) {
            return sw(0x6700);
        }
        byte lrc = 0;
        for (int i = 1; i < len + 4; i++) {
            lrc ^= frame[i];
        }
        if (lrc != frame[len + 4]) {
            return sw(0x6700);
        }
        byte[] cmd = Arrays.copyOfRange(frame, 3, 3 + len);
        int ins = cmd[0] & 0xFF, p1 = cmd[1] & 0xFF, p2 = cmd[2] & 0xFF;
        int lc = cmd[3] & 0xFF, off = 4;
        if (lc == 0 && cmd.length > 4) {
            lc = ((cmd[4] & 0xFF) << 8) | (cmd[5] & 0xFF);
            off = 6;
        }
        if (off + lc != cmd.length) {
            return sw(0x6700);
        }
        byte[] in = Arrays.copyOfRange(cmd, off, off + lc);
        if (debugFlag != 0) {
            Log.d(TAG, "VI218 " + hex(cmd));
        }
        if (ins == 0x44) {
            return parameters(p1, p2, in);
        }
        if (ins == 0x41) {
            vi218Run = true;
            try {
                return transaction(p1, p2, in);
            } finally {
                vi218Run = false;
            }
        }
        return sw(0x6D00);
    }

    private byte[] parameters(int p1, int p2, byte[] in) {
        if (p1 == 0x00 && p2 == 0x22) {
            return sw(clearAids() == 0 ? 0x9000 : 0x6F00);
        }
        if (p1 == 0x00 && p2 == 0x11) {
            EmvAid aid = aidRecord(in);
            return sw(aid != null && addAid(aid) == 0 ? 0x9000 : 0x6A80);
        }
        if (p1 == 0x01 && p2 == 0x22) {
            return sw(clearCapk() == 0 ? 0x9000 : 0x6F00);
        }
        if (p1 == 0x01 && p2 == 0x11) {
            EmvCapk capk = capkRecord(in);
            return sw(capk != null && addCapk(capk, capk.getRsaKey()) == 0 ? 0x9000 : 0x6A80);
        }
        if (p1 == 0x02 && p2 == 0x00 && in.length > 0) {
            serialNumber = in;
            return sw(0x9000);
        }
        if (p1 == 0x02 && p2 == 0x01) {
            return serialNumber == null ? sw(0x6985) : concat(serialNumber, sw(0x9000));
        }
        return sw(0x6A86);
    }

    private static EmvAid aidRecord(byte[] r) {
        try {
            int off = 0;
            byte[] aid = Arrays.copyOfRange(r, off + 1, off + 1 + (r[off] & 0xFF));
            off += 1 + aid.length;
            byte selection = r[off++];
            byte[] ddol = Arrays.copyOfRange(r, off + 1, off + 1 + (r[off] & 0xFF));
            off += 1 + ddol.length;
            off += 1 + (r[off] & 0xFF); // TDOL
            byte[] appVer = Arrays.copyOfRange(r, off, off + 2);
            byte[] floor = Arrays.copyOfRange(r, off + 2, off + 6);
            off += 12;
            if (r.length < off + 15) {
                return null;
            }
            EmvAid a = new EmvAid(aid, selection, appVer);
            a.setDDOL(ddol);
            a.setLimit(floor, null, null, null, null);
            a.setTac(Arrays.copyOfRange(r, off + 10, off + 15), Arrays.copyOfRange(r, off + 5, off + 10),
                    Arrays.copyOfRange(r, off, off + 5));
            return a;
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }
    }

    private static EmvCapk capkRecord(byte[] r) {
        Map<Integer, byte[]> t = new LinkedHashMap<>();
        parseTop(r, t);
        byte[] rid = t.get(0x9F06), index = t.get(0x9F22), mod = t.get(0xDF02), type = t.get(0xDF07);
        if (rid == null || index == null || index.length != 1 || mod == null) {
            return null;
        }
        byte[] exp = t.get(0xDF04);
        EmvPubkey key = type != null && type.length == 1 && type[0] == 4
                ? new EmvSm2Pubkey(mod, exp) : new EmvRsaPubkey(mod, exp);
        return new EmvCapk(t.get(0xDF05), rid, index[0], key, t.get(0xDF03));
    }

    private byte[] transaction(int p1, int p2, byte[] in) {
        if (p2 == 0x01) {
            Map<Integer, byte[]> answer = new LinkedHashMap<>();
            parseTop(in, answer);
            byte[] arc = answer.get(0x8A);
            if (arc == null || onlineProcess(arc, in) == ONLINE_FAILED) {
                return sw(0x6985);
            }
            return withSw(getKernelData(new int[]{0x9F26, 0x9F27, 0x95, 0x9B, 0x8A}, 1024));
        }
        if (p2 == 0x02) {
            restProcess();
            return sw(0x9000);
        }
        if (p2 == 0x03) {
            List<Integer> tags = new ArrayList<>();
            int[] tag;
            for (int off = 0; (tag = tagAt(in, off)) != null; off = tag[1]) {
                tags.add(tag[0]);
            }
            int[] list = new int[tags.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = tags.get(i);
            }
            return withSw(getKernelData(list, 1024));
        }
        int found = (startP1 ^ p1) & 0xFF;
        if (found == 0x06) {
            return swipedCard();
        }
        if (found != 0x05 && found != 0x03) {
            return sw(0x6A86);
        }
        Map<Integer, byte[]> host = new LinkedHashMap<>();
        parseTop(in, host);
        if (host.get(0x9F02) == null) {
            return sw(0x6A80);
        }
        EmvStartProcessParam p = new EmvStartProcessParam();
        p.mChannelType = found == 0x03 ? 1 : 0;
        p.mTransAmt = bcdToLong(host.get(0x9F02));
        p.mTag9CValue = host.get(0x9C) != null ? host.get(0x9C)[0] : 0x00;
        p.mTransDate = host.get(0x9A);
        p.mTransTime = host.get(0x9F21);
        p.mTransCurrCode = host.get(0x5F2A);
        if (startProcess(p) < 0) {
            return sw(0x6985);
        }
        return withSw(getKernelData(FIELD55, 1024));
    }

    private byte[] swipedCard() {
        CardInfo card = vi218 != null ? vi218.readMC() : null;
        if (card == null || card.getTk2() == null || card.getCardNo() == null) {
            return sw(0x6F00);
        }
        byte[] pan = padF(card.getCardNo(), 1);
        byte[] track = padF(card.getTk2().replace('=', 'D'), 8);
        byte[] flag = "TRACK_E".getBytes();
        byte[] enc = vi218.getEncryptionMode("TRACK".getBytes()) == 1
                ? vi218.Crypt_DESCBC(flag, track) : vi218.Crypt_DESECB(flag, track);
        if (enc == null) {
            return sw(0x9403);
        }
        return concat(concat(tlv(0x5A, pan), tlv(0x57, enc)), sw(0x9000));
    }

    // ---------------------------------------------------------------- card transport

    /** One APDU to the card (T=0 61xx / 6Cxx handled); null when the reader failed. */
    private byte[] apdu(byte[] cmd) {
        byte[] out = new byte[1024];
        int n = contactless ? driver.RFApduExchange(cmd, out) : driver.ICCApduExchange(cmd, out);
        if (n < 2) {
            return null;
        }
        byte[] r = Arrays.copyOf(out, n);
        if (debugFlag != 0) {
            Log.d(TAG, hex(cmd) + " -> " + hex(r));
        }
        int sw1 = r[n - 2] & 0xFF;
        if (sw1 == 0x61) {
            return apdu(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, r[n - 1]});
        }
        if (sw1 == 0x6C) {
            byte[] again = cmd.clone();
            again[again.length - 1] = r[n - 1];
            return apdu(again);
        }
        return r;
    }

    private void powerDown() {
        if (cardOn) {
            if (contactless) {
                driver.RFPowerDown();
            } else {
                driver.ICCPowerDown();
            }
            cardOn = false;
        }
    }

    /** CLA INS P1 P2 Lc data Le(00). */
    private static byte[] command(int cla, int ins, int p1, int p2, byte[] body) {
        byte[] c = new byte[6 + body.length];
        c[0] = (byte) cla;
        c[1] = (byte) ins;
        c[2] = (byte) p1;
        c[3] = (byte) p2;
        c[4] = (byte) body.length;
        System.arraycopy(body, 0, c, 5, body.length);
        return c;
    }

    /** The command without its Le (EXTERNAL AUTHENTICATE and VERIFY carry none). */
    private static byte[] noLe(byte[] c) {
        return Arrays.copyOf(c, c.length - 1);
    }

    private static boolean ok(byte[] r) {
        return r != null && r.length >= 2 && (r[r.length - 2] & 0xFF) == 0x90 && r[r.length - 1] == 0;
    }

    private static byte[] body(byte[] r) {
        return Arrays.copyOf(r, r.length - 2);
    }

    /** The values of a data object list (tag, length pairs), each fitted to its length. */
    private byte[] dolData(byte[] dol) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int off = 0;
        while (dol != null && off < dol.length) {
            int[] tag = tagAt(dol, off);
            if (tag == null || tag[1] >= dol.length) {
                break;
            }
            int len = dol[tag[1]] & 0xFF;
            off = tag[1] + 1;
            byte[] v = data.get(tag[0]);
            byte[] f = new byte[len];
            if (v != null) {
                if (v.length >= len) {
                    System.arraycopy(v, 0, f, 0, len);
                } else {
                    System.arraycopy(v, 0, f, len - v.length, v.length);
                }
            }
            out.write(f, 0, len);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- TLV and number helpers

    /** {tag, offset after the tag}, or null past the end. */
    private static int[] tagAt(byte[] b, int off) {
        if (off >= b.length) {
            return null;
        }
        int tag = b[off] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            do {
                if (++off >= b.length) {
                    return null;
                }
                tag = (tag << 8) | (b[off] & 0xFF);
            } while ((b[off] & 0x80) != 0);
        }
        return new int[]{tag, off + 1};
    }

    /** {tag, value length, value offset}, or null when the element runs past the end. */
    private static int[] header(byte[] b, int off) {
        int[] tag = tagAt(b, off);
        if (tag == null || tag[1] >= b.length) {
            return null;
        }
        int p = tag[1], len = b[p++] & 0xFF;
        if (len > 0x80) {
            int n = len & 0x7F;
            len = 0;
            for (int i = 0; i < n && p < b.length; i++) {
                len = (len << 8) | (b[p++] & 0xFF);
            }
        }
        return p + len <= b.length ? new int[]{tag[0], len, p} : null;
    }

    /** Primitive elements into the map, constructed ones opened (70, 77, 6F, A5, BF0C...). */
    private static void parse(byte[] b, Map<Integer, byte[]> into) {
        int off = 0;
        while (off < b.length) {
            int[] h = header(b, off);
            if (h == null) {
                return;
            }
            byte[] v = Arrays.copyOfRange(b, h[2], h[2] + h[1]);
            int first = h[0];
            while (first > 0xFF) {
                first >>= 8;
            }
            if ((first & 0x20) != 0) {
                parse(v, into);
            } else {
                into.put(h[0], v);
            }
            off = h[2] + h[1];
        }
    }

    /** Top-level elements only (templates kept whole, e.g. issuer scripts 71/72). */
    private static void parseTop(byte[] b, Map<Integer, byte[]> into) {
        int off = 0;
        while (off < b.length) {
            int[] h = header(b, off);
            if (h == null) {
                return;
            }
            into.put(h[0], Arrays.copyOfRange(b, h[2], h[2] + h[1]));
            off = h[2] + h[1];
        }
    }

    private static byte[] tlv(int tag, byte[] v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((tag >> shift) != 0 || shift == 0) {
                out.write(tag >> shift);
            }
        }
        if (v.length > 0xFF) {
            out.write(0x82);
            out.write(v.length >> 8);
        } else if (v.length > 0x7F) {
            out.write(0x81);
        }
        out.write(v.length);
        out.write(v, 0, v.length);
        return out.toByteArray();
    }

    /** TVR/TSI bit setting: byte index within the tag's value. */
    private void setBit(int tag, int index, int bit) {
        byte[] v = data.get(tag);
        if (v != null && index < v.length) {
            v[index] |= bit;
        }
    }

    /** Whether any TVR bit is set in the TAC or the card's IAC (absent IAC: none or all set). */
    private static boolean matches(byte[] tvr, byte[] tac, byte[] iac, boolean absentIacAllSet) {
        for (int i = 0; i < 5; i++) {
            int mask = (tac != null && i < tac.length ? tac[i] : 0)
                    | (iac != null && i < iac.length ? iac[i] : (iac == null && absentIacAllSet ? 0xFF : 0));
            if ((tvr[i] & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    private static byte[] bcd(long value, int bytes) {
        return bcdText(String.format(Locale.US, "%0" + bytes * 2 + "d", value));
    }

    private static byte[] bcdText(String digits) {
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static long bcdToLong(byte[] b) {
        return b == null ? 0 : Long.parseLong("0" + hex(b).replaceAll("[^0-9]", ""));
    }

    /** A 4-byte binary number at the offset, 0 when absent. */
    private static long num(byte[] b, int off) {
        if (b == null || b.length < off + 4) {
            return 0;
        }
        long n = 0;
        for (int i = off; i < off + 4; i++) {
            n = (n << 8) | (b[i] & 0xFF);
        }
        return n;
    }

    /** Digits to bytes, padded with F up to a multiple of the block size. */
    private static byte[] padF(String digits, int block) {
        StringBuilder s = new StringBuilder(digits);
        while (s.length() % (2 * block) != 0) {
            s.append('F');
        }
        return bcdText(s.toString());
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] withSw(byte[] body) {
        return body == null ? sw(0x6985) : concat(body, sw(0x9000));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 0xFF));
        }
        return s.toString();
    }
}
