package com.evretec.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evretec.exception.SDKException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The serial line's frame check. OldCommandTransfer can't be made here (its class loads the native
 * serial-port library), so the answer frame the K21 sends is handed to ProtocolCodec.parseResponse
 * as OldCommandTransfer.readResponse hands it: the bytes after STX and the two length bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolCodecTest {

    private static final byte[] DEVICE_INFO = {(byte) 0xF1, 0x01};

    @Test
    public void anAnswerWhoseLrcDoesNotMatchIsRefused() throws Exception {
        // BODY = CMD(2) RC(1) DATA, then ETX and the LRC (XOR of BODY)
        byte[] sn = "TS7731000425".getBytes(StandardCharsets.US_ASCII);
        // 3 + 12 + 2 gives 17 bytes; copyOf puts CMD at 0..1 and leaves RC at index 2 as zero,
        // which parses as "00".
        byte[] afterLength = Arrays.copyOf(DEVICE_INFO, 3 + sn.length + 2);
        System.arraycopy(sn, 0, afterLength, 3, sn.length);
        // ETX sits just before the LRC, so the XOR loop stops two bytes short of the end.
        afterLength[afterLength.length - 2] = 0x03;
        for (int i = 0; i < afterLength.length - 2; i++) {
            afterLength[afterLength.length - 1] ^= afterLength[i];
        }

        TransferResponse answer = new ProtocolCodec().parseResponse(afterLength, DEVICE_INFO);
        assertEquals("00", answer.getRespCode());
        assertArrayEquals(sn, answer.getData());

        // Flipping one bit of the LRC must make the same frame fail with the LRC error.
        afterLength[afterLength.length - 1] ^= 0x01;
        try {
            new ProtocolCodec().parseResponse(afterLength, DEVICE_INFO);
            fail("the LRC does not match");
        } catch (SDKException e) {
            assertEquals(SDKException.COMMUNICATE_ERROR_LRC_ERROR[0], e.getErrCode());
        }
    }
}
