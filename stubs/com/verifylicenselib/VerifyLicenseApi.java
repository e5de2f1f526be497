// Stand-in for the licence verification library (com.verifylicenselib, native, checks signed .sgn
// licence files against the maker's certificate). It can't be had here and a licence check stays
// in force: it ALWAYS refuses. No file is ever accepted and no element is read from one.
package com.verifylicenselib;

/** Verifies licence files; this stand-in refuses every file. */
public class VerifyLicenseApi {

    /** What the verification returns for a refused file (0 would mean valid). */
    private static final int REFUSED = -1;

    /** @return 0 when the file is a valid signed licence; here always REFUSED */
    public int VerifyInterfaceAuthorizationDataEx(String fileName, byte[] certificate) {
        return REFUSED;
    }

    /** @return the value of the tag in a verified licence file; here always null (none verified) */
    public byte[] getAuthorizationTlvFileElement(String fileName, int tag) {
        return null;
    }
}
