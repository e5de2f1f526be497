// Stand-in for the terminal's accessory system service ("com.pos.service.accessory", descriptor
// com.pos.sdk.accessory.IPosAccessory), which only exists on the device. It publishes its version
// in sys.pos.sub_service_version as the device does and keeps the properties, parameters and
// outputs it is given. No accessory is plugged into its port, so a command gets no answer.
// It keeps the listeners registered with it; reportInfo tells them an info event, as the device
// does when an accessory reports.
package devices.posservice;

import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;

import com.d.a.util.PosByteArray;
import com.d.pos.accessory.IPosAccessoryListener;
import com.d.pos.accessory.PosAccessory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in accessory service. Calls whose work is done inside the accessory's own firmware
 * (data checks, encryption and computation, labels, limits, flags) answer NOT_SUPPORTED.
 */
public class AccessoryService extends PosAccessory.Stub {

    public static final int OK = 0;
    /** Answer of a call this service does not carry out. */
    public static final int NOT_SUPPORTED = -1;
    /** A command was sent but the accessory gave no answer. */
    public static final int NO_ANSWER = -2;

    private final String version;
    private final Map<String, String> properties = new HashMap<>();
    private final Map<Integer, Long> params = new HashMap<>();
    private final Map<Integer, Boolean> outputs = new HashMap<>();
    private final Map<Integer, Integer> registers = new HashMap<>();
    private final List<IPosAccessoryListener> listeners = new ArrayList<>();
    private boolean enabled = true;

    public AccessoryService(String version) {
        this.version = version;
        SystemProperties.set("sys.pos.sub_service_version", version);
    }

    /** The property last set under key, or null. */
    public synchronized String property(String key) {
        return properties.get(key);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getSerialNumber() {
        return SystemProperties.get("ro.serialno");
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getDescription(int mode) {
        return getModel() + " accessory service " + version;
    }

    @Override
    public synchronized int setProperty(String key, String value) {
        if (key == null || key.isEmpty()) {
            return NOT_SUPPORTED;
        }
        properties.put(key, value);
        return OK;
    }

    /** No accessory is plugged in to take the data. */
    @Override
    public void sendData(byte[] input) {
    }

    @Override
    public byte[] receiveData() {
        return null;
    }

    @Override
    public int transceive(byte[] cmd, PosByteArray response) {
        return NO_ANSWER;
    }

    @Override
    public int transceiveIndexed(int id, byte[] cmd, PosByteArray response) {
        return transceive(cmd, response);
    }

    @Override
    public int transceiveEnabled(boolean state, byte[] cmd, PosByteArray response) {
        return state ? transceive(cmd, response) : NOT_SUPPORTED;
    }

    @Override
    public int transceiveWithFlag(int id, boolean state, byte[] cmd, PosByteArray response) {
        return transceiveEnabled(state, cmd, response);
    }

    @Override
    public synchronized void setOutput(int id, boolean state) {
        outputs.put(id, state);
    }

    @Override
    public synchronized int getStatus(int id) {
        return Boolean.TRUE.equals(outputs.get(id)) ? 1 : 0;
    }

    @Override
    public synchronized void setRegister(int addr, int offset, int value) {
        registers.put(addr + offset, value);
    }

    @Override
    public synchronized void setMode(boolean scaleMode, int baudrate, int mode) {
        properties.put("accessory.scale_mode", String.valueOf(scaleMode));
        properties.put("accessory.baudrate", String.valueOf(baudrate));
        properties.put("accessory.mode", String.valueOf(mode));
    }

    @Override
    public synchronized void setSpeed(int dataBits, int stopBits, int parity) {
        properties.put("accessory.data_bits", String.valueOf(dataBits));
        properties.put("accessory.stop_bits", String.valueOf(stopBits));
        properties.put("accessory.parity", String.valueOf(parity));
    }

    @Override
    public synchronized int setParam(int id, int param) {
        params.put(id, (long) param);
        return OK;
    }

    @Override
    public synchronized int setParamLong(int id, long param) {
        params.put(id, param);
        return OK;
    }

    @Override
    public synchronized int getValue(int id) {
        Long value = params.get(id);
        if (value != null) {
            return value.intValue();
        }
        Integer register = registers.get(id);
        return register != null ? register : NOT_SUPPORTED;
    }

    @Override
    public synchronized int getCount() {
        return params.size();
    }

    @Override
    public synchronized int setEnabled(boolean state) {
        enabled = state;
        return OK;
    }

    @Override
    public synchronized int getState() {
        return enabled ? 1 : 0;
    }

    /** Tells every registered listener of an info event (type, ret), as an accessory report does. */
    public void reportInfo(int type, int ret) throws RemoteException {
        List<IPosAccessoryListener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (IPosAccessoryListener listener : current) {
            listener.onInfo(type, ret);
        }
    }

    @Override
    public synchronized void registerListener(IPosAccessoryListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void unregisterListener(IPosAccessoryListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getFlags(int id) {
        return NOT_SUPPORTED;
    }

    @Override
    public int getLimit(int id) {
        return NOT_SUPPORTED;
    }

    @Override
    public String getLabel(int id) {
        return null;
    }

    @Override
    public int checkData(byte[] input) {
        return NOT_SUPPORTED;
    }

    @Override
    public int verifyData(byte[] input) {
        return NOT_SUPPORTED;
    }

    @Override
    public int checkDataInto(byte[] input, PosByteArray response) {
        return NOT_SUPPORTED;
    }

    @Override
    public int verifyDataInto(byte[] input, PosByteArray response) {
        return NOT_SUPPORTED;
    }

    @Override
    public int processInto(byte[] input, PosByteArray response) {
        return NOT_SUPPORTED;
    }

    @Override
    public int fetchResult(PosByteArray response) {
        return NOT_SUPPORTED;
    }

    @Override
    public int encryptInto(byte[] input, PosByteArray response) {
        return NOT_SUPPORTED;
    }

    @Override
    public int computeInto(byte[] input, PosByteArray response) {
        return NOT_SUPPORTED;
    }
}
