package com.evretec.smartposapi.terminal;

/**
 * K21 answer to the certificate hash query (TerminalCommand2.getCertificateHash): the status
 * byte the K21 sent first (0xFF when its answer was empty) and the hash that followed.
 */
public class CertificateHashResult {

    private byte status;
    private byte[] hashValue;

    public void setStatus(byte status) {
        this.status = status;
    }

    public void setHashValue(byte[] hashValue) {
        this.hashValue = hashValue;
    }
}
