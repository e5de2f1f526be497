/*
 * Four licensable features, each with the code that a license file's type element must equal.
 */
package com.evretec.smartposapi.license;

public enum LicenseType {
    QRCODE("1"),
    ID_CARD("2"),
    FACE("3"),
    PLATE("4");

    private String code;

    /**
     * Throws IllegalArgumentException for any name that is not an exact constant name.
     */
    public static LicenseType byName(String name) {
        return Enum.valueOf(LicenseType.class, name);
    }

    public static LicenseType[] getAll() {
        return values().clone();
    }

    LicenseType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
