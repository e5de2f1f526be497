/*
 * Holds one application's name, version name, package name, version code and path, and flattens
 * them into an Android Parcel so instances and arrays of them can be passed between processes.
 */
package com.evretec.smartposapi.apiservice.tms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represent application information which descript application name,
 * version, package name and path.
 */
public class TmsAppInfo implements Parcelable {
    //application name
    public String appName;
    //application version name
    public String versionName;
    //application package name
    public String packageName;

    public int versionCode;

    public String path;

    public TmsAppInfo(String appName, String versionName,
                      String packageName, int versionCode, String path) {
        this.appName = appName;
        this.versionName = versionName;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.path = path;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: three strings, one int, one
     * string. Changing one side without the other shifts every later field.
     */
    protected TmsAppInfo(Parcel in) {
        appName = in.readString();
        versionName = in.readString();
        packageName = in.readString();
        versionCode = in.readInt();
        path = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR so the platform can rebuild instances and allocate
     * typed arrays when reading.
     */
    public static final Creator<TmsAppInfo> CREATOR = new Creator<TmsAppInfo>() {
        @Override
        public TmsAppInfo createFromParcel(Parcel in) {
            return new TmsAppInfo(in);
        }

        @Override
        public TmsAppInfo[] newArray(int size) {
            return new TmsAppInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, since no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeString(versionName);
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeString(path);
    }
}
