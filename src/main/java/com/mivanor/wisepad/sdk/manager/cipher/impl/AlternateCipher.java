package com.mivanor.wisepad.sdk.manager.cipher.impl;

import com.mivanor.wisepad.sdk.data.PreferenceStore;

/**
 * Cipher type 3 of SdkUtils.transformWithMode, keyed by both keys joined:
 * getEncryptionKey() + "|" + getChecksumKey().
 */
public class AlternateCipher extends AesCipher {

    public AlternateCipher() {
    }

    @Override
    protected String keyText() {
        // Changing either key changes the derived AES key, so text encrypted under the old pair no
        // longer decrypts.
        return PreferenceStore.getEncryptionKey() + "|" + PreferenceStore.getChecksumKey();
    }
}
