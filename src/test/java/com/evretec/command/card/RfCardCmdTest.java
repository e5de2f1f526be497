/*
 * Checks RfCardCmd against a simulated contactless card that answers scripted APDUs. With a card
 * present, nfcCommand and transceive both get the scripted answer. Without a card, nfcCommand
 * returns code 07 and no data.
 */
package com.evretec.command.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evretec.smartposapi.card.rf.NfcCommInfo;
import com.evretec.utils.StringUtil;

import devices.k21.K21TestApp;
import devices.k21.MifareCards;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class RfCardCmdTest {

    /**
     * SELECT by name (CLA 00, INS A4, P1 04, P2 00) with Lc 07 and the seven-byte AID; the FCI
     * answer below ends in status 9000.
     */
    private static final String SELECT = "00A4040007A0000000031010";
    private static final String FCI = "6F0A8408A0000000031010009000";
    private static final String GET_UID = "0036000008";
    private static final String UID_ANSWER = "5A3C00E104112233";

    private MifareCards cards;

    @Before
    public void start() throws Exception {
        cards = K21TestApp.start().k21().module(MifareCards.class);
    }

    @Test
    public void apduExchangeGetsTheCardsAnswer() throws Exception {
        // The card's UID comes first, followed by command and answer pairs: SELECT gives FCI, and
        // GET_UID gives UID_ANSWER with 9000 appended.
        cards.presentApdu(StringUtil.hexStr2Bytes("04112233"), SELECT, FCI, GET_UID, UID_ANSWER + "9000");

        NfcCommInfo scripted = RfCardCmd.getInstance().nfcCommand((byte) 0x01, StringUtil.hexStr2Bytes(SELECT));
        assertEquals(0, scripted.getCode());
        assertArrayEquals(StringUtil.hexStr2Bytes(FCI), scripted.getData());
        assertArrayEquals(StringUtil.hexStr2Bytes(UID_ANSWER + "9000"),
                RfCardCmd.getInstance().transceive((byte) 0x01, StringUtil.hexStr2Bytes(GET_UID)));
    }

    @Test
    public void noCardNoAnswer() throws Exception {
        NfcCommInfo info = RfCardCmd.getInstance().nfcCommand((byte) 0x01, StringUtil.hexStr2Bytes(SELECT));
        assertEquals(0x07, info.getCode());
        assertEquals(null, info.getData());
    }
}
