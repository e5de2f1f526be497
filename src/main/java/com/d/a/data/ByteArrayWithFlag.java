/*
 * Packs two byte arrays with a single byte between them into one Parcelable, sent over Binder in
 * the fixed order first, flag, second.
 */
package com.d.a.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ByteArrayWithFlag implements Parcelable {
    public byte[] first;
    public byte flag;
    public byte[] second;

    public static final Parcelable.Creator<ByteArrayWithFlag> CREATOR = new Parcelable.Creator<ByteArrayWithFlag>() {
        @Override
        public ByteArrayWithFlag createFromParcel(Parcel parcel) {
            return new ByteArrayWithFlag(parcel);
        }

        @Override
        public ByteArrayWithFlag[] newArray(int size) {
            return new ByteArrayWithFlag[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(this.first);
        // The flag sits between the arrays on the wire, so the reading constructor must take it
        // second; moving it on one side only would shift every later read.
        dest.writeByte(this.flag);
        dest.writeByteArray(this.second);
    }

    public ByteArrayWithFlag() {
    }

    protected ByteArrayWithFlag(Parcel in) {
        this.first = in.createByteArray();
        this.flag = in.readByte();
        this.second = in.createByteArray();
    }
}
