package evretec.middleware.emvl2lib;

/**
 * What the app answers to the kernel's terminal risk management request: the amount already
 * logged for the card (for the floor limit check) and whether the card is on the black list.
 */
public class EmvRiskManageResult {
	/**
	 * In the same minor unit as the transaction amount, since the floor limit check weighs the two
	 * together.
	 */
	private final long logAmount;
	private final int inBlack;

	/**
	 * @param inBlack 1 when the card is on the black list, 0 when not
	 */
	public EmvRiskManageResult(long logAmount, int inBlack) {
		this.logAmount = logAmount;
		this.inBlack = inBlack;
	}

	public long getLogAmount() {
		return logAmount;
	}

	/**
	 * Despite the is prefix, this returns the int flag, 1 or 0 as given to the constructor, not a
	 * boolean.
	 */
	public int isInBlack() {
		return inBlack;
	}
}
