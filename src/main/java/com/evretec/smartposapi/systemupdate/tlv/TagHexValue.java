package com.evretec.smartposapi.systemupdate.tlv;

import java.util.Map;

/**
 * A TLV field whose value is a whole number (a count, timeout or size): put as 4 bytes,
 * big-endian; read back from any number of bytes as a Long (0 when the tag is absent). Callers
 * put ints and read Longs, so the value type is Number.
 */
public class TagHexValue extends Tlv<Number> {

    @Override
    public Number getValue(Map<String, Pair<Integer, byte[]>> tlv) {
        getValue_(tlv);
        long number = 0;
        for (byte b : value) {
            number = (number << 8) | (b & 0xFF);
        }
        return number;
    }

    @Override
    public Tlv<Number> setValue(Number number) {
        long v = number.longValue();
        value = new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
        setLength();
        return this;
    }
}
