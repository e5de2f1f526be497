package evretec.middleware.emvl2lib;

/**
 * One application of the candidate list the kernel offers for selection: AID, label, preferred
 * name, priority and issuer code table index.
 */
public class EmvAidCandidate {
	/**
	 * The fields are final, but the arrays are shared with the constructor's caller, so their
	 * contents can still change.
	 */
	public final byte[] mAid;
	public final byte[] mLabel;
	public final byte[] mPreferredName;
	public final byte mPriority;
	public final byte mIssCodeTableIndex;

	public EmvAidCandidate(byte[] aid, byte[] label, byte[] preferredName, byte priority,
			byte issCodeTableIndex) {
		this.mAid = aid;
		this.mLabel = label;
		this.mPreferredName = preferredName;
		this.mPriority = priority;
		this.mIssCodeTableIndex = issCodeTableIndex;
	}
}
