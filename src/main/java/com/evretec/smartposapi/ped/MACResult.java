package com.evretec.smartposapi.ped;

/**
 * MAC computed by the K21 PIN pad, as a hex string.
 */
public class MACResult {
    /**
     * Hex text; null until setMAC is called.
     */
    private String MAC;

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public String getMAC() {
        return MAC;
    }
}
