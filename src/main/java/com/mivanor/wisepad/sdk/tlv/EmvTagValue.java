/*
 * One parsed TLV entry: hex tag, length and value, plus a constructed flag.
 */
package com.mivanor.wisepad.sdk.tlv;

public class EmvTagValue {
    public String tag;
    public String length;
    public String value;
    public boolean constructed;
}
