/*
 * Checks CapkConvert and CapkPacket on one CA public key record in which only the key type item
 * DF07 changes between tests. Type 01 converts, packs and converts back to an equal key with its
 * modulus intact. Type 04 gives an SM2 public key, and type 02 gives null.
 */
package evretec.middleware.emvl2lib.emvl2convert;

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
     * The argument is the one-byte DF07 value. The DF02 modulus is 16 bytes (length 0x10) and the
     * DF03 hash is 20 bytes (0x14).
     */
    private static String record(String type) {
        return "9F0605A000000003" + "9F2201F8" + "DF050420301231" + "DF0701" + type
                + "DF0210" + MOD + "DF040103" + "DF0314" + HASH;
    }

    @Test
    public void packetThenConvertGivesTheSameCapk() {
        EmvCapk first = new CapkConvert(record("01")).getCapk();
        assertEquals(0xF8, first.getIndex());

        EmvCapk again = new CapkConvert(new CapkPacket(first).packet()).getCapk();
        assertEquals(first.toString(), again.toString());
        assertArrayEquals(StringUtil.hexStr2Bytes(MOD), again.getRsaKey().getPubkeyModulus());

        EmvCapk sm2 = new CapkConvert(new CapkPacket(
                new CapkConvert(record("04")).getCapk()).packet()).getCapk();
        assertTrue(sm2.getPubkey() instanceof EmvSm2Pubkey);
    }

    @Test
    public void anUnknownKeyTypeGivesNull() {
        assertNull(new CapkConvert(record("02")).getCapk());
    }
}
