/*
 * Wraps an int mode and a byte buffer as a Parcelable. The creator reads the int and then the
 * array, matching writeToParcel, and rebuilds the object through the two-argument constructor.
 * toString renders the buffer through HexUtils for logging.
 */
package com.d.a.keyparcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.d.a.util.HexUtils;

public class PedKcvInfo implements Parcelable {
    /**
     * Defaults of 0 and null are what the no-argument constructor leaves in place, and what a
     * reader sees before anything is assigned.
     */
    public int checkMode = 0;
    public byte[] checkBuf = null;
    public static final Parcelable.Creator<PedKcvInfo> CREATOR = new Parcelable.Creator<PedKcvInfo>() {
        @Override
        public PedKcvInfo createFromParcel(Parcel parcel) {
            // Read into locals first, because the fields must be taken in write order before the
            // object is built.
            int field_checkMode = parcel.readInt();
            byte[] field_checkBuf = parcel.createByteArray();
            return new PedKcvInfo(field_checkMode, field_checkBuf);
        }

        @Override
        public PedKcvInfo[] newArray(int size) {
            return new PedKcvInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.checkMode);
        dest.writeByteArray(this.checkBuf);
    }

    public PedKcvInfo() {
    }

    public PedKcvInfo(int field_checkMode, byte[] field_checkBuf) {
        this.checkMode = field_checkMode;
        this.checkBuf = field_checkBuf;
    }

    @Override
    public String toString() {
        StringBuilder sbRet = new StringBuilder();
        sbRet.append("checkMode= " + this.checkMode + ", ");
        sbRet.append("checkBuf= " + HexUtils.toHex(this.checkBuf));
        return "PedKcvInfo:" + sbRet.toString();
    }
}
