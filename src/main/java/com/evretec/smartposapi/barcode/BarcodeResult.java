package com.evretec.smartposapi.barcode;

public class BarcodeResult {

	protected String text;
	protected byte[] rawBytes;
	protected String format;
	protected String label;
	protected int code;

	public BarcodeResult(String text, byte[] rawBytes, String format) {
		super();
		this.text = text;
		this.rawBytes = rawBytes;
		this.format = format;
	}

	/**
	 * error is stored as the code that getCode returns; the other constructor leaves it at 0.
	 */
	public BarcodeResult(String text, byte[] rawBytes, String format, int error) {
		super();
		this.text = text;
		this.rawBytes = rawBytes;
		this.format = format;
		this.code = error;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return raw text encoded by the barcode
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return raw bytes encoded by the barcode, if applicable, otherwise {@code
	 *         null}
	 */
	public byte[] getRawBytes() {
		return rawBytes;
	}

	/**
	 * @return name of the format of the barcode that was decoded
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * @return error code given to the constructor, 0 if none was given
	 */
	public int getCode() {
		return code;
	}

}
