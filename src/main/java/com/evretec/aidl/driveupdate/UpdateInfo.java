/*
 * Carries one driver's name and version across a Binder call. writeToParcel writes name then
 * version, and CREATOR reads them back in that same order, so the two must change together.
 */
package com.evretec.aidl.driveupdate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable of the driver-update service: one driver of the terminal and its version.
 */
public class UpdateInfo implements Parcelable {

    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes name.
            return new UpdateInfo(in.readString(), in.readString());
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };

    private final String name;
    private final String version;

    public UpdateInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(version);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }
}
