/*
 * Runs the same contact purchase through the synchronous EmvL2 of emv2old. The Terminal's methods
 * return their answers directly, and the test expects every question and processResult to have
 * happened by the time startProcess returns, so it checks straight after with no waiting.
 * onOnlineProc approves with the card's issuer data, after which the card's TC is read back
 * through getTLVData.
 */
package com.evretec.smartposapi.emv2old;

import static org.junit.Assert.assertEquals;

import com.evretec.utils.StringUtil;

import devices.k21.DebitChipCard;
import devices.k21.K21TestApp;

import evretec.middleware.emvl2lib.EmvAidCandidate;
import evretec.middleware.emvl2lib.EmvCallbackGetPinResult;
import evretec.middleware.emvl2lib.EmvRiskManageResult;
import evretec.middleware.emvl2lib.EmvStartProcessParam;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class EmvL2Test {

    /**
     * A plain list, since the test reads it only after startProcess has returned.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * Integer.MIN_VALUE marks that processResult has not been called.
     */
    private int result = Integer.MIN_VALUE;

    @Test
    public void contactPurchaseGoesOnlineAndTheHostApprovalCompletesIt() throws Exception {
        DebitChipCard.insert(K21TestApp.start().k21());
        EmvL2 emv = EmvL2.getInstance(RuntimeEnvironment.getApplication(), "com.belsavia.dine_touch_pos");
        assertEquals(0, emv.init());
        // The return values of these two clears are not checked here, unlike the adds.
        emv.clearAids();
        emv.clearCapks();
        assertEquals(0, emv.addAids(new String[]{DebitChipCard.AID}));
        assertEquals(0, emv.addCapks(new String[]{DebitChipCard.CAPK}));

        EmvStartProcessParam param = new EmvStartProcessParam();
        param.mTransAmt = DebitChipCard.AMOUNT;
        param.mTransCurrCode = StringUtil.hexStr2Bytes(DebitChipCard.CURRENCY);
        param.mTransDate = StringUtil.hexStr2Bytes("20261213");
        param.mTransTime = StringUtil.hexStr2Bytes("120000");
        param.mSeqNo = 1;
        emv.startProcess(param, new Terminal());

        // Order of the questions: PAN confirmation, PIN of type 3, risk management, then the
        // online step.
        assertEquals("[pan 4761739001010010, pin 3, risk, online]", asked.toString());
        assertEquals(1, result); // the card's TC after the host approval
        // The answer is TLV: tag 9F27 with the one byte 40, then tag 9F26 with eight bytes, the
        // card's TC.
        assertEquals("9F2701409F2608" + DebitChipCard.TC,
                StringUtil.byte2HexStr(emv.getTLVData(StringUtil.hexStr2Bytes("DF35049F279F26"))));
    }

    /** The app's side: confirms the card, gives a PIN block, no logged amount, the host approves. */
    private class Terminal implements SyncEmvCallback {
        @Override
        public int panCofirm(byte[] maskPAN) {
            asked.add("pan " + StringUtil.byte2HexStr(maskPAN));
            // 1 confirms the card.
            return 1;
        }

        @Override
        public EmvCallbackGetPinResult getPin(int pinType, int tryCounter) {
            asked.add("pin " + pinType);
            // Result 0 with a fixed PIN block.
            return new EmvCallbackGetPinResult(0, StringUtil.hexStr2Bytes("1B9C1845EB993A7A"));
        }

        @Override
        public EmvRiskManageResult termRiskManager(byte[] pan, int panSeqNum) {
            asked.add("risk");
            // Both zero, per the class comment, meaning no logged amount.
            return new EmvRiskManageResult(0, 0);
        }

        @Override
        public EmvOnlineResult onOnlineProc() {
            asked.add("online");
            EmvOnlineResult host = new EmvOnlineResult();
            // Result code 0 with the card's issuer data as field 55 is the host's approval.
            host.setResultCode(0);
            host.setField55(StringUtil.hexStr2Bytes(DebitChipCard.ISSUER_DATA));
            return host;
        }

        @Override
        public void processResult(int ret) {
            result = ret;
        }

        @Override
        public int aidSelect(EmvAidCandidate[] aidList, int reserved) {
            // Picks the first candidate, index 0.
            return 0;
        }

        @Override
        public int issuerReference(byte[] data) {
            return -1;
        }

        @Override
        public int accountTypeSelect() {
            return -1;
        }

        @Override
        public int certConfirm(int certType, byte[] certInfo) {
            return -1;
        }

        @Override
        public int lcdMsg(byte[] line1, byte[] line2, boolean disp, int displayLen) {
            return 0;
        }

        @Override
        public int confirmEC() {
            return 1;
        }

        @Override
        public int onVerifyOfflinePin(byte pinType, int tryCounter) {
            // Offline PIN is answered with -1 in this purchase.
            return -1;
        }
    }
}
