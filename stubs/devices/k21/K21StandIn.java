// Stand-in for the terminal's K21 secure processor and the ROM service "SoSDKService"
// (com.evretec.SoSDKManager) that gives apps its command channel (aidl.command.CommandTransfer);
// neither can be had here. The K21 answers each command by its code through the command groups
// added to it (K21Module), with values from what the caller sent and what a test set.
package devices.k21;

import android.os.IBinder;

import com.evretec.SoSDKManager;
import com.evretec.aidl.command.CommandTransfer;
import com.evretec.aidl.command.TransferResult;
import com.evretec.aidl.pinpadservice.PinPad;
import com.evretec.remote.aidl.MtdaPosService;
import com.evretec.remote.aidl.k21.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

/**
 * The ROM service and the K21 behind it. The command channel hands each frame to the command
 * groups in the order they were added; the first that knows the code answers. A code no group
 * knows gets response code FF. A group that throws TimeoutException has not answered in time
 * (transport outcome -6, timeout); one that finds the request data malformed answers 01.
 */
public class K21StandIn extends SoSDKManager.Stub {

    /** Transport outcomes of TransferResult (0 = the K21 answered). */
    private static final int EXECUTE_OK = 0;
    private static final int EXECUTE_TIMEOUT = -6;

    /** Transfer modes of the command channel: send only, read only (Transfer.TRANS_TYPE_*). */
    private static final int[] SEND_ONLY_MODES = {1, 4, 6};
    private static final int[] READ_ONLY_MODES = {2, 5, 7};

    private final List<K21Module> modules = new CopyOnWriteArrayList<>();
    private final Map<String, String> failing = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final CommandChannel channel = new CommandChannel();

    private final TerminalInfo terminal;
    private final PedKeys ped = new PedKeys();
    private final TouchPinPad touchPad = new TouchPinPad(ped);
    private final DukptKeys dukpt = new DukptKeys();
    private final QrScanHead scanHead = new QrScanHead();
    private final LegacyPrinter printer = new LegacyPrinter();
    private final MagStripeReader magStripe = new MagStripeReader();
    private final ContactCardSlot contactSlot = new ContactCardSlot();

    /** The ROM service's API version; Transfer uses the command channel only above 0.9.5. */
    private final String apiVersion = "1.0.0";
    private final String imei = "";
    private final String meid = "";

    // Switches the ROM service keeps for the system UI and the K21.
    private boolean statusBar = true;
    private boolean keyRecent = true;
    private boolean keyHome = true;
    private boolean keyPower = true;
    private boolean ledRed;
    private boolean ledGreen;
    private boolean k21UsingTP;
    private volatile boolean k21Powered = true;
    private boolean securityOk = true;

    /**
     * A K21 with this stand-in's own groups: terminal info, PED, touch PIN pad, DUKPT keys, QR
     * head, printer, mag-stripe, contact card slot.
     */
    public K21StandIn() {
        terminal = new TerminalInfo(ped, this::getK21SecurityStatus);
        add(terminal);
        add(ped);
        add(touchPad);
        add(dukpt);
        add(scanHead);
        add(printer);
        add(magStripe);
        add(contactSlot);
    }

    /**
     * The K21 with every command group in the build: this stand-in's own and, when present, the
     * contactless cards (MifareCards) and the SM2/SM3/SM4 unit (GmAlgorithms). Those are looked up
     * by name because they may be left out of a build (GmAlgorithms needs BouncyCastle).
     */
    public static K21StandIn standard() {
        K21StandIn k21 = new K21StandIn();
        for (String name : new String[]{"devices.k21.MifareCards", "devices.k21.GmAlgorithms"}) {
            try {
                k21.add((K21Module) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException | NoClassDefFoundError absent) {
                // not in this build
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + name, e);
            }
        }
        return k21;
    }

    /** Adds a command group; it is asked after the groups added before it. */
    public void add(K21Module module) {
        modules.add(module);
    }

    /** The command group of this type, or null when none was added. */
    public <T extends K21Module> T module(Class<T> type) {
        for (K21Module module : modules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }

    public TerminalInfo terminal() {
        return terminal;
    }

    public PedKeys ped() {
        return ped;
    }

    public TouchPinPad touchPad() {
        return touchPad;
    }

    public QrScanHead scanHead() {
        return scanHead;
    }

    public LegacyPrinter printer() {
        return printer;
    }

    public MagStripeReader magStripe() {
        return magStripe;
    }

    public ContactCardSlot contactSlot() {
        return contactSlot;
    }

    /** From now on the K21 answers command (group, code) with this response code and no data. */
    public void failWith(int group, int code, String respCode) {
        failing.put(K21Bytes.hex(new byte[]{(byte) group, (byte) code}), respCode);
    }

    /** Every command frame the K21 was sent so far, as hex of its command code ("F101"). */
    public List<String> commandsReceived() {
        return new ArrayList<>(received);
    }

    /** The K21's tamper state: false once the secure processor has seen an attack. */
    public void setSecurityOk(boolean securityOk) {
        this.securityOk = securityOk;
    }

    /** The K21 takes one command and answers it. */
    private K21Answer execute(byte[] cmd, byte[] data) throws Exception {
        if (cmd == null || cmd.length < 2) {
            return K21Answer.error("01");
        }
        String code = K21Bytes.hex(Arrays.copyOf(cmd, 2));
        received.add(code);
        String failure = failing.get(code);
        if (failure != null) {
            return K21Answer.error(failure);
        }
        byte[] request = data == null ? new byte[0] : data;
        for (K21Module module : modules) {
            K21Answer answer;
            try {
                answer = module.answer(cmd, request);
            } catch (IllegalArgumentException | IndexOutOfBoundsException malformed) {
                return K21Answer.error("01");
            }
            if (answer != null) {
                return answer;
            }
        }
        return K21Answer.error("FF");
    }

    private static boolean in(int mode, int[] modes) {
        for (int m : modes) {
            if (m == mode) {
                return true;
            }
        }
        return false;
    }

    /** The ROM's command channel to the K21. */
    private class CommandChannel extends CommandTransfer.Stub {

        @Override
        public TransferResult translate(byte[] cmd, byte[] data, int timeout, int mode) {
            byte respCmd = cmd != null && cmd.length > 1 ? cmd[1] : 0;
            if (!k21Powered || in(mode, READ_ONLY_MODES)) {
                // nothing comes from a K21 without power, and it sends no frames of its own here
                return new TransferResult(EXECUTE_TIMEOUT, new byte[0], respCmd, "");
            }
            try {
                K21Answer answer = execute(cmd, data);
                if (in(mode, SEND_ONLY_MODES)) {
                    return new TransferResult(EXECUTE_OK, new byte[0], respCmd, "00");
                }
                return new TransferResult(EXECUTE_OK, answer.data, respCmd, answer.respCode);
            } catch (TimeoutException e) {
                return new TransferResult(EXECUTE_TIMEOUT, new byte[0], respCmd, "");
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("K21 stand-in failed on " + K21Bytes.hex(cmd), e);
            }
        }

        @Override
        public TransferResult translateForEcho(byte[] cmd, byte[] data, int timeout) {
            return translate(cmd, data, timeout, 3);
        }

        @Override
        public boolean connectK21(int baudrate) {
            return k21Powered;
        }

        @Override
        public void write(byte[] data) {
            // raw bytes outside the command protocol: the K21 ignores them
        }

        @Override
        public void setCustomBaudrateModel() {
        }

        @Override
        public void setNormalBaudrateModel() {
        }
    }

    // ---- the ROM service ----

    @Override
    public String getSoSDKApiVersion() {
        return apiVersion;
    }

    @Override
    public CommandTransfer getK21CommandService() {
        return channel;
    }

    @Override
    public PinPad getK21PinpadService() {
        return null;
    }

    @Override
    public PreferenceStore getK21Operator() {
        return null;
    }

    @Override
    public MtdaPosService getMtdaPosService() {
        return null;
    }

    @Override
    public IBinder getSmartPosApi() {
        return null;
    }

    @Override
    public synchronized boolean getStatusbarState() {
        return statusBar;
    }

    @Override
    public synchronized void setStatusbarState(boolean enable) {
        statusBar = enable;
    }

    /** The K21 takes over the touch screen (for its PIN entry) or gives it back; 0 = done. */
    @Override
    public synchronized int setK21UsingTP(boolean disable) {
        k21UsingTP = disable;
        return 0;
    }

    @Override
    public synchronized boolean getK21UsingTPState() {
        return k21UsingTP;
    }

    @Override
    public synchronized boolean getKeyRecentState() {
        return keyRecent;
    }

    @Override
    public synchronized void setKeyRecentState(boolean enable) {
        keyRecent = enable;
    }

    @Override
    public synchronized boolean getKeyHomeState() {
        return keyHome;
    }

    @Override
    public synchronized void setKeyHomeState(boolean enable) {
        keyHome = enable;
    }

    @Override
    public synchronized boolean getKeyPowerState() {
        return keyPower;
    }

    @Override
    public synchronized void setKeyPowerState(boolean enable) {
        keyPower = enable;
    }

    @Override
    public synchronized boolean getPowerLedRedState() {
        return ledRed;
    }

    @Override
    public synchronized void setPowerLedRedState(boolean enable) {
        ledRed = enable;
    }

    @Override
    public synchronized boolean getPowerLedGreenState() {
        return ledGreen;
    }

    @Override
    public synchronized void setPowerLedGreenState(boolean enable) {
        ledGreen = enable;
    }

    @Override
    public String getIMEI() {
        return imei;
    }

    @Override
    public String getMEID() {
        return meid;
    }

    @Override
    public void setK21PowerUp(boolean powerOn) {
        k21Powered = powerOn;
    }

    @Override
    public boolean getK21PowerUpState() {
        return k21Powered;
    }

    @Override
    public boolean getK21SecurityStatus() {
        return securityOk;
    }

    @Override
    public boolean wakeUpK21() {
        k21Powered = true;
        return true;
    }

    /** Resets the K21 by a power cycle; it answers again afterwards. */
    @Override
    public boolean resetSecIC() {
        k21Powered = true;
        return true;
    }

    @Override
    public boolean resetSecICWithoutVoltage() {
        return k21Powered;
    }
}
