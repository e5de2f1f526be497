/*
 * Carries two byte arrays across a Binder call as one Parcelable. writeToParcel and the Parcel
 * constructor both handle first before second, since a parcel is read back in the order it was
 * written.
 */
package com.d.a.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ByteArrayPair implements Parcelable {
    public byte[] first;
    public byte[] second;

    public static final Parcelable.Creator<ByteArrayPair> CREATOR = new Parcelable.Creator<ByteArrayPair>() {
        @Override
        public ByteArrayPair createFromParcel(Parcel parcel) {
            return new ByteArrayPair(parcel);
        }

        @Override
        public ByteArrayPair[] newArray(int size) {
            return new ByteArrayPair[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null array is written as a marker and comes back as null from createByteArray, so
        // either field may arrive null on the other side.
        dest.writeByteArray(this.first);
        dest.writeByteArray(this.second);
    }

    public ByteArrayPair() {
    }

    protected ByteArrayPair(Parcel in) {
        this.first = in.createByteArray();
        this.second = in.createByteArray();
    }
}
