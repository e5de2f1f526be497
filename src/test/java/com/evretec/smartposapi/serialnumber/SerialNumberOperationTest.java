package com.evretec.smartposapi.serialnumber;

import static devices.k21.TripleDes.tdes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evretec.command.ped.CmdPed;
import com.evretec.utils.StringUtil;

import devices.k21.K21StandIn;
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
public class SerialNumberOperationTest {

    // Field values as the SDK's Ped facade sends them.
    private static final byte PLAIN_KEY = 2;
    /**
     * Master key slot; both work keys below name it as their parent.
     */
    private static final byte TMK_INDEX = 3;
    private static final byte PIN_KEY = 0x02;
    private static final byte PIK_INDEX = 4;
    private static final byte MAC_KEY = 0x03;
    /**
     * MAC key slot. Index MAK_INDEX + 1 stays empty for the failure test.
     */
    private static final byte MAK_INDEX = 6;

    private static final byte[] TMK = StringUtil.hexStr2Bytes("A1B2C3D4E5F60718293A4B5C6D7E8F90");
    private static final byte[] PIK = StringUtil.hexStr2Bytes("3C4D5E6F708192A3B4C5D6E7F8091A2B");
    private static final byte[] MAK = StringUtil.hexStr2Bytes("7E6D5C4B3A29180F1E2D3C4B5A697887");
    private static final byte[] RANDOM_E = StringUtil.hexStr2Bytes("5A17C3E09B2246D8");

    private K21StandIn k21;

    @Before
    public void start() throws Exception {
        k21 = K21TestApp.start().k21();
    }

    @Test
    public void queryTerminalSnGivesTheSerialNumberAndModelTheK21Keeps() throws Exception {
        k21.terminal().setSerialNumber("TS7731000425");
        k21.terminal().setProductionString(0x02, "I80");

        TerminalSerialNumberInfo info = SerialNumberOperation.getInstance()
                .queryTerminalSn(SerialNumberOperation.ALGORITHM_IDENTIFIES_DES, (byte) 1);

        assertEquals(0, info.getRet());
        assertEquals("TS7731000425", info.getSN());
        assertEquals("I80", info.getTerminalModel());
        // Only the length of the random value is fixed, at 8 bytes.
        assertEquals(8, info.getRandom().length);
    }

    @Test
    public void encryptedSnIsTheSerialNumberUnderThePinKeyWithAMacUnderTheMacKey() throws Exception {
        k21.terminal().setSerialNumber("TS7731000425");
        loadKeys();

        byte[] answer = SerialNumberOperation.getInstance().getEncryptedSn(PIK_INDEX, MAK_INDEX, RANDOM_E);

        // The last 8 bytes are the MAC; everything before them is the ciphertext.
        byte[] encrypted = Arrays.copyOf(answer, answer.length - 8);
        // Decrypting with the PIN key and a zero IV must give the 8-byte random, the 12 ASCII
        // bytes of the serial number and 4 zero bytes. That makes 24 bytes, three full blocks.
        byte[] plain = tdes(Cipher.DECRYPT_MODE, PIK, new byte[8], encrypted);
        assertEquals(StringUtil.byte2HexStr(RANDOM_E)
                + StringUtil.byte2HexStr("TS7731000425".getBytes(StandardCharsets.US_ASCII)) + "00000000",
                StringUtil.byte2HexStr(plain));
        // The MAC is the last block of encrypting the ciphertext under the MAC key with a zero IV,
        // compared with the answer's last 8 bytes.
        byte[] cbc = tdes(Cipher.ENCRYPT_MODE, MAK, new byte[8], encrypted);
        assertArrayEquals(Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length),
                Arrays.copyOfRange(answer, answer.length - 8, answer.length));
    }

    @Test
    public void encryptedSnIsNotGivenForAMacKeyIndexWithNoKey() throws Exception {
        loadKeys();

        // Index 7 holds no key, so the whole answer is null, not just the MAC part.
        assertNull(SerialNumberOperation.getInstance().getEncryptedSn(PIK_INDEX, (byte) (MAK_INDEX + 1), RANDOM_E));
    }

    /** The test's master key in plain, then its PIN and MAC keys encrypted under it. */
    private static void loadKeys() throws Exception {
        CmdPed ped = CmdPed.getInstance();
        // The master key goes first because both work keys are wrapped under TMK_INDEX and need it
        // in place to load.
        ped.loadMasterKey(PLAIN_KEY, TMK_INDEX, TMK_INDEX, false, PLAIN_KEY, TMK, null);
        ped.loadWorkKey(PIN_KEY, PIK_INDEX, TMK_INDEX, (byte) 0, tdes(Cipher.ENCRYPT_MODE, TMK, null, PIK), null);
        ped.loadWorkKey(MAC_KEY, MAK_INDEX, TMK_INDEX, (byte) 0, tdes(Cipher.ENCRYPT_MODE, TMK, null, MAK), null);
    }
}
