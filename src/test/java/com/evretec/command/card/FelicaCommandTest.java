/*
 * Before each test, presents a simulated FeliCa card with a given IDm, PMm and system code 12FC
 * and powers the reader on. The tests then check polling by system code and block write and read
 * through transmit.
 */
package com.evretec.command.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evretec.smartposapi.card.rf.FelicaInfo;
import com.evretec.utils.StringUtil;

import devices.k21.K21TestApp;
import devices.k21.MifareCards;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class FelicaCommandTest {

    private static final String IDM = "012E4CD1F5A3B207";
    private static final byte[] PMM = StringUtil.hexStr2Bytes("0120220427674EFF");

    private final FelicaCommand felica = FelicaCommand.getInstance();

    @Before
    public void presentCard() throws Exception {
        K21TestApp.start().k21().module(MifareCards.class)
                .presentFelica(StringUtil.hexStr2Bytes(IDM), PMM, 0x12FC);
        felica.powerOn();
    }

    @Test
    public void pollFindsTheCardOfThatSystemCode() throws Exception {
        // The first two arguments are the system code 12FC, which matches the presented card, so
        // one card comes back with that code as its response data; polling 8008 finds none.
        List<FelicaInfo> cards = felica.poll((byte) 0x12, (byte) 0xFC, (byte) 0x01, (byte) 0x00);
        assertEquals(1, cards.size());
        assertArrayEquals(StringUtil.hexStr2Bytes(IDM), cards.get(0).getIdm());
        assertArrayEquals(PMM, cards.get(0).getpMm());
        assertArrayEquals(new byte[]{0x12, (byte) 0xFC}, cards.get(0).getResponseData());

        assertEquals(0, felica.poll((byte) 0x80, (byte) 0x08, (byte) 0x00, (byte) 0x00).size());
    }

    @Test
    public void transmitWritesAndReadsBlocksWithoutEncryption() throws Exception {
        // Each frame starts with its own total length. The write is 1+1+8+1+2+1+2+16 = 32 (20h)
        // bytes and its answer 1+1+8+2 = 12 (0Ch). The read is 16 (10h) bytes and its answer
        // 1+1+8+2+1+16 = 29 (1Dh). Service codes go low byte first.
        String block = "00112233445566778899AABBCCDDEEFF";
        // write to service 0009 block 2, read it through the read-only service 000B
        assertArrayEquals(StringUtil.hexStr2Bytes("0C09" + IDM + "0000"),
                felica.transmit(StringUtil.hexStr2Bytes("2008" + IDM + "01" + "0900" + "01" + "8002" + block)));
        assertArrayEquals(StringUtil.hexStr2Bytes("1D07" + IDM + "000001" + block),
                felica.transmit(StringUtil.hexStr2Bytes("1006" + IDM + "01" + "0B00" + "01" + "8002")));

        felica.powerOff();
        // Once the reader is powered off, transmit is expected to give null instead of an answer.
        assertEquals(null, felica.transmit(StringUtil.hexStr2Bytes("1006" + IDM + "01" + "0B00" + "01" + "8002")));
    }
}
