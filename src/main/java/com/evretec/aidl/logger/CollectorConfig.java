/*
 * Holds the settings for a log collector: a log path, a dispatcher type, a public key and an
 * auto-start flag. It carries them across Binder as a Parcelable. writeToParcel, readFromParcel
 * and the private parcel constructor all use the same field order, and CREATOR rebuilds instances
 * through that constructor. Only the four-argument constructor checks the dispatcher type; the
 * two-argument constructor reaches that check by delegating to it. The class also declares integer
 * result codes and dispatcher-type and encryption constants.
 */
package com.evretec.aidl.logger;

import android.os.Parcel;
import android.os.Parcelable;

public final class CollectorConfig implements Parcelable {
    /**
     * Android's Parcelable machinery calls createFromParcel and newArray, and each simply
     * forwards, to readConfig or newConfigArray respectively.
     */
    public static final Creator<CollectorConfig> CREATOR = new Creator<CollectorConfig>() {

        public CollectorConfig readConfig(Parcel in) {
            return new CollectorConfig(in);
        }

        public CollectorConfig[] newConfigArray(int size) {
            return new CollectorConfig[size];
        }

        public CollectorConfig[] newArray(int size) {
            return newConfigArray(size);
        }

        public CollectorConfig createFromParcel(Parcel in) {
            return readConfig(in);
        }
    };
    /**
     * These two values are the only types the four-argument constructor accepts.
     */
    public static final int DISPATCHER_TYPE_MULTI = 1;
    public static final int DISPATCHER_TYPE_SINGLE = 0;
    public static final byte ENCRYPTED = 0;
    public static final String NO_ENCRYPTED = "";
    public static final int RESULT_BIND_FAILED = 32;
    public static final int RESULT_BIND_NO_SERVICE = 64;
    public static final int RESULT_BIND_SUCCESS = 16;
    public static final int RESULT_CLEAR_CLEARING = 8192;
    public static final int RESULT_CLEAR_SUCCESS = 4096;
    public static final int RESULT_ERROR_WRITING = 268435456;
    public static final int RESULT_NOT_BINDING = 48;
    public static final int RESULT_SETUP_SUCCESS = 65536;
    public static final int RESULT_START_ERROR_CREATE_LOG_FILE = 2;
    public static final int RESULT_START_ERROR_ORTHER = 1;
    public static final int RESULT_START_SUCCESS = 0;
    public static final int RESULT_STOP_SERVICE_NOT_RUNNING = 512;
    public static final int RESULT_STOP_SERVICE_STOPPING = 768;
    public static final int RESULT_STOP_SUCCESS = 256;
    private boolean autoStart;
    private int dispatcherType;
    private String logPath;
    private String publicKey;

    public int describeContents() {
        return 0;
    }

    public CollectorConfig() {
    }

    /**
     * Reads fields in the order writeToParcel writes them; autoStart is true only when the stored
     * int is exactly 1.
     */
    private CollectorConfig(Parcel parcel) {
        this.logPath = parcel.readString();
        this.dispatcherType = parcel.readInt();
        this.publicKey = parcel.readString();
        this.autoStart = parcel.readInt() == 1;
    }

    /**
     * Delegates with NO_ENCRYPTED as the key and autoStart false. For example, passing
     * DISPATCHER_TYPE_SINGLE still goes through the type check.
     */
    public CollectorConfig(String logPath, int type) {
        this(logPath, type, NO_ENCRYPTED, false);
    }

    public CollectorConfig(String logPath, int type, String publicKey, boolean isAutoStart) {
        // Type must be 0 or 1; for example, 2 or -1 throws IllegalArgumentException before any
        // field is set.
        if (type < 0 || type > 1) {
            throw new IllegalArgumentException("Parameter type is illegal");
        }
        this.logPath = logPath;
        this.dispatcherType = type;
        this.publicKey = publicKey;
        this.autoStart = isAutoStart;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public void setDispatcherType(int type) {
        this.dispatcherType = type;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Overwrites all four fields in the same order the private constructor uses, so an existing
     * instance can be refilled from a parcel.
     */
    public void readFromParcel(Parcel parcel) {
        this.logPath = parcel.readString();
        this.dispatcherType = parcel.readInt();
        this.publicKey = parcel.readString();
        this.autoStart = parcel.readInt() == 1;
    }

    /**
     * flags is not consulted. The write order here must stay matched with readFromParcel and the
     * private constructor, or values would land in the wrong fields on the other side.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.logPath);
        dest.writeInt(this.dispatcherType);
        dest.writeString(this.publicKey);
        dest.writeInt(this.autoStart ? 1 : 0);
    }

    public String getLogPath() {
        return this.logPath;
    }

    public int getDispatcherType() {
        return this.dispatcherType;
    }

    public String getPublicKey() {
        return this.publicKey;
    }

    public boolean getAutoStart() {
        return this.autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Prints all four fields, the public key among them.
     */
    public String toString() {
        return "CollectorConfig{logPath='" + this.logPath + "', dispatcherType=" + this.dispatcherType + ", publicKey=" + this.publicKey + ", autoStart=" + this.autoStart + '}';
    }
}
