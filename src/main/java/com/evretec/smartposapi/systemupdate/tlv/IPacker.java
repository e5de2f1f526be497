package com.evretec.smartposapi.systemupdate.tlv;

/**
 * Turns a TLV field's value into its bytes; a Tlv may hold one (Tlv.packer) for a value form of
 * its own.
 */
public interface IPacker {
}
