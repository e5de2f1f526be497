package evretec.middleware.emvl2lib;

/**
 * One AID's parameters for the contact kernel (PBOC parameter tags: 9F06 AID, DF01 selection
 * indicator, 9F09 version, 9F1B/9F7B/DF19/DF20/DF21 limits, DF11-DF13 TACs, DF15-DF17 random
 * selection, terminal abilities, DDOL, TDOL, online PIN flag, risk data, acquirer id).
 */
public class EmvAid {
	/** The default DDOL of EMV (unpredictable number, 4 bytes). */
	private static final byte[] DEFAULT_DDOL = {(byte) 0x9F, 0x37, 0x04};

	/**
	 * aid, appSelIndicator and appVer are fixed at construction. The other fields stay null or 0
	 * until their setter runs, and every array is kept by reference, not copied.
	 */
	private final byte[] aid;
	private final byte appSelIndicator;
	private final byte[] appVer;

	private byte[] floorLimit;
	private byte[] ecLimit;
	private byte[] clLimit;
	private byte[] clOfflineLimit;
	private byte[] cvmLimit;

	private byte[] tacDefault;
	private byte[] tacOnline;
	private byte[] tacDenial;

	private byte[] thresholdValue;
	private byte maxTargetPercent;
	private byte targetPercent;

	private byte[] transcurrcode;
	private byte[] termcountrycode;
	private byte[] cap;
	private byte[] addcap;
	private byte type;
	private byte[] termTTQ;

	/**
	 * Each instance gets its own copy, so changing the array getDefaultDDOL returns never alters
	 * DEFAULT_DDOL.
	 */
	private byte[] defaultDDOL = DEFAULT_DDOL.clone();
	private byte[] defaultTDOL;
	/**
	 * This defaults to 0, meaning online PIN is not allowed until setIsSupportOnlinePin says
	 * otherwise.
	 */
	private byte isSupportOnlinePin;
	private byte[] riskManaData;
	private byte[] acq_id;

	/**
	 * @param appSelIndicator 0 exact match only, 1 partial match allowed (tag DF01)
	 */
	public EmvAid(byte[] aid, byte appSelIndicator, byte[] appVer) {
		this.aid = aid;
		this.appSelIndicator = appSelIndicator;
		this.appVer = appVer;
	}

	/**
	 * @param floorLimit     terminal floor limit (9F1B)
	 * @param ecLimit        electronic cash terminal transaction limit (9F7B)
	 * @param clLimit        contactless transaction limit (DF20)
	 * @param clOfflineLimit contactless offline floor limit (DF19)
	 * @param cvmLimit       contactless CVM limit (DF21)
	 */
	public void setLimit(byte[] floorLimit, byte[] ecLimit, byte[] clLimit, byte[] clOfflineLimit,
			byte[] cvmLimit) {
		// The limits are stored exactly as given, with no check of length or encoding.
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
	 * percent (DF17), the percents as binary numbers.
	 */
	public void setRandomTransactionParam(byte[] thresholdValue, byte maxTargetPercent,
			byte targetPercent) {
		this.thresholdValue = thresholdValue;
		this.maxTargetPercent = maxTargetPercent;
		this.targetPercent = targetPercent;
	}

	/**
	 * Transaction currency (5F2A), terminal country (9F1A), capabilities (9F33), additional
	 * capabilities (9F40), terminal type (9F35) and terminal transaction qualifiers (9F66).
	 */
	public void setTermAbilities(byte[] transcurrcode, byte[] termcountrycode, byte[] cap,
			byte[] addcap, byte type, byte[] termTTQ) {
		this.transcurrcode = transcurrcode;
		this.termcountrycode = termcountrycode;
		this.cap = cap;
		this.addcap = addcap;
		this.type = type;
		this.termTTQ = termTTQ;
	}

	public void setDDOL(byte[] ddol) {
		// The array is stored as given. Passing null drops the 9F3704 default, and nothing
		// restores it.
		this.defaultDDOL = ddol;
	}

	public void setDefaultTDOL(byte[] defaultTDOL) {
		this.defaultTDOL = defaultTDOL;
	}

	/** 1 when the AID allows online PIN, 0 when not. */
	public void setIsSupportOnlinePin(byte isSupportOnlinePin) {
		this.isSupportOnlinePin = isSupportOnlinePin;
	}

	/** Terminal risk management data (9F1D). */
	public void setRiskManaData(byte[] riskManaData) {
		this.riskManaData = riskManaData;
	}

	/** Acquirer identifier (9F01). */
	public void setAcq_id(byte[] acq_id) {
		this.acq_id = acq_id;
	}

	public byte[] getAid() {
		return aid;
	}

	public byte getAppSelIndicator() {
		return appSelIndicator;
	}

	public byte[] getAppVer() {
		return appVer;
	}

	public byte[] getFloorLimit() {
		return floorLimit;
	}

	public byte[] getEcLimit() {
		return ecLimit;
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

	public byte[] getThresholdValue() {
		return thresholdValue;
	}

	public byte getMaxTargetPercent() {
		return maxTargetPercent;
	}

	/**
	 * This returns targetPercent despite the method's spelling; renaming it changes the public
	 * API.
	 */
	public byte getTargetPerent() {
		return targetPercent;
	}

	public byte[] getTranscurrcode() {
		return transcurrcode;
	}

	public byte[] getTermcountrycode() {
		return termcountrycode;
	}

	public byte[] getCap() {
		return cap;
	}

	public byte[] getAddcap() {
		return addcap;
	}

	public byte getType() {
		return type;
	}

	/**
	 * This returns termTTQ (9F66) under this lower-case method name.
	 */
	public byte[] gettermTTQ() {
		return termTTQ;
	}

	/** The DDOL; 9F3704 unless setDDOL gave another. */
	public byte[] getDefaultDDOL() {
		return defaultDDOL;
	}

	public byte[] getDefaultTDOL() {
		return defaultTDOL;
	}

	public byte getIsSupportOnlinePin() {
		return isSupportOnlinePin;
	}

	public byte[] getRiskManaData() {
		return riskManaData;
	}

	public byte[] getAcq_id() {
		return acq_id;
	}
}
