/*
 * Runs Mifare Classic authentication, block reads and writes and value operations through
 * MifareDriver on a card the K21 presents with UID A1B2C3D4, key A and key B. Setup presents a
 * fresh card for each test. A refused step surfaces as a MifareDriverException, and the tests
 * check its error code: "02" for a wrong key and "04" for a block outside the authenticated
 * sector.
 */
package com.evretec.smartposapi.card.rf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evretec.exception.MifareDriverException;
import com.evretec.utils.StringUtil;

import devices.k21.K21TestApp;
import devices.k21.MifareCards;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Mifare Classic through the SDK facade. Its arguments go to the K21 in MifareCommand's order:
 * key type (60 = A, 61 = B), UID, block, key; the facade's parameter names are swapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class MifareDriverTest {

    /**
     * Key-type bytes as the K21 takes them: 0x60 selects key A, 0x61 key B.
     */
    private static final byte KEY_A = 0x60, KEY_B = 0x61;
    private static final byte[] UID = StringUtil.hexStr2Bytes("A1B2C3D4");
    private static final byte[] A = StringUtil.hexStr2Bytes("A0A1A2A3A4A5");
    private static final byte[] B = StringUtil.hexStr2Bytes("B0B1B2B3B4B5");

    private final MifareDriver driver = MifareDriver.getInstance();

    @Before
    public void presentCard() throws Exception {
        // Every sector of this card opens with A as key A and B as key B.
        K21TestApp.start().k21().module(MifareCards.class).presentMifareClassic(UID, A, B);
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        try {
            // B given as key A must be refused with code "02".
            driver.certificationWithExternalKey(KEY_A, UID, (byte) 4, B);
            fail("key B is not the sector's key A");
        } catch (MifareDriverException e) {
            assertEquals("02", e.getErrCode());
        }
    }

    @Test
    public void writtenBlockReadsBackOnlyInTheAuthenticatedSector() throws Exception {
        byte[] data = StringUtil.hexStr2Bytes("00112233445566778899AABBCCDDEEFF");
        // Block 4 lies in sector 1, blocks 4 to 7, so blocks 5 and 8 below fall inside and outside
        // that sector.
        driver.certificationWithExternalKey(KEY_A, UID, (byte) 4, A);

        driver.write((byte) 5, data);
        assertArrayEquals(data, driver.read((byte) 5));
        try {
            driver.read((byte) 8);
            fail("sector 2 is not authenticated");
        } catch (MifareDriverException e) {
            assertEquals("04", e.getErrCode());
        }
    }

    @Test
    public void valueOperationsAndBackupKeepTheValueBlockFormat() throws Exception {
        // This call takes a sector number, 1, where certificationWithExternalKey takes a block
        // number.
        driver.certificationSector(KEY_B, UID, (byte) 1, B); // sector 1: blocks 4 to 7
        // The block is first written in value-block format, so the increment and decrement below
        // have a value to work on.
        driver.write((byte) 4, valueBlock(100, 4));

        // Amounts go as 4 little-endian bytes: 100 + 25 - 5 leaves 120.
        driver.appand((byte) 4, le(25));
        driver.reduction((byte) 4, le(5));
        assertArrayEquals(valueBlock(100 + 25 - 5, 4), driver.read((byte) 4));
        // Backup copies block 4 into block 5; the copy keeps address byte 4, which is why the
        // expected block is built with addr 4.
        driver.backup((byte) 4, (byte) 5);
        assertArrayEquals(valueBlock(100 + 25 - 5, 4), driver.read((byte) 5));
    }

    /**
     * Least significant byte first: le(25) is 19 00 00 00.
     */
    private static byte[] le(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** value, ~value, value, then addr, ~addr, addr, ~addr. */
    private static byte[] valueBlock(int value, int addr) {
        byte[] b = new byte[16];
        for (int i = 0; i < 4; i++) {
            // Byte i of the value goes to positions i and 8+i, and its inverse to 4+i.
            b[i] = b[8 + i] = (byte) (value >> (8 * i));
            b[4 + i] = (byte) ~b[i];
        }
        // The address byte is stored plain at 12 and 14 and inverted at 13 and 15.
        b[12] = b[14] = (byte) addr;
        b[13] = b[15] = (byte) ~addr;
        return b;
    }
}
