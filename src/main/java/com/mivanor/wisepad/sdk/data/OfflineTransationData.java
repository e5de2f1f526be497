package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * One row of the offline transaction store: its id, the session it was taken in, its upload
 * status and the sale values. Strings start as "".
 */
public class OfflineTransationData implements Serializable {
    /**
     * 0 on a new object, until a stored row's id is copied in.
     */
    public int trxid = 0;
    public String referenceId = "";
    /**
     * The session the sale was taken in is kept with the row, not read from the current session
     * when the row is used.
     */
    public String sessionToken = "";
    public String status = "";
    public String statusmessage = "";
    public String trxtype = "";
    public String totalamount = "";
    public String cardtype = "";
    public String trxdate = "";
    public String firstsixdigits = "";
    public String lastfourdigits = "";
    public String extra1 = "";
    public String extra2 = "";
    public String extra3 = "";
    public String extra4 = "";
    public String extra5 = "";
    public String extra6 = "";
    public String extra7 = "";
    public String extra8 = "";
    public String extra9 = "";
    public String extra10 = "";

    public OfflineTransationData() {
    }
}
