// Stand-in for the terminal management server (TMS) and its download mirror, which the
// system-update managers reach over TCP and which can't be had here.
package devices.tms;

import android.content.Context;

import com.evretec.smartposapi.systemupdate.util.MtmsParam;
import com.evretec.smartposapi.systemupdate.util.MtmsParamDaoImpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The TMS on 127.0.0.1 and a free port, answering the three messages the terminal sends: the
 * heartbeat, the terminal information (answered with the updates offered, this server being their
 * download mirror) and the package download (from the offset asked, the package bytes following
 * the answer). Messages are framed as the terminal frames them: a 4-byte big-endian length, an
 * 11-byte head, a TLV body. A test offers the packages and may damage what is downloaded.
 */
public class TmsStandIn implements Closeable {

    public static final String HOST = "127.0.0.1";

    private static final byte[] HEAD = "MTMS0SRVR03".getBytes(StandardCharsets.US_ASCII);

    /** An update the TMS offers: its task line fields and the package served. */
    private static final class Offer {
        final String type;
        final String programId;
        final String version;
        final String fileName;
        final byte[] content;
        final String md5;

        Offer(String type, String programId, String version, String fileName, byte[] content) {
            this.type = type;
            this.programId = programId;
            this.version = version;
            this.fileName = fileName;
            this.content = content;
            this.md5 = md5(content);
        }
    }

    private final ServerSocket server;
    private final List<Offer> offers = Collections.synchronizedList(new ArrayList<Offer>());
    private volatile boolean damage;

    private TmsStandIn() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getByName(HOST));
        Thread thread = new Thread(this::serve, "tms-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static TmsStandIn start() throws IOException {
        return new TmsStandIn();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Sets the terminal's TMS port setting to this server (the address is given to upTermInfos). */
    public void pointTerminalHere(Context context) {
        MtmsParam port = new MtmsParam();
        port.setTagname("mtmsServPort");
        port.setTagval(String.valueOf(port()));
        port.setRemark("TMS stand-in");
        new MtmsParamDaoImpl(context).save(Collections.singletonList(port));
    }

    /** Offers an update: type "3" for the terminal's drivers (K21APP, K21SYS, OEM, ROM). */
    public void offer(String type, String programId, String version, String fileName, byte[] content) {
        offers.add(new Offer(type, programId, version, fileName, content));
    }

    /** From now on every package arrives with its last byte changed (a corrupt transfer). */
    public void damageDownloads() {
        damage = true;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                Map<String, byte[]> request = decode(message, HEAD.length, message.length);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                byte[] type = request.get("9F1E");
                if (type == null) {
                    answer(out, field("9F0F", "00"));
                } else if ("0".equals(new String(type, StandardCharsets.US_ASCII))) {
                    answerTerminalInfo(out);
                } else if ("1".equals(new String(type, StandardCharsets.US_ASCII))) {
                    answerDownload(out, request);
                } else {
                    answer(out, field("9F0F", "D2"));
                }
                out.flush();
            } catch (IOException e) {
                // a closed server ends the loop; a broken connection just ends that exchange
            }
        }
    }

    private void answerTerminalInfo(DataOutputStream out) throws IOException {
        String mirror = HOST + ":" + port();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(field("9F0F", "00"));
        body.write(field("9F19", mirror));
        body.write(field("9F1A", mirror));
        List<Offer> list = new ArrayList<Offer>(offers);
        body.write(tlv("9F41", number(list.size())));
        if (!list.isEmpty()) {
            ByteArrayOutputStream items = new ByteArrayOutputStream();
            for (int i = 0; i < list.size(); i++) {
                Offer o = list.get(i);
                String size = String.valueOf(o.content.length);
                // type|programid|status|paramFlag|paramVsn|vsnFlag|version|md5||mediaFlag|size||size|mediaFlag
                String line = o.type + "|" + o.programId + "|1|0||1|" + o.version + "|" + o.md5 + "||1|" + size
                        + "||" + size + "|1";
                items.write(tlv(Integer.toHexString(0x81 + i), line.getBytes(StandardCharsets.UTF_8)));
            }
            body.write(tlv("BF48", items.toByteArray()));
        }
        answer(out, body.toByteArray());
    }

    private void answerDownload(DataOutputStream out, Map<String, byte[]> request) throws IOException {
        String programId = text(request.get("9F2A"));
        String version = text(request.get("9F2B"));
        Offer offer = null;
        for (Offer o : new ArrayList<Offer>(offers)) {
            if (o.programId.equals(programId) && o.version.equals(version)) {
                offer = o;
            }
        }
        if (offer == null) {
            answer(out, field("9F0F", "D1"));
            return;
        }
        long offset = request.containsKey("9F2D") ? new BigInteger(1, request.get("9F2D")).longValue() : 0;
        if (offset > offer.content.length) {
            offset = 0;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(field("9F0F", "00"));
        body.write(field("9F2E", offer.fileName));
        body.write(tlv("9F2F", number(offer.content.length)));
        body.write(tlv("9F2D", number(offset)));
        answer(out, body.toByteArray());
        byte[] content = offer.content.clone();
        if (damage && content.length > 0) {
            content[content.length - 1] ^= 0x5A;
        }
        out.write(content, (int) offset, (int) (content.length - offset));
    }

    private static void answer(DataOutputStream out, byte[] body) throws IOException {
        out.writeInt(HEAD.length + body.length);
        out.write(HEAD);
        out.write(body);
    }

    private static byte[] field(String tag, String value) {
        return tlv(tag, value.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] number(long value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    /** One TLV field: tag bytes, then a 1-byte length, or 81 or 82 and a 1- or 2-byte length. */
    private static byte[] tlv(String tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int k = 0; k < tag.length(); k += 2) {
            out.write(Integer.parseInt(tag.substring(k, k + 2), 16));
        }
        if (value.length >= 0x100) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length >= 0x80) {
            out.write(0x81);
        }
        out.write(value.length & 0xFF);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** The TLV fields of buf[from, to): a tag continues past a first byte ending in 1F, while high bits are set. */
    private static Map<String, byte[]> decode(byte[] buf, int from, int to) {
        Map<String, byte[]> fields = new LinkedHashMap<String, byte[]>();
        int i = from;
        while (i < to) {
            int start = i;
            if ((buf[i++] & 0x1F) == 0x1F) {
                while ((buf[i++] & 0x80) != 0) {
                    // more tag bytes
                }
            }
            StringBuilder tag = new StringBuilder();
            for (int k = start; k < i; k++) {
                tag.append(String.format("%02X", buf[k]));
            }
            int length = buf[i++] & 0xFF;
            if (length == 0x81) {
                length = buf[i++] & 0xFF;
            } else if (length == 0x82) {
                length = ((buf[i] & 0xFF) << 8) | (buf[i + 1] & 0xFF);
                i += 2;
            }
            byte[] value = new byte[length];
            System.arraycopy(buf, i, value, 0, length);
            i += length;
            fields.put(tag.toString(), value);
        }
        return fields;
    }

    private static String md5(byte[] content) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
