// Stand-in for the terminal's EMV core system service ("com.pos.service.emvcore", descriptor
// com.pos.sdk.emvcore.IPosEmvCore), whose kernel runs on the device. It keeps the AIDs, CAPKs,
// keys and settings it is given, and runs startProcess on its own thread as the service does:
// it waits for the card the test presents (the customer tapping it), selects the card's
// application among the loaded AIDs and calls the IPosEmvCoreListener back with the outcome.
package devices.posservice;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.d.a.data.ByteArrayPair;
import com.d.a.data.ByteArrayWithFlag;
import com.d.a.data.EmvAid2;
import com.d.a.data.EmvData;
import com.d.a.data.IPosEmvCoreListener;
import com.d.a.data.PosEmvCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in EMV core.
 * startProcess(params, listener) reads "amount" (long, minor units) and "timeout" (seconds,
 * default 30) from params; the terminal's "floorLimit" (long) comes from the settings
 * (setEmvParams, setParams, setTerminalConfig, configure). The listener gets onState(WAIT_CARD),
 * then onState(PROCESSING) and onResult {amount, pan, aid (hex), online: amount above the floor
 * limit}, or onError2(code, {amount, reason}); onFinish ends every process. Transaction code 29
 * (getVersion here) answers the process state: EmvCoreManager.getState reads it.
 * Card-level steps the kernel drives on its own (processCard, verifyCert, generateArqc)
 * answer ERR_UNSUPPORTED when called alone.
 */
public class EmvCoreService extends PosEmvCore.Stub {

    public static final int STATE_IDLE = 0;
    public static final int STATE_WAIT_CARD = 1;
    public static final int STATE_PROCESSING = 2;

    public static final int OK = 0;
    public static final int ERR_BUSY = 1;
    public static final int ERR_NO_LISTENER = 2;
    public static final int ERR_TIMEOUT = 3;
    public static final int ERR_ABORTED = 4;
    public static final int ERR_NO_APP = 5;
    public static final int ERR_UNSUPPORTED = 6;

    private static final String[] ERROR_TEXTS = {
            "ok", "a process is running", "no listener", "no card presented in time",
            "aborted", "no application on the card matches a loaded AID", "not supported"};

    /** A card held to the reader: its PAN and its application's AID. */
    private static final class Card {
        final String pan;
        final byte[] aid;

        Card(String pan, byte[] aid) {
            this.pan = pan;
            this.aid = aid;
        }
    }

    private final List<EmvAid2> aids = new ArrayList<>();
    private final List<EmvData> capks = new ArrayList<>();
    private final List<ByteArrayPair> keyPairs = new ArrayList<>();
    private final List<ByteArrayWithFlag> appParams = new ArrayList<>();
    private final Bundle config = new Bundle();
    /** Cards presented, and abort reasons (Integer), in arrival order. */
    private final BlockingQueue<Object> reader = new LinkedBlockingQueue<>();
    private volatile int state = STATE_IDLE;
    private Bundle lastResult = new Bundle();

    /** The customer presents a card carrying one application. */
    public void presentCard(String pan, byte[] aid) {
        reader.add(new Card(pan, aid));
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int startProcess(Bundle params, IPosEmvCoreListener listener) {
        synchronized (this) {
            if (listener == null) {
                return ERR_NO_LISTENER;
            }
            if (state != STATE_IDLE) {
                return ERR_BUSY;
            }
            state = STATE_WAIT_CARD;
            reader.removeIf(o -> o instanceof Integer);
        }
        Bundle request = params != null ? new Bundle(params) : new Bundle();
        new Thread(() -> run(request, listener), "emvcore-process").start();
        return OK;
    }

    private void run(Bundle params, IPosEmvCoreListener listener) {
        long amount = params.getLong("amount");
        try {
            listener.onState(STATE_WAIT_CARD);
            Object presented = reader.poll(params.getInt("timeout", 30), TimeUnit.SECONDS);
            if (presented == null) {
                fail(listener, ERR_TIMEOUT, amount, 0);
            } else if (presented instanceof Integer) {
                fail(listener, ERR_ABORTED, amount, (Integer) presented);
            } else {
                Card card = (Card) presented;
                state = STATE_PROCESSING;
                listener.onState(STATE_PROCESSING);
                EmvAid2 app = select(card.aid);
                if (app == null) {
                    fail(listener, ERR_NO_APP, amount, 0);
                } else {
                    Bundle result = new Bundle();
                    result.putLong("amount", amount);
                    result.putString("pan", card.pan);
                    result.putString("aid", hex(app.aid));
                    result.putBoolean("online", amount > floorLimit());
                    synchronized (this) {
                        lastResult = result;
                    }
                    listener.onResult(new Bundle(result));
                }
            }
        } catch (RemoteException | InterruptedException e) {
            // the client went away or the service stops: the process ends here
        } finally {
            state = STATE_IDLE;
            try {
                listener.onFinish();
            } catch (RemoteException e) {
                // the client went away
            }
        }
    }

    private void fail(IPosEmvCoreListener listener, int code, long amount, int reason) throws RemoteException {
        Bundle error = new Bundle();
        error.putLong("amount", amount);
        error.putInt("reason", reason);
        listener.onError2(code, error);
    }

    private synchronized EmvAid2 select(byte[] cardAid) {
        for (EmvAid2 aid : aids) {
            if (aid.aid != null && Arrays.equals(aid.aid, cardAid)) {
                return aid;
            }
        }
        return null;
    }

    private synchronized long floorLimit() {
        return config.getLong("floorLimit", 0);
    }

    @Override
    public synchronized int getVersion() {
        return state;
    }

    @Override
    public void abort(int reason) {
        if (state == STATE_WAIT_CARD) {
            reader.add(reason);
        }
    }

    @Override
    public synchronized int loadAid(EmvAid2 aid) {
        if (aid == null || aid.aid == null) {
            return ERR_NO_APP;
        }
        aids.removeIf(a -> Arrays.equals(a.aid, aid.aid));
        aids.add(aid);
        return OK;
    }

    @Override
    public synchronized List<EmvAid2> listAids(Bundle options) {
        return new ArrayList<>(aids);
    }

    @Override
    public synchronized int loadCapk(EmvData capk) {
        capks.add(capk);
        return OK;
    }

    @Override
    public synchronized List<EmvData> listCapks(Bundle options) {
        return new ArrayList<>(capks);
    }

    @Override
    public synchronized int loadKey(ByteArrayPair key) {
        keyPairs.add(key);
        return OK;
    }

    @Override
    public synchronized List<ByteArrayPair> listKeys(Bundle params) {
        return new ArrayList<>(keyPairs);
    }

    @Override
    public synchronized int loadAppParam(ByteArrayWithFlag param) {
        appParams.add(param);
        return OK;
    }

    @Override
    public synchronized List<ByteArrayWithFlag> listAppParams(Bundle params) {
        return new ArrayList<>(appParams);
    }

    /** The flow here enciphers no PIN, so the PIN key settings are taken and not kept. */
    @Override
    public int loadPinKey(Bundle params) {
        return OK;
    }

    /** Code 32: EmvCoreManager.loadKeys sends it; taken and not kept, as loadPinKey. */
    @Override
    public void setLogLevel(Bundle params) {
    }

    /** Code 33: EmvCoreManager.updateKeys sends it; taken and not kept, as loadPinKey. */
    @Override
    public void reset(Bundle param) {
    }

    @Override
    public synchronized void setEmvParams(Bundle params) {
        putAll(config, params);
    }

    @Override
    public synchronized int setParams(Bundle params) {
        putAll(config, params);
        return OK;
    }

    @Override
    public synchronized int setTerminalConfig(Bundle params) {
        putAll(config, params);
        return OK;
    }

    @Override
    public synchronized int configure(int type, Bundle params) {
        putAll(config, params);
        return OK;
    }

    @Override
    public synchronized int setAmount(Bundle params) {
        putAll(config, params);
        return OK;
    }

    @Override
    public synchronized int setCurrency(Bundle params) {
        putAll(config, params);
        return OK;
    }

    @Override
    public synchronized int setPin(Bundle params) {
        putAll(config, params);
        return OK;
    }

    @Override
    public synchronized int selectApp(Bundle params) {
        putAll(config, params);
        return OK;
    }

    @Override
    public synchronized int writeData(int option, Bundle data) {
        putAll(config, data);
        return OK;
    }

    @Override
    public synchronized int queryData(int key, Bundle outData) {
        outData.putAll(lastResult);
        return OK;
    }

    @Override
    public synchronized int readCardData(int option, Bundle outData) {
        outData.putAll(lastResult);
        return OK;
    }

    @Override
    public synchronized int readData(int option, Bundle data) {
        data.putAll(lastResult);
        return OK;
    }

    @Override
    public synchronized int getTransactionResult(Bundle outParams) {
        outParams.putAll(lastResult);
        return OK;
    }

    /** 1 while a card is held to the reader, else 0. */
    @Override
    public int checkCard(Bundle options) {
        for (Object o : reader) {
            if (o instanceof Card) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public int processCard(Bundle params) {
        return ERR_UNSUPPORTED;
    }

    @Override
    public int verifyCert(Bundle params) {
        return ERR_UNSUPPORTED;
    }

    @Override
    public int generateArqc(Bundle params) {
        return ERR_UNSUPPORTED;
    }

    @Override
    public String getErrorText(int errorCode) {
        return errorCode >= 0 && errorCode < ERROR_TEXTS.length ? ERROR_TEXTS[errorCode] : null;
    }

    @Override
    public String getDescription(int errNo) {
        return getErrorText(errNo);
    }

    private static void putAll(Bundle into, Bundle from) {
        if (from != null) {
            into.putAll(from);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }
}
