/*
 * Parcelable holder of seven public fields, four byte arrays and three single bytes, carried
 * across binder calls. writeToParcel and the Parcel constructor must use one field order, and
 * CREATOR rebuilds instances through that constructor.
 */
package com.d.a.data;

import android.os.Parcel;
import android.os.Parcelable;

public class EmvData implements Parcelable {
    public byte[] sessionBytes;
    public byte statusCode;
    public byte[] responseBytes;
    public byte[] requestBytes;
    public byte[] extraBytes;
    public byte flagA;
    public byte flagB;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // This order is the wire format: session, status, response, request, extra, flagA, flagB.
        // A field added or moved here must be changed the same way in the Parcel constructor.
        parcel.writeByteArray(this.sessionBytes);
        parcel.writeByte(this.statusCode);
        parcel.writeByteArray(this.responseBytes);
        parcel.writeByteArray(this.requestBytes);
        parcel.writeByteArray(this.extraBytes);
        parcel.writeByte(this.flagA);
        parcel.writeByte(this.flagB);
    }

    public EmvData() {
    }

    protected EmvData(Parcel parcel) {
        // Any array may be null: writeByteArray records a null and createByteArray returns null
        // for it.
        this.sessionBytes = parcel.createByteArray();
        this.statusCode = parcel.readByte();
        this.responseBytes = parcel.createByteArray();
        this.requestBytes = parcel.createByteArray();
        this.extraBytes = parcel.createByteArray();
        this.flagA = parcel.readByte();
        this.flagB = parcel.readByte();
    }

    /**
     * Both methods delegate to the helpers below, which call the Parcel constructor or allocate an
     * empty array of the requested size.
     */
    public static final Creator<EmvData> CREATOR = new Creator<EmvData>() {
        @Override
        public EmvData createFromParcel(Parcel parcel) {
            return createEmvData(parcel);
        }

        @Override
        public EmvData[] newArray(int size) {
            return createEmvDataArray(size);
        }

        public EmvData createEmvData(Parcel parcel) {
            return new EmvData(parcel);
        }

        public EmvData[] createEmvDataArray(int size) {
            return new EmvData[size];
        }
    };
}
