package com.welbera.middleware.emvl2lib;

/**
 * One AID's parameters for the welbera kernel, as AidParamConvert fills them from the PBOC
 * parameter tags (limits, TACs, random selection, terminal abilities, DDOL, online PIN flag).
 */
public class EmvAid {
    /** The default DDOL of EMV (unpredictable number, 4 bytes). */
    private static final byte[] DEFAULT_DDOL = {(byte) 0x9F, 0x37, 0x04};

    /**
     * The AID, match flag and version are fixed at construction; the other parameters stay null or
     * 0 until their setters run.
     */
    private final byte[] aid;
    private final byte partialMatch;
    private final byte[] appVer;

    /**
     * Arrays are stored and returned without copying, so a later change to a caller's array shows
     * in this object.
     */
    private byte[] floorLimit;
    private byte[] ecLimit;
    private byte[] clLimit;
    private byte[] clOfflineLimit;
    private byte[] cvmLimit;

    private byte[] tacDefault;
    private byte[] tacOnline;
    private byte[] tacDenial;

    private byte[] thresholdValue;
    /**
     * Kept as the raw DF16 and DF17 bytes; no conversion is made here.
     */
    private byte maxTargetPercent;
    private byte targetPercent;

    private byte[] transCurrCode;
    private byte[] termCountryCode;
    private byte[] cap;
    private byte[] addCap;
    private byte type;
    private byte[] termTTQ;
    private byte[] riskManaData;

    /**
     * Cloned so that each instance owns its DDOL and no change can reach DEFAULT_DDOL.
     */
    private byte[] ddol = DEFAULT_DDOL.clone();
    /**
     * 0, meaning no online PIN, until setIsSupportOnlinePin runs.
     */
    private byte isSupportOnlinePin;

    /**
     * @param partialMatch 0 exact match only, 1 partial match allowed (tag DF01)
     */
    public EmvAid(byte[] aid, byte partialMatch, byte[] appVer) {
        this.aid = aid;
        this.partialMatch = partialMatch;
        this.appVer = appVer;
    }

    /**
     * @param floorLimit     terminal floor limit (9F1B)
     * @param ecLimit        electronic cash / contactless terminal limit (9F7B)
     * @param clLimit        contactless transaction limit (DF20)
     * @param clOfflineLimit contactless offline floor limit (DF19)
     * @param cvmLimit       contactless CVM limit (DF21)
     */
    public void setLimit(byte[] floorLimit, byte[] ecLimit, byte[] clLimit, byte[] clOfflineLimit,
                         byte[] cvmLimit) {
        this.floorLimit = floorLimit;
        this.ecLimit = ecLimit;
        this.clLimit = clLimit;
        this.clOfflineLimit = clOfflineLimit;
        this.cvmLimit = cvmLimit;
    }

    /**
     * Terminal action codes default (DF11), online (DF12) and denial (DF13).
     */
    public void setTac(byte[] tacDefault, byte[] tacOnline, byte[] tacDenial) {
        this.tacDefault = tacDefault;
        this.tacOnline = tacOnline;
        this.tacDenial = tacDenial;
    }

    /**
     * Random transaction selection: threshold (DF15), maximum target percent (DF16) and target
     * percent (DF17), the percents as the raw tag bytes.
     */
    public void setRandomTransactionParam(byte[] thresholdValue, byte maxTargetPercent,
                                          byte targetPercent) {
        this.thresholdValue = thresholdValue;
        this.maxTargetPercent = maxTargetPercent;
        this.targetPercent = targetPercent;
    }

    /**
     * Transaction currency (5F2A), terminal country (9F1A), capabilities (9F33), additional
     * capabilities (9F40), terminal type (9F35), terminal transaction qualifiers (9F66) and
     * terminal risk management data (9F1D).
     */
    public void setTermAbilities(byte[] transCurrCode, byte[] termCountryCode, byte[] cap,
                                 byte[] addCap, byte type, byte[] termTTQ, byte[] riskManaData) {
        this.transCurrCode = transCurrCode;
        this.termCountryCode = termCountryCode;
        this.cap = cap;
        this.addCap = addCap;
        this.type = type;
        this.termTTQ = termTTQ;
        this.riskManaData = riskManaData;
    }

    public void setDDOL(byte[] ddol) {
        // Passing null makes getDDOL return null; the 9F3704 default is not restored.
        this.ddol = ddol;
    }

    /** 1 when the AID allows online PIN, 0 when not. */
    public void setIsSupportOnlinePin(byte isSupportOnlinePin) {
        this.isSupportOnlinePin = isSupportOnlinePin;
    }

    public byte[] getAid() {
        return aid;
    }

    public byte getPartialMatch() {
        return partialMatch;
    }

    public byte[] getAppVer() {
        return appVer;
    }

    public byte[] getFloorLimit() {
        return floorLimit;
    }

    public byte[] getClLimit() {
        return clLimit;
    }

    public byte[] getClOfflineLimit() {
        return clOfflineLimit;
    }

    public byte[] getCvmLimit() {
        return cvmLimit;
    }

    public byte[] getTacDefault() {
        return tacDefault;
    }

    public byte[] getTacOnline() {
        return tacOnline;
    }

    public byte[] getTacDenial() {
        return tacDenial;
    }

    public byte getMaxTargetPercent() {
        return maxTargetPercent;
    }

    public byte[] getTransCurrCode() {
        return transCurrCode;
    }

    public byte[] getTermCountryCode() {
        return termCountryCode;
    }

    public byte[] getCap() {
        return cap;
    }

    public byte[] getAddCap() {
        return addCap;
    }

    public byte getType() {
        return type;
    }

    public byte[] getTermTTQ() {
        return termTTQ;
    }

    public byte[] getRiskManaData() {
        return riskManaData;
    }

    /** The DDOL; 9F3704 unless setDDOL gave another. */
    public byte[] getDDOL() {
        return ddol;
    }

    public byte getIsSupportOnlinePin() {
        return isSupportOnlinePin;
    }
}
