package com.evretec.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evretec.exception.SDKException;

import devices.k21.K21StandIn;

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
        K21StandIn k21 = new K21StandIn();
        k21.terminal().setSerialNumber("TS7731000425");
        byte[] frame = k21.serialAnswerFrame(DEVICE_INFO, null);
        byte[] afterLength = Arrays.copyOfRange(frame, 3, frame.length);

        TransferResponse answer = new ProtocolCodec().parseResponse(afterLength, DEVICE_INFO);
        assertEquals("00", answer.getRespCode());
        assertArrayEquals("TS7731000425".getBytes(StandardCharsets.US_ASCII),
                Arrays.copyOf(answer.getData(), 12));

        afterLength[afterLength.length - 1] ^= 0x01;
        try {
            new ProtocolCodec().parseResponse(afterLength, DEVICE_INFO);
            fail("the LRC does not match");
        } catch (SDKException e) {
            assertEquals(SDKException.COMMUNICATE_ERROR_LRC_ERROR[0], e.getErrCode());
        }
    }
}
