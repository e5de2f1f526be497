package com.evretec.smartposapi.serialnumber;

/**
 * Terminal serial number read from the K21: result byte, serial number, terminal model and the
 * random value returned with them.
 */
public class TerminalSerialNumberInfo {
    private int ret;
    private String SN;
    private String terminalModel;
    /**
     * The array is kept and returned as given, not copied, so changes by a caller show here.
     */
    private byte[] random;

    public void setRet(int ret) {
        this.ret = ret;
    }

    /**
     * Result byte of the read, as set by whoever filled this object.
     */
    public int getRet() {
        return ret;
    }

    public void setSN(String SN) {
        this.SN = SN;
    }

    public String getSN() {
        return SN;
    }

    public void setTerminalModel(String terminalModel) {
        this.terminalModel = terminalModel;
    }

    public String getTerminalModel() {
        return terminalModel;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }

    public byte[] getRandom() {
        return random;
    }
}
