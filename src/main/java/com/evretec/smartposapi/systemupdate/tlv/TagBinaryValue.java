package com.evretec.smartposapi.systemupdate.tlv;

import java.util.Map;

/**
 * A TLV field whose value is raw bytes, put and read as they are.
 */
public class TagBinaryValue extends Tlv<byte[]> {

    @Override
    public byte[] getValue(Map<String, Pair<Integer, byte[]>> tlv) {
        getValue_(tlv);
        return value;
    }

    @Override
    public Tlv<byte[]> setValue(byte[] value) {
        this.value = value;
        setLength();
        return this;
    }
}
