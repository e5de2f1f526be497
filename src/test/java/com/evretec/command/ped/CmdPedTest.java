/*
 * Checks the PIN pad's MAC chain: a plain master key is loaded, a MAC work key is loaded encrypted
 * under it, and a MAC is computed with that work key. Every expected value is rebuilt with tdes
 * from the same keys, so key check values and the MAC are compared with independent results.
 */
package com.evretec.command.ped;

import static devices.k21.TripleDes.tdes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evretec.smartposapi.ped.MACResult;
import com.evretec.utils.StringUtil;

import devices.k21.K21TestApp;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class CmdPedTest {

    // Field values as the SDK's Ped facade sends them.
    private static final byte PLAIN_KEY = 2;
    private static final byte TMK_INDEX = 1;
    private static final byte MAC_KEY = 0x03;
    private static final byte MAK_INDEX = 1;
    private static final byte MAC_X99 = 0x00;
    private static final byte ZERO_PADDING = 0;
    private static final byte DES = 1;

    private static final byte[] TMK = StringUtil.hexStr2Bytes("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] MAK = StringUtil.hexStr2Bytes("1F2E3D4C5B6A79880112233445566778");

    @Before
    public void start() throws Exception {
        K21TestApp.start();
    }

    @Test
    public void macIsComputedWithTheWorkKeyLoadedUnderTheMasterKey() throws Exception {
        CmdPed ped = CmdPed.getInstance();
        byte[] data = "0200 4761739001010010 000000001500".getBytes(StandardCharsets.US_ASCII);

        // The master key goes in plain under index 1 and the call returns its key check value.
        byte[] tmkKcv = ped.loadMasterKey(PLAIN_KEY, TMK_INDEX, TMK_INDEX, false, PLAIN_KEY, TMK, null);
        // The work key is sent as the master key's tdes encryption of MAK with a null IV, so the
        // K21 must decrypt it under the master key at index 1.
        byte[] makKcv = ped.loadWorkKey(MAC_KEY, MAK_INDEX, TMK_INDEX, (byte) 0,
                tdes(Cipher.ENCRYPT_MODE, TMK, null, MAK), null);
        MACResult result = ped.calculateMAC(MAK_INDEX, (byte) 0, MAC_X99, MAC_KEY, data, null,
                ZERO_PADDING, null, DES);

        // A key check value is the key's encryption of eight zero bytes, compared here in full.
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, TMK, null, new byte[8]), tmkKcv);
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, MAK, null, new byte[8]), makKcv);
        // The 34-byte data is zero padded to 40, the next multiple of 8, and chained with a zero
        // IV under MAK.
        byte[] cbc = tdes(Cipher.ENCRYPT_MODE, MAK, new byte[8], Arrays.copyOf(data, 40));
        // The MAC is the last cipher block, bytes 32 to 40, compared as a hex string.
        assertEquals(StringUtil.byte2HexStr(Arrays.copyOfRange(cbc, 32, 40)), result.getMAC());
    }
}
