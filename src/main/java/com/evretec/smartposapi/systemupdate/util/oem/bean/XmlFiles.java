package com.evretec.smartposapi.systemupdate.util.oem.bean;

/**
 * One "file" entry of an OEM update package's XML list: its type, where it is in the package and
 * where it goes on the terminal.
 */
public class XmlFiles {
	private String type;
	/**
	 * Relative to OemUpdateUtils.OEM_DIR, where the package is unpacked.
	 */
	private String path;
	/**
	 * Where the file is copied to; "app" entries are installed instead and do not use it.
	 */
	private String destPath;

	public void setType(String type) {
		this.type = type;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public String getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	public String getDestPath() {
		return destPath;
	}
}
