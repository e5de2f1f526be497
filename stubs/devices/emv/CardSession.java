// Part of the stand-ins for the terminal's native EMV kernels (evretec.middleware.emvl2lib.EmvApi
// and com.level2.ClssKernel), which can't be had here: the terminal side of the EMV card commands
// both kernels send (EMV Book 3), and the tag store they keep for one transaction.
package devices.emv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One card session: SELECT, GET PROCESSING OPTIONS, READ RECORD, GENERATE AC, EXTERNAL
 * AUTHENTICATE, issuer scripts, GET DATA and the card's log, over an APDU channel. Every tag the
 * card answers (templates opened) and every terminal tag the kernel puts is kept in {@link #tags};
 * DOLs are filled from there. A command the card refuses makes the method report failure.
 */
public class CardSession {

    /** The card reader: sends one command, gives the answer with SW1 SW2, or null (no answer). */
    public interface Apdu {
        byte[] exchange(byte[] command);
    }

    /** Tags in numeric format (EMV "n"): right-justified and zero-padded when a DOL asks for them. */
    private static final int[] NUMERIC = {0x9F02, 0x9F03, 0x5F2A, 0x5F36, 0x9A, 0x9F21, 0x9C,
            0x9F1A, 0x9F41, 0x9F15, 0x5F24, 0x5F25, 0x9F42};

    /** Tags of an FCI (selection answer). */
    private static final int[] FCI = {0x6F, 0x84, 0xA5, 0x50, 0x87, 0x9F38, 0x5F2D, 0x9F11, 0x9F12,
            0xBF0C, 0x9F4D, 0xDF4D, 0x88};

    private final Apdu card;
    public final Map<Integer, byte[]> tags = new HashMap<>();

    public CardSession(Apdu card) {
        this.card = card;
        tags.put(0x95, new byte[5]);
        tags.put(0x9B, new byte[2]);
    }

    /** Sets bit (mask) in byte (1-based) of the TVR (95). */
    public void tvr(int index, int mask) {
        tags.get(0x95)[index - 1] |= (byte) mask;
    }

    /** Sets bit (mask) in byte (1-based) of the TSI (9B). */
    public void tsi(int index, int mask) {
        tags.get(0x9B)[index - 1] |= (byte) mask;
    }

    /** SELECT by name; on 9000 the FCI's tags replace those of the application selected before. */
    public boolean select(byte[] name) {
        for (int tag : FCI) {
            tags.remove(tag);
        }
        byte[] answer = send(0x00, 0xA4, 0x04, 0x00, name, true);
        if (sw(answer) != 0x9000) {
            return false;
        }
        parse(body(answer), tags);
        return true;
    }

    /** SELECT of the PPSE (2PAY.SYS.DDF01): the AIDs (4F) of its directory, in the card's order. */
    public List<byte[]> ppse() {
        List<byte[]> aids = new ArrayList<>();
        // The directory order is kept as the card gives it. An EMV kernel instead ranks the
        // candidate applications by their Application Priority Indicator (87).
        byte[] answer = send(0x00, 0xA4, 0x04, 0x00, "2PAY.SYS.DDF01".getBytes(), true);
        if (sw(answer) != 0x9000) {
            return aids;
        }
        byte[] fci = body(answer);
        for (int pos = 0; pos < fci.length; ) {
            int[] t = header(fci, pos);
            if (t == null) {
                break;
            }
            if (t[0] == 0x61) {
                Map<Integer, byte[]> entry = new HashMap<>();
                parse(Arrays.copyOfRange(fci, t[2], t[2] + t[1]), entry);
                if (entry.get(0x4F) != null) {
                    aids.add(entry.get(0x4F));
                }
                pos = t[2] + t[1];
            } else if ((fci[pos] & 0x20) != 0) {
                pos = t[2];
            } else {
                pos = t[2] + t[1];
            }
        }
        return aids;
    }

    /** GET PROCESSING OPTIONS with the PDOL (9F38) data; keeps AIP 82, AFL 94 and what else comes. */
    public boolean gpo() {
        byte[] pdol = dol(0x9F38);
        byte[] data = concat(new byte[]{(byte) 0x83, (byte) pdol.length}, pdol);
        byte[] answer = send(0x80, 0xA8, 0x00, 0x00, data, true);
        if (sw(answer) != 0x9000) {
            return false;
        }
        byte[] body = body(answer);
        if (body.length > 2 && body[0] == (byte) 0x80) {
            int[] t = header(body, 0);
            tags.put(0x82, Arrays.copyOfRange(body, t[2], t[2] + 2));
            tags.put(0x94, Arrays.copyOfRange(body, t[2] + 2, t[2] + t[1]));
        } else {
            parse(body, tags);
        }
        return tags.get(0x82) != null;
    }

    /** READ RECORD of every record the AFL (94) names; false when one is refused. */
    public boolean readRecords() {
        byte[] afl = tags.get(0x94);
        for (int i = 0; afl != null && i + 3 < afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int rec = afl[i + 1] & 0xFF; rec <= (afl[i + 2] & 0xFF); rec++) {
                byte[] answer = send(0x00, 0xB2, rec, (sfi << 3) | 4, null, true);
                if (sw(answer) != 0x9000) {
                    return false;
                }
                parse(body(answer), tags);
            }
        }
        return true;
    }

    /**
     * GENERATE AC asking for the cryptogram type p1 (00 AAC, 40 TC, 80 ARQC) with the data of
     * the CDOL in dolTag; keeps 9F27, 9F36, 9F26, 9F10 and gives the CID, or -1 when refused.
     */
    public int generateAc(int p1, int dolTag) {
        byte[] answer = send(0x80, 0xAE, p1, 0x00, dol(dolTag), true);
        if (sw(answer) != 0x9000) {
            return -1;
        }
        byte[] body = body(answer);
        if (body.length > 11 && body[0] == (byte) 0x80) {
            int[] t = header(body, 0);
            int v = t[2];
            tags.put(0x9F27, Arrays.copyOfRange(body, v, v + 1));
            tags.put(0x9F36, Arrays.copyOfRange(body, v + 1, v + 3));
            tags.put(0x9F26, Arrays.copyOfRange(body, v + 3, v + 11));
            tags.put(0x9F10, Arrays.copyOfRange(body, v + 11, v + t[1]));
        } else {
            parse(body, tags);
        }
        byte[] cid = tags.get(0x9F27);
        return cid == null ? -1 : cid[0] & 0xFF;
    }

    /** EXTERNAL AUTHENTICATE with the issuer authentication data (91). */
    public boolean externalAuthenticate(byte[] issuerAuthData) {
        return sw(send(0x00, 0x82, 0x00, 0x00, issuerAuthData, false)) == 0x9000;
    }

    /**
     * Sends the commands (86) of every issuer script with this tag (71 or 72) in the issuer's data;
     * false when a command was refused (that script stops there).
     */
    public boolean runScripts(Map<Integer, List<byte[]>> scripts, int scriptTag) {
        boolean ok = true;
        List<byte[]> list = scripts.get(scriptTag);
        for (int s = 0; list != null && s < list.size(); s++) {
            byte[] script = list.get(s);
            for (int pos = 0; pos < script.length; ) {
                int[] t = header(script, pos);
                if (t == null) {
                    break;
                }
                // Only the script commands go out. This method sets no TVR or TSI bit for script
                // processing, while an EMV kernel records that processing was performed (TSI byte
                // 1) and whether it failed (TVR byte 5).
                if (t[0] == 0x86 && sw(card.exchange(Arrays.copyOfRange(script, t[2], t[2] + t[1]))) != 0x9000) {
                    ok = false;
                    break;
                }
                pos = t[2] + t[1];
            }
        }
        return ok;
    }

    /** GET DATA of one tag: its value, or null when the card has none. */
    public byte[] getData(int tag) {
        byte[] answer = send(0x80, 0xCA, (tag >> 8) & 0xFF, tag & 0xFF, null, true);
        if (sw(answer) != 0x9000) {
            return null;
        }
        Map<Integer, byte[]> found = new HashMap<>();
        parse(body(answer), found);
        return found.containsKey(tag) ? found.get(tag) : body(answer);
    }

    /**
     * The card's log record (1-based) as TLV, cut by the log format the card gives (GET DATA
     * formatTag) from the log file named by the log entry (entryTag: SFI, number of records). A
     * refused READ RECORD gives its status word (6A83 past the last record); null when the card
     * keeps no such log.
     */
    public byte[] logRecord(int entryTag, int formatTag, int record) {
        byte[] entry = tags.get(entryTag);
        byte[] format = getData(formatTag);
        if (entry == null || entry.length < 1 || format == null) {
            return null;
        }
        byte[] answer = send(0x00, 0xB2, record, ((entry[0] & 0xFF) << 3) | 4, null, true);
        if (answer == null || answer.length < 2) {
            return null;
        }
        if (sw(answer) != 0x9000) {
            return Arrays.copyOfRange(answer, answer.length - 2, answer.length);
        }
        byte[] data = body(answer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int off = 0;
        for (int pos = 0; pos < format.length; ) {
            int[] t = tagAt(format, pos);
            int len = format[t[1]] & 0xFF;
            pos = t[1] + 1;
            if (off + len > data.length) {
                break;
            }
            byte[] tlv = tlv(t[0], Arrays.copyOfRange(data, off, off + len));
            out.write(tlv, 0, tlv.length);
            off += len;
        }
        return out.toByteArray();
    }

    /** The number of records of the log named by entryTag (9F4D / DF4D), 0 when there is none. */
    public int logSize(int entryTag) {
        byte[] entry = tags.get(entryTag);
        return entry == null || entry.length < 2 ? 0 : entry[1] & 0xFF;
    }

    /** The data a DOL (the card's list of tag and length in dolTag) asks for, from the tags kept. */
    public byte[] dol(int dolTag) {
        byte[] list = tags.get(dolTag);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = 0; list != null && pos < list.length; ) {
            int[] t = tagAt(list, pos);
            if (t[1] >= list.length) {
                break;
            }
            int len = list[t[1]] & 0xFF;
            pos = t[1] + 1;
            byte[] field = fit(t[0], tags.get(t[0]), len);
            out.write(field, 0, field.length);
        }
        return out.toByteArray();
    }

    /** TLV of the tags kept among those asked (tag 0 ends the list); null when none is kept. */
    public static byte[] tlvOf(Map<Integer, byte[]> tags, int[] asked) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int tag : asked) {
            if (tag == 0) {
                break;
            }
            byte[] value = tags.get(tag);
            if (value != null) {
                byte[] tlv = tlv(tag, value);
                out.write(tlv, 0, tlv.length);
            }
        }
        return out.size() == 0 ? null : out.toByteArray();
    }

    private byte[] send(int cla, int ins, int p1, int p2, byte[] data, boolean le) {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(cla);
        cmd.write(ins);
        cmd.write(p1);
        cmd.write(p2);
        if (data != null) {
            cmd.write(data.length);
            cmd.write(data, 0, data.length);
        }
        if (le) {
            cmd.write(0x00);
        }
        return card.exchange(cmd.toByteArray());
    }

    /** SW1 SW2 of an answer, or -1 when there is none. */
    public static int sw(byte[] answer) {
        if (answer == null || answer.length < 2) {
            return -1;
        }
        return ((answer[answer.length - 2] & 0xFF) << 8) | (answer[answer.length - 1] & 0xFF);
    }

    private static byte[] body(byte[] answer) {
        return Arrays.copyOf(answer, answer.length - 2);
    }

    /** Value fitted to a DOL length: numeric tags keep their right end, others their left end. */
    private static byte[] fit(int tag, byte[] value, int len) {
        byte[] out = new byte[len];
        if (value == null) {
            return out;
        }
        boolean numeric = false;
        for (int n : NUMERIC) {
            numeric |= n == tag;
        }
        int copy = Math.min(len, value.length);
        if (numeric) {
            System.arraycopy(value, value.length - copy, out, len - copy, copy);
        } else {
            System.arraycopy(value, 0, out, 0, copy);
        }
        return out;
    }

    /**
     * Keeps every element of BER-TLV data in the map; constructed elements (templates 6F, A5,
     * 70, 77, BF0C...) are opened and their elements kept too.
     */
    public static void parse(byte[] data, Map<Integer, byte[]> into) {
        for (int pos = 0; pos < data.length; ) {
            if (data[pos] == 0x00 || data[pos] == (byte) 0xFF) {
                pos++;
                continue;
            }
            int[] t = header(data, pos);
            if (t == null || t[2] + t[1] > data.length) {
                return;
            }
            byte[] value = Arrays.copyOfRange(data, t[2], t[2] + t[1]);
            into.put(t[0], value);
            if ((data[pos] & 0x20) != 0) {
                parse(value, into);
            }
            pos = t[2] + t[1];
        }
    }

    /** Issuer scripts (71, 72) of the issuer's data, by tag. */
    public static Map<Integer, List<byte[]>> scripts(byte[] issuerData) {
        Map<Integer, List<byte[]>> scripts = new HashMap<>();
        for (int pos = 0; issuerData != null && pos < issuerData.length; ) {
            int[] t = header(issuerData, pos);
            if (t == null || t[2] + t[1] > issuerData.length) {
                break;
            }
            if (t[0] == 0x71 || t[0] == 0x72) {
                scripts.computeIfAbsent(t[0], k -> new ArrayList<>())
                        .add(Arrays.copyOfRange(issuerData, t[2], t[2] + t[1]));
            }
            pos = t[2] + t[1];
        }
        return scripts;
    }

    /** [tag, length, value offset] of the element at pos, or null when the data ends first. */
    private static int[] header(byte[] data, int pos) {
        if (pos >= data.length) {
            return null;
        }
        int[] t = tagAt(data, pos);
        int p = t[1];
        if (p >= data.length) {
            return null;
        }
        int len = data[p++] & 0xFF;
        if (len > 0x80) {
            int n = len & 0x7F;
            len = 0;
            for (int i = 0; i < n && p < data.length; i++) {
                len = (len << 8) | (data[p++] & 0xFF);
            }
        }
        return new int[]{t[0], len, p};
    }

    /** [tag, offset after the tag] of the tag at pos. */
    private static int[] tagAt(byte[] data, int pos) {
        int tag = data[pos] & 0xFF;
        int p = pos + 1;
        if ((tag & 0x1F) == 0x1F) {
            while (p < data.length) {
                int b = data[p++] & 0xFF;
                tag = (tag << 8) | b;
                if ((b & 0x80) == 0) {
                    break;
                }
            }
        }
        return new int[]{tag, p};
    }

    /** The tags of a tag list (no lengths), as the SDK passes them. */
    public static int[] tagList(byte[] list) {
        List<Integer> found = new ArrayList<>();
        for (int pos = 0; list != null && pos < list.length; ) {
            int[] t = tagAt(list, pos);
            found.add(t[0]);
            pos = t[1];
        }
        int[] out = new int[found.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = found.get(i);
        }
        return out;
    }

    /** One BER-TLV element. */
    public static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift > 0; shift -= 8) {
            if ((tag >> shift) != 0) {
                out.write((tag >> shift) & 0xFF);
            }
        }
        out.write(tag & 0xFF);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length & 0xFF);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** A number as BCD in this many bytes (n12 amounts: 6). */
    public static byte[] bcd(long value, int bytes) {
        byte[] out = new byte[bytes];
        for (int i = bytes - 1; i >= 0; i--) {
            out[i] = (byte) (value % 10 | (value / 10 % 10) << 4);
            value /= 100;
        }
        return out;
    }

    /** A BCD number (or -1 when it is not one). */
    public static long fromBcd(byte[] bcd) {
        long value = 0;
        for (byte b : bcd) {
            int hi = (b >> 4) & 0x0F, lo = b & 0x0F;
            if (hi > 9 || lo > 9) {
                return -1;
            }
            value = value * 100 + hi * 10 + lo;
        }
        return value;
    }

    /** A big-endian binary number. */
    public static long binary(byte[] value) {
        long n = 0;
        for (int i = 0; value != null && i < value.length; i++) {
            n = (n << 8) | (value[i] & 0xFF);
        }
        return n;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
