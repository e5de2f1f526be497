package com.evretec.command;

/**
 * The K21's answer to one command, as Transfer and OldCommandTransfer hand it back: transport
 * outcome, answer command byte, response code and data. Callers read each value under several
 * names; every name of a value reads the same field.
 */
public class TransferResponse {

    /** Transport outcome: 0 when the exchange succeeded; -1 until one was made. */
    private int executeId = -1;

    /** Second byte of the answer's command, which names an event the K21 sends on its own. */
    private byte respCmd;

    /** Response code as two hex digits, "00" on success. */
    private String respCode = "";

    /** Data of the answer after its response code. */
    private byte[] params;

    /**
     * This reads -1 until a setter is called, so a response never filled does not read as 0.
     */
    public int getExecuteId() {
        return executeId;
    }

    public void setExecuteId(int executeId) {
        // setStatus writes this same field, so the last of the two calls wins.
        this.executeId = executeId;
    }

    /** Same value as {@link #getExecuteId()}. */
    public int getStatus() {
        return executeId;
    }

    /** Same as {@link #setExecuteId(int)}. */
    public void setStatus(int status) {
        this.executeId = status;
    }

    /** Same value as {@link #getExecuteId()}. */
    public int getResult() {
        return executeId;
    }

    /**
     * Until this is set, getCmd and getEventCode read 0.
     */
    public void setRespCmd(byte respCmd) {
        this.respCmd = respCmd;
    }

    /** The answer's command byte. */
    public byte getCmd() {
        return respCmd;
    }

    /** Same value as {@link #getCmd()}: the event an unsolicited K21 frame reports. */
    public byte getEventCode() {
        return respCmd;
    }

    public String getRespCode() {
        return respCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    /** Same value as {@link #getRespCode()}. */
    public String getRspCode() {
        return respCode;
    }

    /** Same value as {@link #getRespCode()}. */
    public String getResponseCode() {
        return respCode;
    }

    /** Same value as {@link #getRespCode()}. */
    public String getResultCode() {
        return respCode;
    }

    /** Same as {@link #setRespCode(String)}. */
    public void setResultCode(String resultCode) {
        this.respCode = resultCode;
    }

    /** Same value as {@link #getRespCode()}. */
    public String getRetCode() {
        return respCode;
    }

    /** Same value as {@link #getRespCode()}. */
    public String getReturnCode() {
        return respCode;
    }

    public byte[] getParams() {
        return params;
    }

    public void setParams(byte[] params) {
        // The array is stored as given, and every data getter returns this same array, so a change
        // made through one name is seen through all.
        this.params = params;
    }

    /** Same value as {@link #getParams()}. */
    public byte[] getData() {
        return params;
    }

    /** Same as {@link #setParams(byte[])}. */
    public void setData(byte[] data) {
        this.params = data;
    }

    /** Same value as {@link #getParams()}. */
    public byte[] getRspData() {
        return params;
    }

    /** Same value as {@link #getParams()}. */
    public byte[] getResponseData() {
        return params;
    }
}
