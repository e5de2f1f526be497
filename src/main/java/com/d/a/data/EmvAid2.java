package com.d.a.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable application (AID) record sent to and listed by the EMV core service: the AID bytes,
 * then its TLV-coded parameters; both may be null.
 */
public class EmvAid2 implements Parcelable {
    /**
     * Public and mutable; the parcel carries whichever arrays are set at the moment it is written.
     */
    public byte[] aid;
    public byte[] params;

    public static final Parcelable.Creator<EmvAid2> CREATOR = new Parcelable.Creator<EmvAid2>() {
        @Override
        public EmvAid2 createFromParcel(Parcel parcel) {
            return new EmvAid2(parcel);
        }

        @Override
        public EmvAid2[] newArray(int size) {
            return new EmvAid2[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the order the Parcel constructor reads. A null array is written as length
        // -1 and read back as null.
        dest.writeByteArray(this.aid);
        dest.writeByteArray(this.params);
    }

    public EmvAid2() {
    }

    /**
     * Reads in the order writeToParcel writes: aid, then params.
     */
    protected EmvAid2(Parcel in) {
        this.aid = in.createByteArray();
        this.params = in.createByteArray();
    }
}
