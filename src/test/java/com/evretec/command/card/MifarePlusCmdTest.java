/*
 * Presents a simulated Mifare Plus card in security level 3 that holds two AES keys. The tests
 * check card info, ATS and level, then authenticated block writes and reads through MifarePlusCmd,
 * including a read under the wrong key.
 */
package com.evretec.command.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evretec.smartposapi.card.rf.MifarePlusCommInfo;
import com.evretec.utils.StringUtil;

import devices.k21.K21TestApp;
import devices.k21.MifareCards;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Mifare Plus in security level 3; key number 4002 is key A of sector 1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class MifarePlusCmdTest {

    private static final byte[] UID = StringUtil.hexStr2Bytes("04A1B2C3D4E5F6");
    private static final byte[] ATS = StringUtil.hexStr2Bytes("0C75778002C1052F2F01BCD6");
    private static final byte[] AES_A = StringUtil.hexStr2Bytes("000102030405060708090A0B0C0D0E0F");
    private static final byte[] AES_B = StringUtil.hexStr2Bytes("F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF");
    /**
     * Key number 4002 as two bytes, high byte first; every read and write passes it.
     */
    private static final byte[] SECTOR1_KEY_A = {0x40, 0x02};

    private final MifarePlusCmd plus = MifarePlusCmd.getInstance();

    @Before
    public void presentCard() throws Exception {
        K21TestApp.start().k21().module(MifareCards.class).presentMifarePlus(UID, ATS, AES_A, AES_B);
    }

    @Test
    public void cardInfoAtsAndLevel() throws Exception {
        MifarePlusCommInfo info = plus.getCardInfo();
        assertEquals(0, info.getRespCode());
        assertArrayEquals(UID, info.getSnr());
        assertArrayEquals(ATS, plus.getAts().getAts());
        assertEquals(3, plus.getCardTypeInfo().getCardLevel());
    }

    @Test
    public void blocksAreWrittenAndReadUnderTheAesKey() throws Exception {
        byte[] data = StringUtil.hexStr2Bytes("0102030405060708090A0B0C0D0E0F10");
        // mode 01 only authenticates sector 1
        assertEquals(0, respCode(plus.readBlock((byte) 1, (byte) 0, (byte) 1, (byte) 4, SECTOR1_KEY_A, (byte) 1, AES_A)));
        assertEquals(0, plus.writeBlock((byte) 0, (byte) 4, SECTOR1_KEY_A, data));
        assertEquals(0, plus.writeValue((byte) 5, SECTOR1_KEY_A, new byte[]{(byte) 0xE8, 0x03, 0, 0}));

        MifarePlusCommInfo read = plus.readBlock((byte) 0, (byte) 0, (byte) 1, (byte) 4, SECTOR1_KEY_A, (byte) 2, AES_A);
        byte[] blocks = read.getReadData();
        assertArrayEquals(data, java.util.Arrays.copyOfRange(blocks, 0, 16));
        // Block 5 was written with E8 03 00 00 and is expected back in value-block layout: the
        // four bytes, their complement (E8 to 17, 03 to FC, 00 to FF), the four bytes again, then
        // block number 05 with its complement FA, twice.
        assertArrayEquals(StringUtil.hexStr2Bytes("E8030000 17FCFFFF E8030000 05FA05FA"),
                java.util.Arrays.copyOfRange(blocks, 16, 32));

        // Authenticating with AES_B instead of AES_A fails with code 2, and getResult reports the
        // same code afterwards.
        assertEquals(2, respCode(plus.readBlock((byte) 0, (byte) 0, (byte) 1, (byte) 4, SECTOR1_KEY_A, (byte) 1, AES_B)));
        assertEquals(2, plus.getResult());
    }

    private static byte respCode(MifarePlusCommInfo info) {
        return info.getRespCode();
    }
}
