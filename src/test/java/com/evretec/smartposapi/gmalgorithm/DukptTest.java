package com.evretec.smartposapi.gmalgorithm;

import static org.junit.Assert.assertEquals;

import com.evretec.command.ped.CmdPed;
import com.evretec.utils.StringUtil;

import devices.k21.K21TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** DUKPT encryption in the K21 against the ANSI X9.24-1 test keys. */
@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class DukptTest {

    @Test
    public void eachEncryptionUsesTheNextX924TransactionKey() throws Exception {
        K21TestApp.start();
        // IPEK of the X9.24 test BDK 0123456789ABCDEFFEDCBA9876543210 for KSN FFFF9876543210E00000
        CmdPed.getInstance().loadDukptKey((byte) 0x01, (byte) 1, (byte) 0x00,
                StringUtil.hexStr2Bytes("FFFF9876543210E00000"),
                StringUtil.hexStr2Bytes("6AC292FAA1315B4D858AB3A3D7D5933A"), null);
        // ISO 9564 format 0 PIN block of PIN 1234 with PAN 4012345678909, PIN key usage, ECB
        String pinBlock = "041274EDCBA9876F";

        Dukpt dukpt = Dukpt.getInstance();
        // Every encryption advances the KSN counter, so the same block gives a different
        // ciphertext on each call.
        assertEquals("1B9C1845EB993A7A", dukpt.encryptData((byte) 1, (byte) 0x00, (byte) 0x00, pinBlock, null).getCiphertext());
        assertEquals("10A01C8D02C69107", dukpt.encryptData((byte) 1, (byte) 0x00, (byte) 0x00, pinBlock, null).getCiphertext());
        // After two encryptions the counter in the last bits of the KSN stands at 2.
        assertEquals("FFFF9876543210E00002", StringUtil.byte2HexStr(CmdPed.getInstance().getCurrentukptKsn()));
    }
}
