/*
 * Wraps a list of BQRIdsListData entries. The list starts empty, and the setter keeps the caller's
 * reference.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

public class BQRIdsResponseData extends MSDataStore implements Serializable {

	private ArrayList<BQRIdsListData> bqrIdsList = new ArrayList<>();

	public ArrayList<BQRIdsListData> getmBQRIdsList() {
		return bqrIdsList;
	}

	public void setmBQRIdsList(ArrayList<BQRIdsListData> bqr) {
		this.bqrIdsList = bqr;
	}
}
