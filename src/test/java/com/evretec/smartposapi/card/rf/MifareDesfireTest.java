package com.evretec.smartposapi.card.rf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evretec.utils.StringUtil;

import devices.smartpos.ServiceApps;
import devices.smartpos.SmartPosServiceApp;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DESFire through the SDK facade and the SmartPosApi service app (versionCode 4 has DESFire), on a
 * card holding one application with the test's AES key as key 0.
 */
@RunWith(RobolectricTestRunner.class)
public class MifareDesfireTest {

    private static final byte[] AID = StringUtil.hexStr2Bytes("5A4B3C");
    private static final byte[] KEY = StringUtil.hexStr2Bytes("D1E5C0A7F00D4B2E9C3A61B8057E24F9");
    private static final byte FILE = 0x02;
    private static final byte PLAIN = MifareDesfire.CommunicationModes.MFDF_COMMUNICATION_PLAIN;

    private final MifareDesfire desfire = MifareDesfire.getInstance();

    @Before
    public void presentCard() throws Exception {
        SmartPosServiceApp app = new SmartPosServiceApp();
        // Each test connects a new service app with a new card.
        ServiceApps.connectSmartPosApi(4, app);
        app.desfire().present(AID, KEY);
    }

    @Test
    public void fileWrittenAfterAuthenticatingReadsBackUntilAWrongKey() throws Exception {
        byte[] order = "table 7: 2 x soup".getBytes(StandardCharsets.US_ASCII);
        byte[] expected = new byte[32];
        // The order is written at offset 4 of the 32-byte file; every other byte reads back as
        // zero.
        System.arraycopy(order, 0, expected, 4, order.length);

        assertTrue(desfire.init());
        assertEquals(0, desfire.selectApplication(AID));
        assertEquals(0, authenticate(KEY));
        // Every right (read, write, read-write, change) with key 0; 32 bytes.
        assertEquals(0, desfire.createStdDataFile(FILE, PLAIN, new byte[2], (byte) 32, null, null));
        assertEquals(0, desfire.writeData(FILE, PLAIN, 4, order, order.length));
        // Offset 0 and length 0 read the whole file, all 32 bytes.
        assertArrayEquals(expected, desfire.readData(FILE, PLAIN, 0, 0));

        // A wrong key is refused and ends the authentication: the file no longer reads.
        byte[] wrong = KEY.clone();
        // Flips the lowest bit of the key's last byte.
        wrong[15] ^= 1;
        // authenticate returns 1 for the refused key.
        assertEquals(1, authenticate(wrong));
        assertNull(desfire.readData(FILE, PLAIN, 0, 0));
    }

    /** Application key 0 against key, no diversification. */
    private int authenticate(byte[] key) throws Exception {
        return desfire.authenticateAES((short) 0, null, (short) 0, (byte) 0, key, (byte) 0);
    }
}
