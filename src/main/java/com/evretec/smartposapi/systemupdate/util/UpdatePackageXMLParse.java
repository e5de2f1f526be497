/*
 * Reads an update-package XML file with a pull parser and returns the name, version and file
 * values as an UpdateSoftware. It keeps the name of the most recent start tag and assigns each
 * non-blank trimmed text event to that tag.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdatePackageXMLParse {

	public static final String NODE_NAME_NAME = "name";
	public static final String NODE_NAME_VERSION = "version";
	public static final String NODE_NAME_FILE = "file";
	public static final String NODE_NAME_DESC = "description";

	/**
	 * The instance is created lazily on first getInstance call, with no locking.
	 */
	public static UpdatePackageXMLParse self;

	public static UpdatePackageXMLParse getInstance() {
		if (self == null) {
			self = new UpdatePackageXMLParse();
		}
		return self;
	}

	/**
	 * 功能：解析升级包xml文件，读取其中的name、version、file节点的值
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public UpdateSoftware parseXml(File file) throws IOException,
			XmlPullParserException {
		UpdateSoftware result = new UpdateSoftware();
		XmlPullParser parser = null;
		// nodeName is not cleared at END_TAG, so text after a closing tag is still credited to the
		// last opened element. A repeated element also overwrites the earlier value.
		String nodeName = null;
		String nodeValue = null;
		InputStream is = null;

		try {
			is = new FileInputStream(file);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			parser.setInput(is, "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					nodeName = parser.getName();
					break;
				case XmlPullParser.TEXT:
					// A whitespace-only text becomes empty after trimming and is skipped by the
					// check below.
					nodeValue = parser.getText().trim();
					if (TextUtils.isEmpty(nodeName)
							|| TextUtils.isEmpty(nodeValue)) {
						break;
					}
					if (nodeName.equals(NODE_NAME_NAME)) {
						result.setName(nodeValue);
					}
					if (nodeName.equals(NODE_NAME_VERSION)) {
						result.setVersion(nodeValue);
					}
					if (nodeName.equals(NODE_NAME_FILE)) {
						result.setFile(nodeValue);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
		} finally {
			try {
				if (parser != null) {
					// Passing null detaches the parser from the stream before the stream is
					// closed.
					parser.setInput(null);
				}
				if (is != null) {
					is.close();
				}
			} catch (XmlPullParserException | IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 升级包信息
	 */
	public class UpdateSoftware {
		String name;
		String file;
		String version;
		String desc;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getFile() {
			return file;
		}

		public void setFile(String file) {
			this.file = file;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}
	}
}
