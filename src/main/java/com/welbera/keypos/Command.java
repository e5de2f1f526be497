package com.welbera.keypos;

import com.welbera.keypos.exception.MyCommandException;

/**
 * One command of the keypad command set: instruction, two parameters and data; onSend gives its
 * bytes, onReceive checks the answer's status word.
 */
public class Command {
    private static final int SW_OK = 0x9000;

    public byte ins;
    public byte p1;
    public byte p2;
    public byte[] sendData;

    public Command(byte ins, byte p1, byte p2, byte[] sendData) {
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.sendData = sendData;
    }

    /**
     * INS P1 P2 Lc data. Lc is one byte for up to 255 data bytes, else 00 and two bytes high
     * first; no data gives Lc 00.
     */
    public byte[] onSend() {
        // Null data is sent like empty data, with Lc 00.
        int len = sendData == null ? 0 : sendData.length;
        // For example, 255 data bytes give Lc FF, and 300 give Lc 00 01 2C with a six-byte header.
        int lcSize = len <= 0xFF ? 1 : 3;
        byte[] out = new byte[3 + lcSize + len];
        out[0] = ins;
        out[1] = p1;
        out[2] = p2;
        if (lcSize == 1) {
            out[3] = (byte) len;
        } else {
            out[3] = 0x00;
            // Only the low 16 bits of the length fit here.
            out[4] = (byte) (len >> 8);
            out[5] = (byte) len;
        }
        if (len > 0) {
            System.arraycopy(sendData, 0, out, 3 + lcSize, len);
        }
        return out;
    }

    /**
     * The answer is data followed by the status word SW1 SW2.
     *
     * @return the data before the status word when it is 9000
     * @throws MyCommandException with the status word otherwise (0x6F00 for an answer too short
     *                            to hold one)
     */
    public byte[] onReceive(byte[] response) throws MyCommandException {
        // 0x6F00 is reported for a null answer or one shorter than its status word.
        if (response == null || response.length < 2) {
            throw new MyCommandException(0x6F00);
        }
        int n = response.length;
        // The & 0xFF keeps bytes such as 0x90 from turning negative; "...90 00" gives 0x9000.
        int sw = ((response[n - 2] & 0xFF) << 8) | (response[n - 1] & 0xFF);
        if (sw != SW_OK) {
            throw new MyCommandException(sw);
        }
        // An answer of just 90 00 gives an empty array, not null.
        byte[] data = new byte[n - 2];
        System.arraycopy(response, 0, data, 0, n - 2);
        return data;
    }
}
