/*
 * Base for typed tag-length-value fields: a subclass converts between its Java type T and the raw
 * value bytes, while this class keeps the tag, length and bytes and moves them into and out of the
 * tag-keyed maps that TlvUtil encodes and decodes. Setters return this so one instance can be
 * reused for several tags in a chain.
 */
package com.evretec.smartposapi.systemupdate.tlv;

import com.evretec.smartposapi.systemupdate.util.BytesUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class Tlv<T> {

    protected String tag;

    protected int length;

    protected byte[] value;

    protected IPacker packer;

    public Tlv() {
    }

    public Tlv<T> setTag(String tag) {
        this.tag = tag;

        return this;
    }

    public Tlv<T> setLength(int length) {
        this.length = length;

        return this;
    }

    /**
     * Requires value to be set first, since the length is copied from value.length.
     */
    protected void setLength() {
        this.length = value.length;
    }

    public String getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public abstract T getValue(Map<String, Pair<Integer, byte[]>> tlv) throws ClassCastException, NullPointerException;

    /**
     * A tag absent from the map is not an error: value becomes zero bytes and length 0, so callers
     * see an empty field instead of null.
     */
    protected void getValue_(Map<String, Pair<Integer, byte[]>> tlv) {
        if (tlv.get(tag) == null) {
            value = "".getBytes();
            length = 0;
        } else {
            value = tlv.get(tag).getValue();
            length = value.length;
        }
    }

    public abstract Tlv<T> setValue(T value) throws ClassCastException, NullPointerException;

    /**
     * Stores the pair under the current tag with the length taken from value rather than the
     * length field, replacing any earlier entry for that tag; value must be non-null.
     */
    public void put(Map tlv) {
        tlv.put(tag, new Pair(new Integer(value.length), value));
    }

    /**
     * Round-trip demo: each setTag, setValue and put chain adds one entry, then the map is
     * encoded, printed, decoded and read back by tag; t1 serves two tags because setTag rebinds
     * it.
     */
    public static void main(String[] args) {
        try {
            Map tlv = new HashMap();
            Tlv t1 = new TagStringBCDValue();
            Tlv t2 = new TagDoubleBCDValue();
            Tlv t3 = new TagBinaryValue();
            Tlv t4 = new TagHexValue();

            t1.setTag("9F1A").setValue("156").put(tlv);
            t1.setTag("9F1E").setValue("81332120").put(tlv);
            t2.setTag("9F01").setValue(156.115).put(tlv);
            t3.setTag("9F11").setValue("11111".getBytes()).put(tlv);
            t4.setTag("9F19").setValue(1000).put(tlv);
            byte[] buf = TlvUtil.encodingTLV(tlv);
            System.out.println(BytesUtil.bcd2str(buf));
            tlv = TlvUtil.decodingTLV(buf);

            System.out.println(t1.setTag("9F1A").getValue(tlv));
            System.out.println(t2.setTag("9F01").getValue(tlv));
            System.out.println(new String((byte[]) t3.setTag("9F11").getValue(tlv)));
            Long alo = (Long) t4.setTag("9F19").getValue(tlv);
            System.out.println(alo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
