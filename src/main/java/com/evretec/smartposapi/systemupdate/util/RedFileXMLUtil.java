/*
 * Reads two XML layouts with DOM parsing. getFiles turns a list of file entries into XmlFiles
 * beans. getOemVersionStr reads a version attribute and caches it in a static field for the life
 * of the process.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.util.Log;

import com.evretec.smartposapi.systemupdate.util.oem.bean.XmlFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RedFileXMLUtil {
	private static final String TAG = "RedFileXMLUtil";
	/**
	 * Once set non-null, getOemVersionStr returns this value for any later path without re-reading
	 * a file.
	 */
	public static String version = null;

	public List<XmlFiles> getFiles(String path, Context context) {

		File file = new File(path);

		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		Document document = null;
		NodeList nodeList = null;

		List<XmlFiles> listFiles = new ArrayList<XmlFiles>();

		try {
			DocumentBuilder documentBuilder = builderFactory
					.newDocumentBuilder();
			document = documentBuilder.parse(file);

			document.getDocumentElement().normalize();

			nodeList = document.getElementsByTagName("file");

			// The i-th file entry is paired with the i-th type, path and dest_path elements in
			// document order, not with the children of that file element.
			for (int i = 0; i < nodeList.getLength(); i++) {
				XmlFiles xmlFiles = new XmlFiles();

				// If a tag is missing or empty, this throws; the catch below then returns only the
				// entries built before it.
				String type = document.getElementsByTagName("type").item(i)
						.getFirstChild().getNodeValue();
				Log.i(TAG, "type:" + type);
				String _path = document.getElementsByTagName("path").item(i)
						.getFirstChild().getNodeValue();
				Log.i(TAG, "path:" + _path);
				String dest_path = document.getElementsByTagName("dest_path")
						.item(i).getFirstChild().getNodeValue();
				Log.i(TAG, "dest_path:" + dest_path);
				xmlFiles.setType(type);
				xmlFiles.setPath(_path);
				xmlFiles.setDestPath(dest_path);

				listFiles.add(xmlFiles);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return listFiles;
	}
	
	public static String getOemVersionStr(String filePath) {
		try {
			if (version==null) {
				File file = new File(filePath);
				// A missing file returns null without caching anything, so a later call reads the
				// file again.
				if (!file.exists()) return null;
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
				Document document =documentBuilder.parse(file);
				
				// Child node 0 is usually the whitespace text before the first element, so item(1)
				// is taken as the first element child.
				NodeList nodes = document.getDocumentElement().getChildNodes();
				if (nodes!=null && nodes.getLength() > 1) {
					Node n = nodes.item(1);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						NamedNodeMap attrs = n.getAttributes();
						// A missing version attribute throws here, which is caught, and the cache
						// stays null.
						version = attrs.getNamedItem("version").getNodeValue();
					}
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("","oem ver:" + version);
		return version;
	}
}
