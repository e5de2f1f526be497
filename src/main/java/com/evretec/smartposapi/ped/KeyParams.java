package com.evretec.smartposapi.ped;

/**
 * Parameters of one key load (Ped.loadMasterKey / Ped.loadWorkKey): where the key goes, which
 * key decrypts it, and the key, its check value and CBC initial value as hex strings.
 */
public class KeyParams {

    /**
     * The index and type fields are bytes: indexes 1..100 fit, because a Java byte reaches 127,
     * but a value above 127 would turn negative.
     */
    private byte keyIndex;
    private byte keyType;
    private byte decryptionKeyIndex;
    private byte decryptionKeyType;
    private byte kekType;
    /**
     * Defaults to false unless it is set.
     */
    private boolean tmsKey;
    /**
     * Hex text, two characters a byte: a 16-byte key is 32 characters.
     */
    private String keyData;
    private String kcv;
    private String cbcInitialValue;

    /** Index the key is stored under (1..100 for a master key). */
    public byte getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(byte keyIndex) {
        this.keyIndex = keyIndex;
    }

    /** Key type, e.g. Ped.WORK_KEY_TYPE_PIN_KEY for a work key. */
    public byte getKeyType() {
        return keyType;
    }

    public void setKeyType(byte keyType) {
        this.keyType = keyType;
    }

    /** Index of the key that decrypts keyData. */
    public byte getDecryptionKeyIndex() {
        return decryptionKeyIndex;
    }

    public void setDecryptionKeyIndex(byte decryptionKeyIndex) {
        this.decryptionKeyIndex = decryptionKeyIndex;
    }

    /** Type of the key that decrypts keyData. */
    public byte getDecryptionKeyType() {
        return decryptionKeyType;
    }

    public void setDecryptionKeyType(byte decryptionKeyType) {
        this.decryptionKeyType = decryptionKeyType;
    }

    /** Type of the key-encryption key of a master key. */
    public byte getKekType() {
        return kekType;
    }

    public void setKekType(byte kekType) {
        this.kekType = kekType;
    }

    /** True when the master key comes from the TMS (loaded on an existing protecting key). */
    public boolean isTmsKey() {
        return tmsKey;
    }

    public void setTmsKey(boolean tmsKey) {
        this.tmsKey = tmsKey;
    }

    /** The (encrypted) key, hex. */
    public String getKeyData() {
        return keyData;
    }

    public void setKeyData(String keyData) {
        this.keyData = keyData;
    }

    /** Expected key check value, hex; empty or null skips the check. */
    public String getKcv() {
        return kcv;
    }

    public void setKcv(String kcv) {
        this.kcv = kcv;
    }

    /** CBC initial value used to decrypt keyData, hex; null for ECB. */
    public String getCbcInitialValue() {
        return cbcInitialValue;
    }

    public void setCbcInitialValue(String cbcInitialValue) {
        this.cbcInitialValue = cbcInitialValue;
    }
}
