package com.mivanor.wisepad.sdk.manager.cipher.impl;

import com.mivanor.wisepad.sdk.data.PreferenceStore;

/**
 * Cipher type 1 (SdkUtils.encrypt/decrypt): request header fields and stored DB columns, keyed
 * by PreferenceStore.getEncryptionKey().
 */
public class BasicCipher extends AesCipher {

    public BasicCipher() {
    }

    @Override
    protected String keyText() {
        // The key is read on every call, so after the encryption key changes, earlier cipher texts
        // no longer decrypt.
        return PreferenceStore.getEncryptionKey();
    }
}
