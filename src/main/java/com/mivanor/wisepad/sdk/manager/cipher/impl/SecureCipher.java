package com.mivanor.wisepad.sdk.manager.cipher.impl;

import com.mivanor.wisepad.sdk.data.PreferenceStore;

/**
 * Cipher type 2 (SdkUtils.encryptSecure/decryptSecure): request payloads and gateway replies,
 * keyed by PreferenceStore.getChecksumKey().
 */
public class SecureCipher extends AesCipher {

    public SecureCipher() {
    }

    @Override
    protected String keyText() {
        // The key is read on every call, so after the checksum key changes, earlier cipher texts
        // no longer decrypt.
        return PreferenceStore.getChecksumKey();
    }
}
