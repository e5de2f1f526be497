// Part of the stand-in for the terminal's K21 secure processor, which can't be had here: the QR scan
// head it drives and the code a test holds in front of it.
package devices.k21;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

/**
 * The K21's QR scan head (group E1) and the contactless pre-search card type D1 0B. A code shown
 * to the head stays in front of it until the head reads it once. E1 01 scans and waits for a code
 * up to the head's scan window; E1 02 starts listening and then reports what it read; E1 06 stops
 * listening.
 */
public class QrScanHead implements K21Module {

    private static final int READ = 0x00, NOTHING_YET = 0x01;

    private String shown;
    private boolean listening;
    /** How long one blocking scan looks for a code (the head's 255 s). */
    private final long scanWindowMillis = 255_000;

    /** The person holds a code with this text in front of the head (null takes it away). */
    public synchronized void show(String codeText) {
        shown = codeText;
        notifyAll();
    }

    public synchronized boolean isListening() {
        return listening;
    }

    @Override
    public synchronized K21Answer answer(byte[] cmd, byte[] data) throws InterruptedException, TimeoutException {
        int group = cmd[0] & 0xFF, code = cmd[1] & 0xFF;
        K21Bytes.Reader in = new K21Bytes.Reader(data);
        switch (group << 8 | code) {
            case 0xE101: { // [type] -> the code's bytes, once one is in front of the head
                in.u8();
                long end = System.currentTimeMillis() + scanWindowMillis;
                while (shown == null) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new TimeoutException("no code in front of the scan head");
                    }
                    wait(left);
                }
                return K21Answer.ok(take());
            }
            case 0xE102: // -> [00][LLVAR code] when read while listening, else [01]
                if (!listening || shown == null) {
                    listening = true;
                    return K21Answer.ok(new byte[]{NOTHING_YET});
                }
                return K21Answer.ok(new K21Bytes.Writer().u8(READ).llvar(take()).toByteArray());
            case 0xE106: // stop listening
                listening = false;
                return K21Answer.ok(null);
            case 0xD10B: // [card type]
                in.u8();
                return K21Answer.ok(null);
            default:
                return null;
        }
    }

    private byte[] take() {
        byte[] code = shown.getBytes(StandardCharsets.UTF_8);
        shown = null;
        return code;
    }
}
