/*
 * Holds three byte arrays, modData, expData and iccRandomData, and moves them across a Parcel as
 * three length-prefixed arrays written and read in the same order. toString shows all three as
 * hex.
 */
package com.d.a.keyparcel;

import android.os.Parcel;
import android.os.Parcelable;
import com.d.a.util.HexUtils;

public class PedRsaPinKey implements Parcelable {
    public byte[] modData;
    public byte[] expData;
    public byte[] iccRandomData;

    public PedRsaPinKey(){
        this.modData = null;
        this.expData = null;
        this.iccRandomData = null;
    }

    /**
     * Stores the given arrays by reference; any of them may be null, since createByteArray yields
     * null for an array that was written as null.
     */
    public PedRsaPinKey(byte[] modData, byte[] expData, byte[] iccRandomData){
        this.modData = modData;
        this.expData = expData;
        this.iccRandomData = iccRandomData;
    }

    public static final Creator<PedRsaPinKey> CREATOR = new Creator<PedRsaPinKey>() {
        @Override
        public PedRsaPinKey[] newArray(int size) {
            return new PedRsaPinKey[size];
        }

        @Override
        public PedRsaPinKey createFromParcel(Parcel parcel) {
            // Reads follow writeToParcel's order; swapping two reads would silently swap the
            // arrays, because each array carries its own length and nothing else marks which field
            // it is.
            byte[] modData = parcel.createByteArray();
            byte[] expData =  parcel.createByteArray();
            byte[] iccRandomData = parcel.createByteArray();
            return new PedRsaPinKey(modData, expData, iccRandomData);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByteArray(modData);
        parcel.writeByteArray(expData);
        parcel.writeByteArray(iccRandomData);
    }

    @Override
    public String toString() {
        String strModuleData = "modData= " + HexUtils.toHex(modData) + ", ";
        String strExpData = "expData= " + HexUtils.toHex(expData) + ", ";
        String strIccRandomData = "iccRandomData= " + HexUtils.toHex(iccRandomData);

        String className = "PedRsaPinKey:";
        return className + strModuleData + strExpData +strIccRandomData;
    }
}
