package evretec.middleware.emvl2lib;

/**
 * What the app answers to the kernel's PIN request: a result code and the PIN block (or the
 * offline PIN result data).
 */
public class EmvCallbackGetPinResult {
	private final int errorCode;
	/**
	 * The array is stored as passed, not copied, so the kernel reads the same bytes the app handed
	 * in.
	 */
	private final byte[] result;

	public EmvCallbackGetPinResult(int errorCode, byte[] result) {
		this.errorCode = errorCode;
		this.result = result;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public byte[] getResult() {
		return result;
	}
}
