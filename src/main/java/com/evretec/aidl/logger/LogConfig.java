/*
 * Holds the settings for one log collector: output path, capacity, collector type and optional
 * filter strings. It is built through Builder or changed with setters, and it crosses binder calls
 * as a Parcelable whose write order and read constructor must match field for field. Equality and
 * hashing look only at the collector type, so two configs of the same type count as equal whatever
 * their path or filters.
 */
package com.evretec.aidl.logger;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class LogConfig implements Parcelable, Cloneable {

    public static final int DEFAULT_CAPACITY = 200;
    public static final int COLLECTOR_TYPE_LOGGER = 0;
    public static final int COLLECTOR_TYPE_RADIO = 1;
    public static final int COLLECTOR_TYPE_DMESG = 2;
    public static final int COLLECTOR_TYPE_MEMORY = 3;

    private String path;// log file path

    private int capacity;

    private int collectorType;// 0:logcat, 1:radio, 2:dmesg ,3 dump memory

    /**
     * The filter count that is sent over the parcel; it decides whether the reader allocates and
     * reads an array, and it is kept equal to filters.length, or 0 when filters is null.
     */
    private int filtersLen;

    private String[] filters;

    private LogConfig() {

    }

    private LogConfig(Builder builder) {
        this.path = builder.path;
        this.capacity = builder.capacity;
        this.collectorType = builder.collectorType;
        if (null == builder.filters) {
            this.filtersLen = 0;
        } else {
            this.filtersLen = builder.filters.length;
        }
        // An empty array leaves filters null, so getFilters returns null both for a null input and
        // for a zero-length one.
        if (0 < filtersLen) {
            this.filters = builder.filters;
        }
    }

    /**
     * Reads path, capacity, collector type, filter count and then the array, the same order
     * writeToParcel uses.
     */
    protected LogConfig(Parcel in) {
        path = in.readString();
        capacity = in.readInt();
        collectorType = in.readInt();
        filtersLen = in.readInt();
        if (0 < filtersLen) {
            this.filters = new String[filtersLen];
            // readStringArray fills the array allocated just above, so its size must equal the
            // count that writeToParcel placed before the array.
            in.readStringArray(this.filters);
        }
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setCollectorType(int collectorType) {
        this.collectorType = collectorType;
    }

    public void setFilters(String[] filters) {
        this.filters = filters;
        // keep the parcelled length in step with the array
        this.filtersLen = null == filters ? 0 : filters.length;
    }

    public String getPath() {
        return path;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getCollectorType() {
        return collectorType;
    }

    public String[] getFilters() {
        return filters;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(path);
        dest.writeInt(capacity);
        dest.writeInt(collectorType);
        dest.writeInt(filtersLen);
        // The array is written only when it is non-empty, which matches the reader reading it only
        // when the count is above 0; for an empty array, 0 is written and no array follows.
        if (null != filters && 0 < filters.length) {
            dest.writeStringArray(filters);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LogConfig> CREATOR = new Creator<LogConfig>() {
        @Override
        public LogConfig createFromParcel(Parcel in) {
            return new LogConfig(in);
        }

        @Override
        public LogConfig[] newArray(int size) {
            return new LogConfig[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        // Only collectorType is compared: a logcat config with one path equals a logcat config
        // with another path, so lookups in lists or sets match by type alone.
        return obj instanceof LogConfig
                &&
                collectorType == ((LogConfig) obj).getCollectorType();
    }

    @Override
    public int hashCode() {
        return collectorType;
    }

    @Override
    public String toString() {
        return "LogConfig{" +
                "path='" + path + '\'' +
                ", capacity=" + capacity +
                ", collectorType=" + collectorType +
                ", filtersLen=" + filtersLen +
                ", filters=" + Arrays.toString(filters) +
                '}';
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public static class Builder {
        private String path;// log file path

        private int capacity;

        private int collectorType;//0:logcat, 1:radio, 2:dmesg, 3:dump memory

        private String[] filters;

        /**
         * Only the path is required; capacity stays 0 and collectorType stays 0, which is
         * COLLECTOR_TYPE_LOGGER, unless their setters are called before build.
         */
        public Builder(String path) {
            this.path = path;
        }

        public Builder capacity(int capacity) {
            this.capacity = capacity;
            return this;
        }

        public Builder collectorType(int collectorType) {
            this.collectorType = collectorType;
            return this;
        }

        public Builder filters(String[] filters) {
            // The array is stored by reference and passed to the built config unchanged, so later
            // changes to it are visible through getFilters.
            this.filters = filters;
            return this;
        }

        public LogConfig build() {
            return new LogConfig(this);
        }
    }

}
