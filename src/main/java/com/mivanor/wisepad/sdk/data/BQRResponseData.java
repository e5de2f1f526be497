/*
 * Carries one BQR result: five strings, the public mUPIId and mQrBitmap fields, and a list of
 * BQRTrxListData rows.
 */
package com.mivanor.wisepad.sdk.data;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class BQRResponseData extends MSDataStore implements Serializable {
	/**
	 * The declarations below have no initializers, so this constructor sets the starting state:
	 * every string is "", the bitmap is null and the list is new and empty.
	 */
	public BQRResponseData() {
		authcode = "";
		rrno = "";
		voucherno = "";
		trnxType = "";
		trnxDate = "";
		mQrBitmap = null;
		mUPIId ="";

		qrTrxList = new ArrayList<BQRTrxListData>();
	}

	private String authcode;
	private String rrno ;
	private String voucherno;
	private String trnxType;
	private String trnxDate;
	/**
	 * mUPIId and mQrBitmap are public, so callers can change them without going through the
	 * setters.
	 */
	public String mUPIId;
	public Bitmap mQrBitmap;

	private ArrayList<BQRTrxListData> qrTrxList;

	public String getAuthcode() {
		return authcode;
	}

	public void setAuthcode(String authcode) {
		this.authcode = authcode;
	}

	public String getRrno() {
		return rrno;
	}

	public void setRrno(String rrno) {
		this.rrno = rrno;
	}

	/**
	 * This pair is spelled Vocherno but works on the voucherno field.
	 */
	public String getVocherno() {
		return voucherno;
	}

	public void setVocherno(String vocherno) {
		this.voucherno = vocherno;
	}

	public String getTrnx_type() {
		return trnxType;
	}

	public void setTrnx_type(String type) {
		this.trnxType = type;
	}

	public String getTrnx_date() {
		return trnxDate;
	}

	public void setTrnx_date(String date) {
		this.trnxDate = date;
	}

	public String getmUPIId() { return mUPIId; }

	public void setmUPIId(String upiId) { this.mUPIId = upiId; }

	public Bitmap getmQrBitmap() { return mQrBitmap; }

	public void setmQrBitmap(Bitmap qrBitmap) { this.mQrBitmap = qrBitmap; }

	public ArrayList<BQRTrxListData> getQRTrxList() {
		return qrTrxList;
	}

	public void setQRTrxList(ArrayList<BQRTrxListData> trx) {
		this.qrTrxList = trx;
	}
}
