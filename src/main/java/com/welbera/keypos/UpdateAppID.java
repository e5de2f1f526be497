package com.welbera.keypos;

/**
 * The parameter update command (INS 44): P1 0 AID or 1 CAPK, P2 0x11 add the record in the data
 * or 0x22 clear all.
 */
public class UpdateAppID extends Command {

    public UpdateAppID(byte p1, byte p2, byte[] data) {
        // For clear all (P2 0x22) null data is allowed; it is sent as Lc 00.
        super((byte) 0x44, p1, p2, data);
    }
}
