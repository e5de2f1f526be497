package com.welbera.keypos;

/**
 * Frames a keypad command (Command.onSend: INS P1 P2 Lc data) for the kernel's VI218 command
 * input EmvApi.doCommand, as the keypad's link carries it:
 * STX(02) LEN(2 bytes, high first: length of the command) command ETX(03) LRC, the LRC being the
 * XOR of every byte after STX up to and including ETX.
 */
public class BluetoothSend {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    public static byte[] OnSend(byte[] cmd) {
        // A null command is framed like an empty one: 02 00 00 03 03, the LRC being 00^00^03.
        int len = cmd == null ? 0 : cmd.length;
        byte[] frame = new byte[len + 5];
        frame[0] = STX;
        // LEN has two bytes, so a command is framed correctly only up to 65535 bytes.
        frame[1] = (byte) (len >> 8);
        frame[2] = (byte) len;
        if (len > 0) {
            System.arraycopy(cmd, 0, frame, 3, len);
        }
        frame[len + 3] = ETX;
        byte lrc = 0;
        // From index 1 (after STX) through len + 3 (ETX); STX is not in the LRC.
        for (int i = 1; i < len + 4; i++) {
            lrc ^= frame[i];
        }
        frame[len + 4] = lrc;
        return frame;
    }
}
