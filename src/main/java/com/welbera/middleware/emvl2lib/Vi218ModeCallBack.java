package com.welbera.middleware.emvl2lib;

import com.evretec.smartposapi.magcard.CardInfo;

/**
 * What the welbera kernel asks the app while it runs the VI218 keypad command set
 * (EmvApi.doCommand): PIN entry, application choice, the keypad's track/data key encryption and
 * the magnetic-stripe read.
 */
public interface Vi218ModeCallBack {

    /**
     * @param type   1, 2 or 5 an offline PIN, 3 or 4 an online PIN
     * @param pinAlg the PIN block algorithm the kernel wants
     * @param pan    the card number as ASCII digits
     * @return code 0 with the PIN block, or a negative code (-4 error, -7 cancelled)
     */
    EmvCallbackGetPinResult getPin(int type, int pinAlg, byte[] pan);

    /** The chosen application, counted from 1. */
    int aidSelect(String[] aidList);

    /**
     * ECB with the keypad's key named by the flag ("TRACK_E", "TRACK_D", "DATA_E", "DATA_D" in
     * ASCII: track or data key, encrypt or decrypt); null when it failed.
     */
    byte[] Crypt_DESECB(byte[] flag, byte[] data);

    /** As Crypt_DESECB, in CBC mode with the IV that came with the key. */
    byte[] Crypt_DESCBC(byte[] flag, byte[] data);

    /** Reads the swiped card's tracks; null when it failed. */
    CardInfo readMC();

    /**
     * The encryption mode set for the "TRACK" or "DATA" key (ASCII flag): 1 CBC, otherwise ECB.
     */
    int getEncryptionMode(byte[] flag);
}
