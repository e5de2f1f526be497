package com.evretec.smartposapi.systemupdate.tlv;

import com.evretec.smartposapi.systemupdate.util.BytesUtil;

import java.util.Map;

/**
 * A TLV field whose value is an amount, put as 12 BCD digits with two implied decimals (6 bytes,
 * as EMV amounts are): 156.115 is put as 00 00 00 01 56 12 and read back as 156.12. An absent tag
 * reads as 0.
 */
public class TagDoubleBCDValue extends Tlv<Double> {

    @Override
    public Double getValue(Map<String, Pair<Integer, byte[]>> tlv) {
        getValue_(tlv);
        if (value.length == 0) {
            return 0d;
        }
        return Long.parseLong(BytesUtil.bcd2str(value)) / 100d;
    }

    @Override
    public Tlv<Double> setValue(Double amount) {
        value = BytesUtil.str2Bcd(String.format("%012d", Math.round(amount * 100)));
        setLength();
        return this;
    }
}
