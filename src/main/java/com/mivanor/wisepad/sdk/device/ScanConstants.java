/*
 * Public non-final statics: a 30-second timeout and mode numbers 1 to 3.
 */
package com.mivanor.wisepad.sdk.device;

public class ScanConstants {

    public static int TIMEOUT_SECONDS = 30;

    public static int MODE_ONE = 1;
    public static int MODE_TWO = 2;
    public static int MODE_THREE = 3;
}
