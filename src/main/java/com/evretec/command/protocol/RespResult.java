/*
 * Holds the result of one ProtocolCodec parse. The parse methods fill in params, respCode and
 * executeId, and parseFrame also fills in respCmd.
 */
package com.evretec.command.protocol;

import java.util.Arrays;

public class RespResult {
    /**
     * protocol execute id
     */
    private int executeId = -1;
    /**
     * protocol response code
     */
    private String respCode = "";

    /**
     * protocol deliver param
     */
    private byte[] params = null;
    
    /**
     * Set only by parseFrame, so it stays 0 after parseResponse.
     */
    private byte respCmd;
    
    private byte[] payload;

    public int getExecuteId() {
        return executeId;
    }

    public void setExecuteId(int executeId) {
        this.executeId = executeId;
    }

    public String getRespCode() {
        return respCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public byte[] getParams() {
        return params;
    }

    public void setParams(byte[] params) {
        this.params = params;
    }

    public byte getRespCmd() {
        return respCmd;
    }

    public void setRespCmd(byte respCmd) {
        this.respCmd = respCmd;
    }
    
    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        // payload is left out of this text.
        return "RespResult [execute_id=" + executeId + ", respCode=" + respCode + ", respCmd=" + (int) respCmd + ", params="
                + Arrays.toString(params) + "]";
    }

}
