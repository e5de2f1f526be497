/*
 * Builds CAPK records that differ only in the DF07 key type and in one optional dropped tag, then
 * checks what CapkConvert.getCapk returns. Type 01 gives an RSA key with the record's RID, index,
 * modulus, exponent and hash. Type 04 gives an SM2 public key and no RSA key. A missing hash or
 * index tag, or type 02, gives null.
 */
package com.welbera.middleware.emvl2lib.emvl2convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evretec.utils.StringUtil;

import evretec.middleware.emvl2lib.EmvCapk;
import evretec.middleware.emvl2lib.EmvSm2Pubkey;

import org.junit.Test;

public class CapkConvertTest {
    private static final String MOD = "C696034213D7D8546984579D1D0F0EA5";
    private static final String HASH = "EE1511CEC71020A9B90443B37B1D5F6E703030F6";

    /**
     * withoutTag is removed with String.replace, so it must match a tag with its length and value
     * exactly as written here; null keeps the record whole.
     */
    private static String record(String type, String withoutTag) {
        String r = "9F0605A000000003" + "9F2201F8" + "DF050420301231" + "DF0701" + type
                + "DF0210" + MOD + "DF040103" + "DF0314" + HASH;
        return withoutTag == null ? r : r.replace(withoutTag, "");
    }

    @Test
    public void rsaAndSm2RecordsBecomeCapks() {
        EmvCapk rsa = new CapkConvert(record("01", null)).getCapk();
        assertArrayEquals(StringUtil.hexStr2Bytes("A000000003"), rsa.getRid());
        // The index is compared as the int 0xF8, which is 248, so the byte is expected to come
        // back unsigned.
        assertEquals(0xF8, rsa.getIndex());
        assertArrayEquals(StringUtil.hexStr2Bytes(MOD), rsa.getRsaKey().getPubkeyModulus());
        assertArrayEquals(new byte[]{3}, rsa.getRsaKey().getPubkeyExp());
        assertArrayEquals(StringUtil.hexStr2Bytes(HASH), rsa.getHash());

        // Fed as bytes, where the RSA case above was fed as a String, so both constructors are
        // covered.
        EmvCapk sm2 = new CapkConvert(StringUtil.hexStr2Bytes(record("04", null))).getCapk();
        assertTrue(sm2.getPubkey() instanceof EmvSm2Pubkey);
        assertNull(sm2.getRsaKey());
    }

    @Test
    public void aMissingTagOrAnUnknownKeyTypeGivesNull() {
        assertNull(new CapkConvert(record("01", "DF0314" + HASH)).getCapk());
        assertNull(new CapkConvert(record("01", "9F2201F8")).getCapk());
        // 02 is neither of the two key types accepted above.
        assertNull(new CapkConvert(record("02", null)).getCapk());
    }
}
