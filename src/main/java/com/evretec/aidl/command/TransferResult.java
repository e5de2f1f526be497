package com.evretec.aidl.command;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable answer of the ROM command service to one K21 command: the transport outcome
 * (executeId, 0 on success), the answer's command byte, its response code and its data.
 */
public class TransferResult implements Parcelable {

    public static final Creator<TransferResult> CREATOR = new Creator<TransferResult>() {
        @Override
        public TransferResult createFromParcel(Parcel in) {
            return new TransferResult(in);
        }

        @Override
        public TransferResult[] newArray(int size) {
            return new TransferResult[size];
        }
    };

    private int executeId;
    private byte[] params;
    private byte respCmd;
    private String respCode;

    /**
     * The params array is kept, not copied, and getParams returns that same array, so a change
     * made by either side shows in the other.
     */
    public TransferResult(int executeId, byte[] params, byte respCmd, String respCode) {
        this.executeId = executeId;
        this.params = params;
        this.respCmd = respCmd;
        this.respCode = respCode;
    }

    /**
     * Reads executeId, params, respCmd, then respCode: the order writeToParcel writes them.
     */
    private TransferResult(Parcel in) {
        this.executeId = in.readInt();
        this.params = in.createByteArray();
        this.respCmd = in.readByte();
        this.respCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor; a change to one must be made to both.
        dest.writeInt(executeId);
        dest.writeByteArray(params);
        // respCmd goes as a single byte. respCode may be null, which writeString allows.
        dest.writeByte(respCmd);
        dest.writeString(respCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getExecuteId() {
        return executeId;
    }

    public byte[] getParams() {
        return params;
    }

    public byte getRespCmd() {
        return respCmd;
    }

    public String getRespCode() {
        return respCode;
    }
}
