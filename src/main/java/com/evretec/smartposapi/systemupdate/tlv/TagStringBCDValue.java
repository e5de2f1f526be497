package com.evretec.smartposapi.systemupdate.tlv;

import com.evretec.smartposapi.systemupdate.util.BytesUtil;

import java.util.Map;

/**
 * A TLV field whose value is a string of digits packed as BCD, two digits a byte (an odd count
 * gets a leading 0, which reads back with it: "156" is put as 01 56 and read as "0156").
 */
public class TagStringBCDValue extends Tlv<String> {

    @Override
    public String getValue(Map<String, Pair<Integer, byte[]>> tlv) {
        getValue_(tlv);
        return BytesUtil.bcd2str(value);
    }

    @Override
    public Tlv<String> setValue(String digits) {
        value = BytesUtil.str2Bcd(digits);
        setLength();
        return this;
    }
}
