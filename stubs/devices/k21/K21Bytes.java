// Part of the stand-in for the terminal's K21 secure processor, which can't be had here: the field
// layouts of its command data as the K21 reads and writes them.
package devices.k21;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Fields of K21 command data: LLVAR fields (two BCD length bytes, e.g. 384 bytes -> 03 84, then
 * the bytes), fixed fields, text in fixed-width zero-padded fields. A Reader takes a request apart,
 * a Writer builds an answer.
 */
public final class K21Bytes {

    public static final Charset GBK = Charset.forName("GBK");
    public static final Charset ASCII = Charset.forName("US-ASCII");

    private K21Bytes() {
    }

    /** Length n (0..9999) as the two BCD bytes of an LLVAR field. */
    public static byte[] bcdLength(int n) {
        if (n < 0 || n > 9999) {
            throw new IllegalArgumentException("LLVAR length out of range: " + n);
        }
        return new byte[]{(byte) (((n / 1000) << 4) | ((n / 100) % 10)),
                (byte) ((((n / 10) % 10) << 4) | (n % 10))};
    }

    /** The two BCD length bytes at offset read back as a number. */
    public static int bcdLength(byte[] data, int offset) {
        return bcd(data[offset]) * 100 + bcd(data[offset + 1]);
    }

    private static int bcd(byte b) {
        int hi = (b >> 4) & 0x0F;
        int lo = b & 0x0F;
        if (hi > 9 || lo > 9) {
            throw new IllegalArgumentException("not a BCD length byte: " + (b & 0xFF));
        }
        return hi * 10 + lo;
    }

    /** Upper-case hex of the bytes, e.g. {0xF1, 0x01} -> "F101". */
    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes == null ? new byte[0] : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Takes the fields of a request in order; running past its end is a parameter error. */
    public static final class Reader {
        private final byte[] data;
        private int pos;

        public Reader(byte[] data) {
            this.data = data == null ? new byte[0] : data;
        }

        public int u8() {
            need(1);
            return data[pos++] & 0xFF;
        }

        public byte[] fixed(int n) {
            need(n);
            byte[] out = Arrays.copyOfRange(data, pos, pos + n);
            pos += n;
            return out;
        }

        public byte[] llvar() {
            need(2);
            int n = bcdLength(data, pos);
            pos += 2;
            return fixed(n);
        }

        public int remaining() {
            return data.length - pos;
        }

        public int position() {
            return pos;
        }

        private void need(int n) {
            if (n < 0 || pos + n > data.length) {
                throw new IllegalArgumentException("request ends at " + data.length + ", field needs "
                        + n + " bytes from " + pos);
            }
        }
    }

    /** Builds an answer field by field. */
    public static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Writer u8(int value) {
            out.write(value);
            return this;
        }

        public Writer bytes(byte[] value) {
            out.write(value, 0, value.length);
            return this;
        }

        public Writer llvar(byte[] value) {
            return bytes(bcdLength(value.length)).bytes(value);
        }

        /** Text in a field of width bytes, zero-padded (cut when longer). */
        public Writer text(String value, Charset charset, int width) {
            byte[] field = new byte[width];
            byte[] text = value == null ? new byte[0] : value.getBytes(charset);
            System.arraycopy(text, 0, field, 0, Math.min(width, text.length));
            return bytes(field);
        }

        public byte[] toByteArray() {
            return out.toByteArray();
        }
    }
}
