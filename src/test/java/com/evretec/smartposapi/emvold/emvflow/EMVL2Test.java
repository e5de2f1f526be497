package com.evretec.smartposapi.emvold.emvflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.evretec.smartposapi.emvold.emvl2.PBOCData;
import com.evretec.smartposapi.emvold.emvl2.TwiceAuthorResult;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;

import devices.k21.DebitChipCard;
import devices.k21.K21TestApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class EMVL2Test {

    @Test
    public void pbocPurchaseAsksCardPinAndRiskThenTheSecondAuthorizationAccepts() throws Exception {
        DebitChipCard.insert(K21TestApp.start().k21());
        EMVL2 emv = EMVL2.getInstance();
        assertEquals(0, emv.init(RuntimeEnvironment.getApplication(), "com.belsavia.dine_touch_pos"));
        assertTrue(emv.operateAID((byte) 1, null));
        assertTrue(emv.operateAID((byte) 2, DebitChipCard.AID));
        assertTrue(emv.operateRID((byte) 2, DebitChipCard.CAPK));

        PBOCData pboc = new PBOCData();
        pboc.setInputType(2); // contact
        pboc.setAmount(DebitChipCard.AMOUNT);
        pboc.setmTransCurrCode(StringUtil.hexStr2Bytes(DebitChipCard.CURRENCY));
        pboc.setTradeDate("20261213");
        pboc.setTradeTime("120000");
        pboc.setSerialNumber(1);
        List<Integer> steps = new ArrayList<>();
        BlockingQueue<Bundle> first = new ArrayBlockingQueue<>(1);
        // Each callback code is recorded before it is answered, so steps shows the order in which
        // the prompts arrived even if an answer fails.
        emv.beginExecuteProcess(pboc, (code, bundle) -> {
            steps.add(code);
            try {
                if (code == EMVL2.CALLBACKRESULT_CODE_CARDNO_CHECK) {
                    assertEquals(DebitChipCard.PAN, bundle.getString(EMVL2.KEY_CARDNO_CHECK));
                    emv.cardNoCheck((byte) 1);
                } else if (code == EMVL2.CALLBACKRESULT_CODE_INPUT_PIN) {
                    emv.inputPin((byte) 0, (byte) 1, (byte) 9, "", "1B9C1845EB993A7A", (byte) 1);
                } else if (code == EMVL2.CALLBACKRESULT_CODE_RISK_MANAGE) {
                    emv.riskManage((byte) 0, 0);
                } else if (code == EMVL2.CALLBACKRESULT_CODE_FIRST_RESULT) {
                    first.add(bundle);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        Bundle result = first.poll(20, TimeUnit.SECONDS);
        // Exactly four callbacks, each once and in this order. A repeated or extra prompt changes
        // the string.
        assertEquals("[2, 3, 5, 0]", steps.toString());
        Map<String, String> firstResult = TlvUtil.tlvToMap(result.getString(EMVL2.KEY_FIRST_RESULT));
        assertEquals(EMVL2.RESULT_CODE_IC_ONLINE, firstResult.get("DF75"));
        // The expected PIN block is the same value the DukptTest expects as its first DUKPT
        // ciphertext.
        assertEquals("1B9C1845EB993A7A", firstResult.get("DF36")); // the online PIN block kept

        TwiceAuthorResult second = emv.twiceAuthorization("00", DebitChipCard.ISSUER_DATA);
        assertEquals(EMVL2.RESULT_CODE_ACCEPT, second.getStatus());
        // The TLV text is also the failure message, so a miss prints what the card returned.
        assertTrue(second.getTlv(), second.getTlv().contains("9F2608" + DebitChipCard.TC));
    }

    @Test
    public void aCapkWhoseIndexHasHexLettersIsDeleted() throws Exception {
        K21TestApp.start();
        EMVL2 emv = EMVL2.getInstance();
        assertEquals(0, emv.init(RuntimeEnvironment.getApplication(), "com.belsavia.dine_touch_pos"));
        assertTrue(emv.operateRID((byte) 1, null));
        assertTrue(emv.operateRID((byte) 2, DebitChipCard.CAPK));
        // One key after a single add holds only if operation 1 left no earlier key behind.
        assertEquals(1, emv.getRID().length);

        assertTrue(emv.operateRID((byte) 3, "9F0605A000000003" + "9F2201F8"));
        // After operation 3 no key may remain, and the empty table is reported as null rather than
        // an empty array.
        assertNull(emv.getRID());
    }
}
