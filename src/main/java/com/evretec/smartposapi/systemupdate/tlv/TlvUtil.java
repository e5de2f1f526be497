/*
 * Converts between tag-keyed maps of (length, bytes) pairs and BER-style TLV byte streams.
 * decodingTLV walks the buffer reading a tag of one or more bytes, a short or 0x81/0x82 long-form
 * length, then the value, and encodingTLV writes entries back using the same length forms.
 * packArray and unpackArray build a list format on top by assigning generated tags, and
 * printLogStr reuses the decoder to format a buffer for logs. Both directions go through HashMap,
 * so a later duplicate tag replaces an earlier one and encoded order need not match input order.
 */
package com.evretec.smartposapi.systemupdate.tlv;

import com.evretec.smartposapi.systemupdate.util.BytesUtil;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class TlvUtil {

    /**
     * Masks to 0..255 so length bytes of 0x80 and above are not read as negative.
     */
    private static int byte2Int(byte value) {
        return value & 0xff;
    }

    public static WithTlv withTlv = WithTlv.YES;

    public static Map<String, Pair<Integer, byte[]>> decodingTLV(byte[] tlv) {
        return decodingTLV(tlv, tlv.length);
    }

    public static Map<String, Pair<Integer, byte[]>> decodingTLV(byte[] tlv, int len) {
        // len lets the caller decode only a prefix of the array; the bounds checks below compare
        // against len, not tlv.length.
        if (tlv == null || len > tlv.length) {
            throw new RuntimeException("Invalid tlv, null or err length");
        }

        ByteBuffer bb = ByteBuffer.wrap(tlv);
        Map<String, Pair<Integer, byte[]>> tlvs = new HashMap<>();

        while (bb.position() < len) {
            try {
                String tag = null;

                byte[] tagBuf = new byte[4];
                bb.get(tagBuf, 0, 1);
                // A first byte whose low five bits are all set announces more tag bytes: for 9F
                // 1A, 0x9F & 0x1F is 0x1F, 0x1A has its high bit clear so the loop breaks at i =
                // 1, and i++ turns that index into a count of 2.
                if ((tagBuf[0] & 0x1F) == 0x1F) {
                    // multi-byte tag: continue while the high bit is set
                    int i;
                    for (i = 1; i < 4; i++) {
                        bb.get(tagBuf, i, 1);
                        if ((tagBuf[i] & 0x80) != 0x80) {
                            break;
                        }
                    }
                    i++;
                    tag = BytesUtil.bcd2str(Arrays.copyOf(tagBuf, i));
                } else {
                    tag = BytesUtil.bcd2str(Arrays.copyOf(tagBuf, 1));
                }
                // 长度
                int length = byte2Int(bb.get());
                // 0x82 takes the next two bytes big-endian (82 01 2C gives 300), 0x81 takes the
                // next byte, and any other value from 0x80 up is rejected; below 0x80 the byte is
                // itself the length.
                if (length == 0x82) {
                    length = (byte2Int(bb.get()) << 8) + byte2Int(bb.get());
                } else if (length == 0x81) {
                    length = byte2Int(bb.get());
                } else if (length >= 0x80) {
                    throw new RuntimeException("Invalid tlv length");
                }
                // Rejects a value that would run past len before any bytes are copied.
                if (bb.position() + length > len) {
                    throw new RuntimeException("Invalid tlv length");
                }
                // 获取值
                byte[] value = new byte[length];
                bb.get(value, 0, length);

                // A repeated tag overwrites the earlier entry.
                tlvs.put(tag, new Pair<>(length, value));

            } catch (NumberFormatException e) {
                // Number, index and underflow errors are rethrown as RuntimeException, so callers
                // see one unchecked type for malformed input.
                throw new RuntimeException("Error parsing number", e);
            } catch (IndexOutOfBoundsException e) {
                throw new RuntimeException("Error processing field", e);
            } catch (BufferUnderflowException e) {
                throw new RuntimeException("Invalid tlv length");
            }
        }
        return tlvs;
    }

    public static byte[] encodingTLV(Map<String, Pair<Integer, byte[]>> tlvs) {
        // All output is staged in a fixed 100000-byte buffer; larger output makes put throw
        // BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocate(100000);
        for (Map.Entry<String, Pair<Integer, byte[]>> tag : tlvs.entrySet()) {

            int len = tag.getValue().getKey();
            byte[] value = tag.getValue().getValue();

            // len may be shorter than the array, in which case only the first len bytes are
            // written.
            if (len > value.length) {
                throw new RuntimeException("Invalid tlv length");
            }

            byte[] lenBuf;
            // Mirrors the decoder's length forms: 5 stays 05, 200 becomes 81 C8, 300 becomes 82 01
            // 2C, and 65536 or more is refused.
            if (len < 0x80) {
                lenBuf = new byte[1];
                lenBuf[0] = (byte) len;
            } else if (len < 0x100) {
                lenBuf = new byte[2];
                lenBuf[0] = (byte) 0x81;
                lenBuf[1] = (byte) len;
            } else if (len < 0x10000) {
                lenBuf = new byte[3];
                lenBuf[0] = (byte) 0x82;
                lenBuf[1] = (byte) (len >> 8);
                lenBuf[2] = (byte) (len & 0xFF);
            } else {
                throw new RuntimeException("Invalid tlv length");
            }
            bb.put(BytesUtil.str2Bcd(tag.getKey()));

            bb.put(lenBuf);
            bb.put(value, 0, len);

        }
        // flip sets the limit to the number of bytes written, so only those are copied out.
        bb.flip();

        byte[] tlv = new byte[bb.limit()];
        try {
            bb.get(tlv, 0, tlv.length);
        } catch (NullPointerException e) {
            throw new RuntimeException("Invalid tlv length");
        }
        return tlv;
    }

    public static byte[] packArray(List l) {
        Map<String, Pair<Integer, byte[]>> tmp = new HashMap<>();
        ListIterator li = l.listIterator();
        // Pre-increment makes the first tag 81, the second 82 and so on, formed with
        // Integer.toHexString.
        int index = 0x80;
        while (li.hasNext()) {
            String tag = Integer.toHexString(++index);
            Object value = li.next();
            // Only byte arrays and strings are accepted; any other element aborts the whole pack
            // with a RuntimeException.
            if (value instanceof byte[]) {
                byte[] temp = (byte[]) value;
                tmp.put(tag, new Pair(temp.length, value));
            } else if (value instanceof String) {
                String temp = (String) value;
                tmp.put(tag, new Pair(temp.length(), temp.getBytes()));
            } else {
                throw new RuntimeException("invalid value's type");
            }
        }
        return encodingTLV(tmp);
    }

    public static List<Pair<String, byte[]>> unpackArray(byte[] body) {
        List<Pair<String, byte[]>> result = new ArrayList<>();

        Map<String, Pair<Integer, byte[]>> tmp = decodingTLV(body);
        for (Map.Entry<String, Pair<Integer, byte[]>> entry : tmp.entrySet()) {
            // Pairs come out in HashMap iteration order, not in the order the list was packed.
            result.add(new Pair(entry.getKey(), entry.getValue().getValue()));
        }

        return result;
    }

    /**
     * 解析TLV数据用于日志
     */
    public static String printLogStr(byte[] buf) {

        // Decoding errors propagate, so a malformed buffer raises an exception instead of
        // producing a partial log string.
        Map<String, Pair<Integer, byte[]>> tlvMap = decodingTLV(buf);

        StringBuilder sb = new StringBuilder();
        sb.append("\r\n");

        for (Map.Entry<String, Pair<Integer, byte[]>> entry : tlvMap.entrySet()) {
            sb.append("tag:");
            sb.append(entry.getKey());
            sb.append(",length:");
            sb.append(entry.getValue().getKey());
            sb.append(",value:");
            sb.append(BytesUtil.bcdToString(entry.getValue().getValue()));
            sb.append("\r\n");
        }

        return sb.toString();
    }

    public enum WithTlv {
        NO, YES
    }

    public static void main(String[] args) {
        System.out.println(Integer.toHexString(0x81));

        List<Object> l = new ArrayList();
        l.add("1".getBytes());
        l.add("2".getBytes());

        // Two byte arrays are packed under tags 81 and 82 and unpacked again; which tag prints
        // first depends on HashMap order.
        List<Pair<String, byte[]>> values = unpackArray(packArray(l));

        System.out.println(values.get(0).getKey());

        Map<String, Pair<Integer, byte[]>> result = decodingTLV(BytesUtil.str2Bcd("9F8681010844A1A44F9059FD439F2701809F101307020103A02000010A01000000000013996E5B9F37041AFDE0859F3602000C9505080004E8009A031601159C01009F02060000000192005F2A0201569F1A02015682027C009F03060000000000009F3303E0F9C89F34030203009F3501229F1E0838313333323132309F4104000074169F09020020"));
        // Re-encoding the decoded map gives the same entries, though their order follows the
        // HashMap rather than the input string.
        System.out.println(BytesUtil.bcd2str(encodingTLV(result)));
    }

}
