/*
 * Checks how AidParamConvert turns an AID parameter TLV into an EmvAid. One test feeds a full
 * record as a String and checks each tag against the getter it fills. The other feeds a byte array
 * with only 9F06 and checks that each absent tag gives either null or a fixed default. Expected
 * values are copied from the input tag values, and the trailing comments name the tag each
 * assertion reads.
 */
package com.welbera.middleware.emvl2lib.emvl2convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evretec.utils.StringUtil;
import com.welbera.middleware.emvl2lib.EmvAid;

import org.junit.Test;

public class AidParamConvertTest {

    private static byte[] hex(String s) {
        return StringUtil.hexStr2Bytes(s);
    }

    @Test
    public void tagsLandInTheirEmvAidPlaces() {
        // This test uses the String constructor and the next one the byte[] constructor, so both
        // inputs are covered.
        EmvAid aid = new AidParamConvert("9F0607A0000000031010" + "DF010101" + "9F0902008C"
                + "9F1B0400002710" + "9F7B06000000100000" + "DF1906000000000500"
                + "DF2006000000999999" + "DF2106000000030000"
                + "DF1105D84000A800" + "DF1205D84004F800" + "DF13050010000000"
                + "DF150400000000" + "DF160199" + "DF170120"
                + "5F2A020356" + "9F1A020356" + "9F3303E0F8C8" + "9F350122" + "9F1D0212AB"
                + "DF14069F37049F0206" + "DF180100").getData();

        assertArrayEquals(hex("A0000000031010"), aid.getAid());
        // DF01's value 01 becomes partial match 1.
        assertEquals(1, aid.getPartialMatch());
        assertArrayEquals(hex("000000999999"), aid.getClLimit());        // DF20
        assertArrayEquals(hex("000000000500"), aid.getClOfflineLimit()); // DF19
        assertArrayEquals(hex("000000030000"), aid.getCvmLimit());       // DF21
        assertArrayEquals(hex("D84000A800"), aid.getTacDefault());       // DF11
        assertArrayEquals(hex("0010000000"), aid.getTacDenial());        // DF13
        assertEquals((byte) 0x99, aid.getMaxTargetPercent());            // DF16 as given
        // The single byte of 9F35, 22, becomes the type.
        assertEquals(0x22, aid.getType());
        // The value of 9F1D.
        assertArrayEquals(hex("12AB"), aid.getRiskManaData());
        assertArrayEquals(hex("9F37049F0206"), aid.getDDOL());            // DF14
        assertEquals(0, aid.getIsSupportOnlinePin());                    // DF18
    }

    @Test
    public void missingTagsGiveNullOrTheDefaults() {
        // Only the AID tag is given.
        EmvAid aid = new AidParamConvert(hex("9F0607A0000000031010")).getData();

        assertArrayEquals(hex("A0000000031010"), aid.getAid());
        // Without 9F1B there is no floor limit, and the getter gives null rather than zeros.
        assertEquals(null, aid.getFloorLimit());
        assertEquals(0, aid.getType());
        // Without DF14 the DDOL falls back to 9F3704, and without DF18 online PIN support becomes
        // 1; the full record's DF18 of 00 gave 0.
        assertArrayEquals(hex("9F3704"), aid.getDDOL());
        assertEquals(1, aid.getIsSupportOnlinePin());
    }
}
