/*
 * Carries the description of a key write across a Parcel: a source key slot given by type and
 * index, a destination key's type, index, algorithm, length and bytes, plus a timestamp and a
 * package name. writeToParcel flattens the fields in a fixed order, and CREATOR.createFromParcel
 * reads them back in that same order into the full constructor, so the two must change together.
 * toString renders every parcelled field, with the key bytes as hex, for logging.
 */
package com.d.a.keyparcel;

import android.os.Parcel;
import android.os.Parcelable;
import com.d.a.util.HexUtils;

public class PedKeyInfo implements Parcelable {
    /**
     * No range check is made on any int field here; each value passes through construction and
     * parcelling exactly as given.
     */
    public int srcKeyType;
    public int srcKeyIdx;
    public int dstKeyType;
    public int dstKeyIdx;
    public int dstAlgorithm;
    public int dstKeyLen;
    public byte[] dstKeyData;
    public byte[] buffer;
    /**
     * Stored as supplied by the caller or the parcel; neither constructor reads a clock.
     */
    public long writeKeyTimeMs;
    public String callingPkgName;

    public PedKeyInfo(){
        this.srcKeyType = 0;
        this.srcKeyIdx = 0;
        this.dstKeyType = 0;
        this.dstKeyIdx = 0;
        this.dstAlgorithm = 0;
        this.dstKeyLen = 0;
        this.dstKeyData = null;
        this.buffer = new byte[10];
        this.writeKeyTimeMs = 0;
        this.callingPkgName = null;
    }

    /**
     * Keeps a reference to the caller's array rather than a copy, so later changes to that array's
     * contents show through dstKeyData.
     */
    public PedKeyInfo(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int dstAlgorithm,
                      int dstKeyLen, byte[] dstKeyData, long writeKeyTimeMs, String callingPackageName){
        this.srcKeyType = srcKeyType;
        this.srcKeyIdx = srcKeyIdx;
        this.dstKeyType = dstKeyType;
        this.dstKeyIdx = dstKeyIdx;
        this.dstAlgorithm = dstAlgorithm;
        this.dstKeyLen = dstKeyLen;
        this.dstKeyData = dstKeyData;
        this.buffer = new byte[10];
        this.writeKeyTimeMs = writeKeyTimeMs;
        this.callingPkgName = callingPackageName;
    }

    public static final Creator<PedKeyInfo> CREATOR = new Creator<PedKeyInfo>() {
        @Override
        public PedKeyInfo[] newArray(int size) {
            return new PedKeyInfo[size];
        }

        @Override
        public PedKeyInfo createFromParcel(Parcel parcel) {
            // Reads must follow writeToParcel's order exactly: six ints, a byte array, a long,
            // then a string. Reordering either side shifts every later field without raising an
            // error.
            int srcKeyType = parcel.readInt();
            int srcKeyIdx = parcel.readInt();
            int dstKeyType = parcel.readInt();
            int dstKeyIdx = parcel.readInt();
            int dstAlgrithom = parcel.readInt();
            int dstKeyLen = parcel.readInt();
            // createByteArray returns null when the writer passed null, so a null dstKeyData
            // survives the round trip as null.
            byte[] dstKeyData = parcel.createByteArray();
            long writeKeyTimeMs = parcel.readLong();
            String callingPackageName = parcel.readString();
            return new PedKeyInfo(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, dstAlgrithom,dstKeyLen,
                    dstKeyData, writeKeyTimeMs, callingPackageName);
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(srcKeyType);
        parcel.writeInt(srcKeyIdx);
        parcel.writeInt(dstKeyType);
        parcel.writeInt(dstKeyIdx);
        parcel.writeInt(dstAlgorithm);
        parcel.writeInt(dstKeyLen);
        // writeByteArray records the length before the bytes, or a marker for null, which
        // createByteArray uses to rebuild the array on the other side.
        parcel.writeByteArray(dstKeyData);
        parcel.writeLong(writeKeyTimeMs);
        parcel.writeString(callingPkgName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        String strSrcKeyType = "srcKeyType= " + srcKeyType + ", ";
        String strSrcKeyIdx = "srcKeyIdx= " + srcKeyIdx + ", ";
        String strDstKeyType = "dstKeyType= " + dstKeyType + ", ";
        String strDstKeyIdx = "dstKeyIdx= " + dstKeyIdx + ", ";
        String strDstAlgrithom = "dstAlgorithm= " + dstAlgorithm + ", ";
        String strDstKeyLen = "dstKeyLen= " + dstKeyLen + ", ";
        String strDstKeyData = "dstKeyData= " + HexUtils.toHex(dstKeyData) + ", ";
        String strWriteKeyTime = "writeKeyTimeMs= " + writeKeyTimeMs + ", ";
        String strCallingPkgName = "callingPkgName= " + callingPkgName;

        String className = "PedKeyInfo:";
        return className + strSrcKeyType + strSrcKeyIdx + strDstKeyType + strDstKeyIdx + strDstAlgrithom +
                strDstKeyLen + strDstKeyData + strWriteKeyTime + strCallingPkgName;
    }
}
