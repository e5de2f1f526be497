/*
 * Runs a contact purchase through EmvL2's asynchronous callbacks on a debit chip card inserted
 * into the K21. The test loads only that card's AID and CAPK, starts the process with a Terminal,
 * and idles the main looper until processResult sets the result. Each question is recorded in
 * asked and answered 100 ms later on a new thread through the handler it came with. A result of 3
 * is then followed by twiceAuthorization with response code "00" and the card's issuer data, which
 * must give status "01". asked and result are written by callbacks while the test thread polls
 * them, hence CopyOnWriteArrayList and volatile.
 */
package com.evretec.smartposapi.emv2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evretec.smartposapi.emvold.emvl2.TwiceAuthorResult;
import com.evretec.utils.StringUtil;

import devices.k21.DebitChipCard;
import devices.k21.K21TestApp;

import evretec.middleware.emvl2lib.EmvAidCandidate;
import evretec.middleware.emvl2lib.EmvStartProcessParam;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A contact purchase through the facade, which runs it on the welbera engine first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class EmvL2Test {

    /**
     * Entries come in the order the engine asks; the expected list holds only the PIN and risk
     * entries, so panCofirm must not be called in this purchase.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Stays null until processResult, which ends the wait below.
     */
    private volatile Integer result;

    @Test
    public void contactPurchaseRunsOnTheWelberaEngineAndItsSecondAuthorizationAccepts() throws Exception {
        DebitChipCard.insert(K21TestApp.start().k21());
        EmvL2 emv = EmvL2.getInstance(RuntimeEnvironment.getApplication(), "com.belsavia.dine_touch_pos");
        // Each setup call must return 0; clearing first leaves the card's AID and CAPK as the only
        // ones loaded.
        assertEquals(0, emv.init());
        assertEquals(0, emv.clearAids());
        assertEquals(0, emv.clearCapks());
        assertEquals(0, emv.addAids(new String[]{DebitChipCard.AID}));
        assertEquals(0, emv.addCapks(new String[]{DebitChipCard.CAPK}));

        EmvStartProcessParam param = new EmvStartProcessParam();
        param.mTransAmt = DebitChipCard.AMOUNT;
        param.mTransCurrCode = StringUtil.hexStr2Bytes(DebitChipCard.CURRENCY);
        // Date and time are given as hex digits, so "20261213" becomes the bytes 20 26 12 13.
        param.mTransDate = StringUtil.hexStr2Bytes("20261213");
        param.mTransTime = StringUtil.hexStr2Bytes("120000");
        param.mSeqNo = 1;
        // Answers arrive through the Terminal's callbacks, so the test waits below for
        // processResult.
        emv.startProcess(param, new Terminal());
        long end = System.currentTimeMillis() + 20000;
        // Up to 20 s of real time: each round advances the main looper by 200 ms and sleeps 20 ms,
        // so the threads started by later can deliver their answers.
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the engine asks on the main thread
            Thread.sleep(20);
        }

        // The PIN is asked as type 3, and risk management gets the PAN as ASCII text.
        assertEquals("[pin 3, risk 4761739001010010]", asked.toString());
        assertEquals(Integer.valueOf(3), result); // online requested
        // The host's "00" and the card's issuer data go in for the second authorization.
        TwiceAuthorResult second = emv.twiceAuthorization("00", DebitChipCard.ISSUER_DATA);
        assertEquals("01", second.getStatus()); // the card's TC
    }

    /** Runs an answer a moment later, as a person at the terminal does. */
    private static void later(Runnable answer) {
        // One new thread per answer, so the callback returns before its handler is called; an
        // interrupted sleep drops the answer.
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            answer.run();
        }).start();
    }

    /** The app's side: gives a PIN block, no logged amount; records what it was asked. */
    private class Terminal implements AsyncEmvCallback {
        @Override
        public void getPin(int pinType, int tryCounter, EmvL2.GetPinHandler handler) {
            asked.add("pin " + pinType);
            // Answers with 0 and a fixed PIN block.
            later(() -> handler.onGetPin(0, StringUtil.hexStr2Bytes("1B9C1845EB993A7A")));
        }

        @Override
        public void termRiskManager(byte[] pan, int panSeqNum, EmvL2.TermRiskManageHandler handler) {
            asked.add("risk " + new String(pan));
            // Both zero, per the class comment, meaning no logged amount.
            later(() -> handler.onTermRiskManager(0, 0));
        }

        @Override
        public void panCofirm(byte[] pan, EmvL2.PanConfirmHandler handler) {
            asked.add("pan " + StringUtil.byte2HexStr(pan));
            // Confirms with 1 if asked, although this purchase expects no PAN question.
            later(() -> handler.onPanConfirm(1));
        }

        @Override
        public void aidSelect(EmvAidCandidate[] aidList, int reserved, EmvL2.AidSelectHandler handler) {
            // Picks the first candidate, index 0.
            later(() -> handler.onAidSelect(0));
        }

        @Override
        public void processResult(int ret) {
            result = ret;
        }

        @Override
        public void issuerReference(byte[] data, EmvL2.IssuerReferenceHandler handler) {
            // Steps this purchase does not reach are answered too, through later like the others.
            later(() -> handler.onIssuerReference(-1));
        }

        @Override
        public void accountTypeSelect(EmvL2.AccountTypeSelectHandler handler) {
            later(() -> handler.onAccountType(-1));
        }

        @Override
        public void certConfirm(int certType, byte[] certInfo, EmvL2.CertConfirmHandler handler) {
            later(() -> handler.onCertConfirm(-1));
        }

        @Override
        public void lcdMsg(byte[] line1, byte[] line2, boolean disp, int displayLen, EmvL2.LcdMsgHandler handler) {
            later(() -> handler.onLcdMsg(0));
        }

        @Override
        public void confirmEC(EmvL2.ConfirmEcHandler handler) {
            later(() -> handler.onConfirmEc(1));
        }

        @Override
        public void confirmTransType(byte[] aid, int transType, EmvL2.ConfirmTransTypeHandler handler) {
            // Hands the offered transaction type back unchanged.
            later(() -> handler.onConfirmTransType(transType));
        }
    }
}
