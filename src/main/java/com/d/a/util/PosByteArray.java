/*
 * Wraps a byte array and a length so they can pass between processes as a Parcelable. Only the
 * array is written to the parcel; when it is read back through CREATOR or readFromParcel, the
 * length is recomputed as the array's size, or 0 for null, so a length shorter than the array is
 * lost.
 */
package com.d.a.util;

import android.os.Parcel;
import android.os.Parcelable;

public class PosByteArray implements Parcelable {

    /**
     * Number of bytes that toString prints; the constructor takes it unchecked, so it must not
     * exceed buffer.length.
     */
    public int length = 0;

    public byte[] buffer = null;

    public PosByteArray() {
        super();
    }

    public PosByteArray(byte[] bytes, int length) {
        super();
        this.length = length;
        this.buffer = bytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByteArray(this.buffer);
    }

    /**
     * A raw Creator whose two interface methods hand off to build and buildArray.
     */
    public static final Parcelable.Creator<PosByteArray> CREATOR = new Parcelable.Creator() {

        public PosByteArray[] buildArray(int size) {
            return new PosByteArray[size];
        }

        public PosByteArray build(Parcel parcel) {
            byte[] bytes = parcel.createByteArray();
            int length = bytes != null ? bytes.length : 0;
            return new PosByteArray(bytes, length);
        }

        @Override
        public Object createFromParcel(Parcel source){
            return build(source);
        }

        @Override
        public Object[] newArray(int size){
            return buildArray(size);
        }

    };

    /**
     * Reads the layout that writeToParcel writes: one byte array preceded by its size.
     */
    public void readFromParcel(Parcel parcel) {
        this.buffer = parcel.createByteArray();
        this.length = this.buffer != null ? this.buffer.length : 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("PosByteArray:");
        String lengthPart = "len= " + this.length + ", ";
        builder.append(lengthPart);
        String bufferPart = "buffer= " + HexUtils.toHexRange(this.buffer, 0, this.length);
        builder.append(bufferPart);
        return builder.toString();
    }
}
