package com.welbera.smartposapi.emv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.os.Looper;

import com.evretec.utils.StringUtil;
import com.welbera.middleware.emvl2lib.EmvCallbackGetPinResult;
import com.welbera.middleware.emvl2lib.EmvRiskManageResult;
import com.welbera.middleware.emvl2lib.EmvStartProcessParam;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class EmvL2Test {

    /** PBOC parameter TLV of the Visa credit/debit AID (TACs default/online/denial, floor 0). */
    private static final String VISA_AID = "9F0607A0000000031010DF0101009F0902008CDF1105DC4000A800"
            + "DF1205DC4004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199"
            + "DF14039F3704DF180101";
    /**
     * Used only to show that two added AIDs are counted.
     */
    private static final String MASTERCARD_AID = "9F0607A0000000041010DF0101009F09020002"
            + "DF1105F45084800CDF1205F45084800CDF130500000000009F1B0400000000";
    /**
     * Only the first test adds it; loadVisa adds AIDs alone.
     */
    private static final String CAPK = "9F0605A0000000039F220192DF050420291231DF060101DF070101"
            + "DF0240CA978112CA1BBDCAFAC231B39A23DC4DA786EFF8147C4E72B9807785AFEE48BB3E23E816003959"
            + "4A33894F6564E1B1348BBD7A0088D42C4ACB73EEAED59C009DDF040103DF031445A753992348E9F8FCE7"
            + "54E7BC0381761DE291D0";

    /**
     * Sits in the card's first cryptogram reply and is expected back under 9F26 when the kernel
     * goes online.
     */
    private static final String ARQC = "1122334455667788";
    /**
     * Appears only in the card's reply to the approval command, so it can show up only after the
     * issuer's 00.
     */
    private static final String TC = "8899AABBCCDDEEFF";
    /**
     * The 10 bytes after the 910A header are the data the card script expects in its 0082 command.
     */
    private static final String ISSUER_AUTH = "910A11223344556677883030";
    /**
     * Returned as the entered PIN by both callbacks.
     */
    private static final byte[] PIN_BLOCK = StringUtil.hexStr2Bytes("06A1B2C3D4E5F607");
    /** TVR: no offline data authentication, online PIN entered, over the floor limit. */
    private static final String TVR = "8000048000";

    private K21StandIn k21;
    private EmvL2 emv;

    @Before
    public void start() throws Exception {
        k21 = K21TestApp.start().k21();
        Context context = RuntimeEnvironment.getApplication();
        emv = EmvL2.getInstance(context, context.getPackageName());
        // init runs before each test; the tests then clear and reload AIDs themselves, so their
        // counts do not rest on what init loaded.
        emv.init();
    }

    @Test
    public void initLoadsTheAidsAndCapks() {
        // Both lists are cleared first, so the counts below are exactly what this test adds.
        emv.clearAids();
        emv.clearCapks();

        // 0 means the add succeeded.
        assertEquals(0, emv.addAids(new String[]{VISA_AID, MASTERCARD_AID}));
        assertEquals(0, emv.addCapks(new String[]{CAPK}));
        assertEquals(2, emv.getAidsNum(0));
        assertEquals(1, emv.getCapksNum());
    }

    @Test
    public void syncTransactionGoesOnlineWithTheCardsDataAndEndsWithTheIssuersAnswer() {
        loadVisa();
        insertVisaCard();
        // A list and one-element arrays are used because the anonymous callback can change final
        // locals only through their contents.
        final List<Integer> pinTypes = new ArrayList<>();
        final String[] dataAtOnline = new String[1];
        // MIN_VALUE tells "processResult never called" apart from any real result.
        final int[] result = {Integer.MIN_VALUE};

        // The assertions right after this call rely on startProcess having called every callback
        // before it returns.
        emv.startProcess(sale(), new Cardholder() {
            @Override
            public EmvCallbackGetPinResult getPin(int type, int tryCount) {
                pinTypes.add(type);
                return new EmvCallbackGetPinResult(0, PIN_BLOCK);
            }

            @Override
            public EmvOnlineResult onOnlineProc() {
                // Read at the moment the kernel asks for online processing, before the card's
                // second answer changes 9F27.
                dataAtOnline[0] = tags("5A9F269F27");
                EmvOnlineResult host = new EmvOnlineResult();
                host.setResultCode(0);
                // Code 00 and ISSUER_AUTH as field 55 send the kernel down the card script's path
                // for 3030, which is "00" in ASCII, ending in the TC reply.
                host.setField39("00");
                host.setField55(StringUtil.hexStr2Bytes(ISSUER_AUTH));
                return host;
            }

            @Override
            public void processResult(int r) {
                result[0] = r;
            }
        });

        assertEquals(List.of(3), pinTypes); // the card's CVM list asks for an online PIN
        assertEquals("5A084761739001010010" + "9F2608" + ARQC + "9F270180", dataAtOnline[0]);
        assertEquals(0, result[0]); // approved: the card gave a TC after the issuer's 00
        // After completion, 9F27 holds 40 from the card's second reply, and 8A holds 3030.
        assertEquals("9F270140" + "8A023030", tags("9F278A"));
    }

    @Test
    public void asyncTransactionReportsOnlineAndGetTagGivesTheTransactionData() throws Exception {
        assertEquals(3, goOnlineAsync());

        // Each requested tag comes back as a full TLV, in the order the tags were asked for.
        assertEquals("9F2608" + ARQC + "9505" + TVR + "9B026800" + "5A084761739001010010"
                + "5713" + CARD_TRACK2 + "9F3403420300", tags("9F26959B5A579F34"));
    }

    @Test
    public void twiceAuthorizationReportsTheCardsApprovalAsStatus01AndItsDeclineAs00() throws Exception {
        assertEquals(3, goOnlineAsync());
        // Completes the pending online transaction; the tags are read at once, before the next run
        // replaces them.
        TwiceAuthorResult approved = emv.twiceAuthorization("00", ISSUER_AUTH);
        String approvedCard = tags("9F278A");

        // A second full run with a fresh insert, because the first completion ended that
        // transaction.
        assertEquals(3, goOnlineAsync());
        TwiceAuthorResult declined = emv.twiceAuthorization("05", null); // the issuer's "do not honour"
        String declinedCard = tags("9F278A");

        // the issuer's 00 makes the card answer a TC (9F27 40), its 05 an AAC (9F27 00)
        assertEquals("9F270140" + "8A02" + StringUtil.byte2HexStr("00".getBytes()), approvedCard);
        assertEquals("01", approved.getStatus()); // kernel 0: approved
        assertEquals(0, approved.getResult());
        assertEquals("9F270100" + "8A02" + StringUtil.byte2HexStr("05".getBytes()), declinedCard);
        assertEquals("00", declined.getStatus()); // kernel -1: declined
        assertEquals(-1, declined.getResult());
    }

    // ------------------------------------------------------------------------ the card and app

    private static final String AID = "A0000000031010";
    /**
     * The same value as in the card's 57 record, so it is expected back under 57 with length 13.
     */
    private static final String CARD_TRACK2 = "4761739001010010D25122011000000000000F";

    /** A Visa chip card: online PIN then signature, CDOL1 amount/country/TVR/currency/date/type. */
    private void insertVisaCard() {
        // Command and reply pairs follow the first byte array. After the first cryptogram come the
        // 0082 command with ISSUER_AUTH's data, then 80AE40 with 3030 getting the TC reply, and
        // 80AE00 with 3035 getting the all-zero one. That is how the issuer's 00 or 05 becomes 40
        // or 00 in 9F27.
        k21.contactSlot().insert(StringUtil.hexStr2Bytes("3B6800000073C84013009000"),
                "00A4040007" + AID + "00", "6F1A8407" + AID + "A50F500A564953412044454249548701019000",
                "80A8000002830000", "80061C00080101009000",
                "00B2010C00", "70515A0847617390010100105F24032512315F34010157134761739001010010"
                        + "D25122011000000000000F8C129F02069F03069F1A0295055F2A029A039C018D048A0295058E0C"
                        + "000000000000000042031E039000",
                "80AE800019" + "000000001000" + "000000000000" + "0840" + TVR + "0840" + "251213" + "00" + "00",
                "8012" + "80" + "0001" + ARQC + "06010A03A00000" + "9000",
                "008200000A11223344556677883030", "9000",
                "80AE400007" + "3030" + TVR + "00", "8012" + "40" + "0002" + TC + "06010A03600000" + "9000",
                "80AE000007" + "3035" + TVR + "00", "8012" + "00" + "0002" + "0000000000000000" + "06010A03900000" + "9000");
    }

    /** A 10.00 USD sale on 2025-12-13 on the contact slot. */
    private static EmvStartProcessParam sale() {
        EmvStartProcessParam p = new EmvStartProcessParam();
        p.mChannelType = EmvL2.CONTACT_TYPE;
        // 1000 minor units is 10.00, matching the 000000001000 the card expects in its first
        // cryptogram command.
        p.mTransAmt = 1000;
        p.mTransDate = StringUtil.hexStr2Bytes("251213");
        p.mTransTime = StringUtil.hexStr2Bytes("101500");
        p.mTag9CValue = 0x00;
        // Both codes are 0840, matching the two 0840 fields in the card's expected command.
        p.mTransCurrCode = StringUtil.hexStr2Bytes("0840");
        p.mTermCountryCode = StringUtil.hexStr2Bytes("0840");
        return p;
    }

    private void loadVisa() {
        // The list is cleared first, so the kernel holds only this one AID.
        emv.clearAids();
        assertEquals(0, emv.addAids(new String[]{VISA_AID}));
    }

    private String tags(String hexTags) {
        // A null from getTLVData fails here, instead of turning into an empty string.
        byte[] tlv = emv.getTLVData(StringUtil.hexStr2Bytes(hexTags));
        assertNotNull(tlv);
        return StringUtil.byte2HexStr(tlv);
    }

    /**
     * Runs a sale with the async callback: requests come on the main looper and are answered on
     * the next round, as a person would (PIN entered, no risk data).
     */
    private int goOnlineAsync() throws InterruptedException {
        loadVisa();
        insertVisaCard();
        // results holds the single final result; answers collects handler calls, so they run on
        // the test's thread rather than inside the callback.
        final BlockingQueue<Integer> results = new ArrayBlockingQueue<>(1);
        final Queue<Runnable> answers = new ConcurrentLinkedQueue<>();
        emv.startProcess(sale(), new AsyncCardholder() {
            @Override
            public void getPin(int type, int tryCount, EmvL2.GetPinHandler handler) {
                answers.add(() -> handler.onGetPin(0, PIN_BLOCK));
            }

            @Override
            public void termRiskManager(byte[] pan, int panSn, EmvL2.TermRiskManageHandler handler) {
                answers.add(() -> handler.onTermRiskManager(0, 0));
            }

            @Override
            public void processResult(int result) {
                results.add(result);
            }
        });
        // The loop is limited to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        Integer result = null;
        while (result == null && System.currentTimeMillis() < end) {
            // Each round waits up to 50 ms for a result, then advances the main looper 200 ms so
            // that requests posted there reach the callback, then runs the queued answers so the
            // kernel can take its next step.
            result = results.poll(50, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Drains every answer queued during that idle, running each once in arrival order.
            for (Runnable answer; (answer = answers.poll()) != null; ) {
                answer.run();
            }
        }
        assertNotNull("no result", result);
        return result;
    }

    /** The app's sync side: risk data none, other requests answered 0. */
    private abstract static class Cardholder implements SyncEmvCallback {
        @Override
        public int issuerReference(byte[] pan) {
            return 0;
        }

        @Override
        public int accountTypeSelect() {
            return 0;
        }

        @Override
        public int certConfirm(byte[] certType, byte[] certNo) {
            return 0;
        }

        @Override
        public int aidSelect(String[] aids) {
            return 1;
        }

        @Override
        public int lcdMsg(byte[] msgId, byte[] msg, boolean clear, int timeOut) {
            return 0;
        }

        @Override
        public EmvRiskManageResult termRiskManager(byte[] pan, int panSn) {
            // No risk data: both values are 0.
            return new EmvRiskManageResult(0, 0);
        }

        @Override
        public int panCofirm(byte[] pan) {
            return 0;
        }

        @Override
        public int confirmEC() {
            return 0;
        }
    }

    /** The app's async side for requests a plain sale does not get. */
    private abstract static class AsyncCardholder implements AsyncEmvCallback {
        @Override
        public void issuerReference(byte[] pan, EmvL2.IssuerReferenceHandler handler) {
        }

        @Override
        public void accountTypeSelect(EmvL2.AccountTypeSelectHandler handler) {
        }

        @Override
        public void certConfirm(byte[] certType, byte[] certNo, EmvL2.CertConfirmHandler handler) {
        }

        @Override
        public void aidSelect(String[] aids, EmvL2.AidSelectHandler handler) {
        }

        @Override
        public void lcdMsg(byte[] msgId, byte[] msg, boolean clear, int timeOut, EmvL2.LcdMsgHandler handler) {
        }

        @Override
        public void panConfirm(byte[] pan, EmvL2.PanConfirmHandler handler) {
        }

        @Override
        public void confirmEC(EmvL2.ConfirmEcHandler handler) {
        }
    }
}
