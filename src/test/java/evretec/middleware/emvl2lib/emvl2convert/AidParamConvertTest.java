/*
 * Checks that AidParamConvert turns a TLV string of terminal AID parameters into an EmvAid, and
 * that AidParamPacket writes bytes that convert back to the same values. The first test reads
 * fields whose encoding is easy to get wrong. The second runs the AID through packet and convert
 * again, inspects the packed bytes with Tlv, and compares field by field.
 */
package evretec.middleware.emvl2lib.emvl2convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evretec.utils.StringUtil;
import com.welbera.middleware.tlv.Tlv;

import evretec.middleware.emvl2lib.EmvAid;

import org.junit.Test;

public class AidParamConvertTest {
    /**
     * Each piece is one tag, length and value in hex. DF16 and DF17 each hold a one-byte BCD
     * percentage. No DF22 item is present, so the first test sees the converter's default for
     * online PIN.
     */
    private static final String AID = "9F0607A0000000031010" + "DF010101" + "9F0902008C"
            + "9F1B0400002710" + "9F7B06000000100000" + "DF1906000000000500"
            + "DF2006000000999999" + "DF2106000000030000"
            + "DF1105D84000A800" + "DF1205D84004F800" + "DF13050010000000"
            + "DF150400000000" + "DF160199" + "DF170120"
            + "5F2A020356" + "9F1A020356" + "9F3303E0F8C8" + "9F4005F000F0A001" + "9F350122"
            + "9F66043600C000" + "DF18069F37049F0206" + "9F1D0212AB" + "97039F0206"
            + "9F0106001234567890";

    private static byte[] hex(String s) {
        return StringUtil.hexStr2Bytes(s);
    }

    @Test
    public void convertReadsBcdPercentsAndDf18AsDdol() {
        EmvAid aid = new AidParamConvert(AID).getData();

        // The byte 0x99 read as BCD gives 99, not the binary value 153.
        assertEquals(99, aid.getMaxTargetPercent());   // DF16 99 (BCD)
        assertEquals(20, aid.getTargetPerent());       // DF17 20 (BCD)
        assertArrayEquals(hex("000000999999"), aid.getClLimit());        // DF20
        assertArrayEquals(hex("000000000500"), aid.getClOfflineLimit()); // DF19
        assertArrayEquals(hex("9F37049F0206"), aid.getDefaultDDOL());    // DF18
        assertEquals(1, aid.getIsSupportOnlinePin());  // no DF22
        assertArrayEquals(hex("9F0206"), aid.getDefaultTDOL());          // 97
    }

    @Test
    public void packetThenConvertGivesTheSameAid() {
        EmvAid first = new AidParamConvert(AID).getData();
        byte[] packed = new AidParamPacket(first).packet();
        EmvAid again = new AidParamConvert(packed).getData();

        // The packed bytes carry DF22 even though the input had none, so the default of 1 is
        // written out, and the percentage goes back as the BCD byte 0x99.
        Tlv tlv = new Tlv();
        tlv.parse(packed);
        assertArrayEquals(new byte[]{(byte) 0x99}, tlv.find(0xDF16).getValue());
        assertArrayEquals(new byte[]{1}, tlv.find(0xDF22).getValue());

        assertArrayEquals(first.getAid(), again.getAid());
        assertEquals(first.getAppSelIndicator(), again.getAppSelIndicator());
        assertArrayEquals(first.getTacDefault(), again.getTacDefault());
        assertArrayEquals(first.getCvmLimit(), again.getCvmLimit());
        assertEquals(first.getMaxTargetPercent(), again.getMaxTargetPercent());
        assertEquals(first.getType(), again.getType());
        assertArrayEquals(first.gettermTTQ(), again.gettermTTQ());
        assertArrayEquals(first.getAcq_id(), again.getAcq_id());
        assertArrayEquals(first.getRiskManaData(), again.getRiskManaData());
    }
}
