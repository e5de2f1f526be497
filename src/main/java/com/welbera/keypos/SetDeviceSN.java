package com.welbera.keypos;

/**
 * The set serial number command (INS 44, P1 02, P2 00) with the serial number as data.
 */
public class SetDeviceSN extends Command {

    public SetDeviceSN(byte[] sn) {
        // A null serial number is sent as Lc 00 with no data.
        super((byte) 0x44, (byte) 0x02, (byte) 0x00, sn);
    }
}
