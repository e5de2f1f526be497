/*
 * Drives one serial link to the device: it picks a port path and speed for each device model,
 * opens the port, then writes request frames and reads reply frames. Requests are built by a
 * shared ProtocolCodec. Replies must begin with 0x02 and a two-byte length and end with 0x03, and
 * the same codec checks and parses them into a RespResult. transceive pairs one write with one
 * read, sendFrame and readResponse split those two steps, and writeAndRead sends raw bytes with no
 * framing. One shared instance from getInstance holds the open flag and the baud rate, and the
 * four exchange methods are synchronized on it.
 */
package com.evretec.command.protocol;

import android.util.Log;

import com.evretec.command.device2.DeviceModel;
import com.evretec.exception.SDKException;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.StringUtil;

import java.io.File;
import java.io.IOException;

import evretec.serialport.SerialPort;

/**
 * 将协议数据传送交由该管理器执行
 * 该管理器也是所有下一步传输层的起始点
 *
 */
public class SerialPortManager extends SerialPort {

    /**
     * Created on first use by getInstance and cleared by resetInstance.
     */
    private static SerialPortManager instance;

    /**
     * Set by the first autoOpen call only; later calls leave it as it is.
     */
    private String portName = null;
    /**
     * Used by autoOpen, which overwrites it in place for most models and for the custom option, so
     * a changed value carries into later calls.
     */
    public int baudRate = 115200;
    /**
     * Set only after a successful open and cleared by closeSerialPort; while it is true, autoOpen
     * returns at once without reopening.
     */
    public boolean opened = false;

    // 定制波特率支持
    public boolean customBaudrateEnabled = false;
    /**
     * Replaces the model-chosen speed only while customBaudrateEnabled is true.
     */
    public int customBaudrate = 1500000;

    // 协议代理
    private ProtocolCodec codec = new ProtocolCodec();

    /**
     * Private so that instances come only from getInstance.
     */
    private SerialPortManager() {}

    /**
     * Only drops the shared reference, so the next getInstance builds a new manager with default
     * fields; this object's open flag and port are left as they are.
     */
    public void resetInstance(){
        instance = null;
    }

    /**
     * Returns true if the port is already open or opens now; security and I/O failures are printed
     * and reported as false instead of being thrown.
     */
    public boolean autoOpen() {

        boolean result;
        try {
            String portName = "/dev/ttyHSL1";

            // These models switch to /dev/ttyS1 and keep the current baudRate, which is 115200
            // unless an earlier call changed it.
            if (DeviceModel.matchesModel("HI96") || DeviceModel.matchesModel("ZW-DT200") || DeviceModel.matchesModel("ZW-WT200")) {
                portName = "/dev/ttyS1";
            } else if (DeviceModel.matchesModel("X990") || DeviceModel.matchesModel("P990-XD") || DeviceModel.matchesModel("i80") || DeviceModel.matchesModel("M60")
                    || DeviceModel.matchesModel("i50") || DeviceModel.matchesModel("A9")) {
                portName = "/dev/ttyHSL1";
                baudRate = 1500000;

            } else {
                // Any model not listed stays on the default path but still moves to 1500000.
                baudRate = 1500000;
            }

            // The field keeps the first path chosen, while the open below uses the path chosen on
            // this call.
            if (this.portName == null)   this.portName = portName;
            // Checked after the model branches, so even a call that returns early here can still
            // have changed baudRate.
            if(opened){
                return true;
            }
            // The custom speed overrides the model choice; for example, enabled with 921600, the
            // port opens at 921600 on any model.
            if(customBaudrateEnabled) baudRate = customBaudrate;
            Log.i("SerialPort", "isCustomBaudrate : " + customBaudrateEnabled);
            Log.i("SerialPort", "customBaudrate : " + customBaudrate);
            result = openSerialPort(new File(portName), baudRate) ;
            if(result) opened=true;
        } catch (SecurityException e) {
            e.printStackTrace();
            result = false;

        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public void closeSerialPort() {
        // Clearing the flag after the close lets the next autoOpen really reopen the port.
        super.closeSerialPort();
        opened = false;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two managers.
     */
    public static synchronized SerialPortManager getInstance(){
        if(instance==null){
            instance = new SerialPortManager();
        }
        return instance;
    }

    /**
     * 此函数主要是发送数据，以及读取数据。
     */
    public synchronized RespResult transceive(byte[] cmdTypeArr, byte[] data, int timeoutInSeconds) throws SDKException {
        // The frame is built by the codec from the two-byte command type and the data.
        byte[] finalData = codec.buildFrame(cmdTypeArr, data);
        try {
            SerialPortManager.this.write(finalData);
            // The same command type is passed on so that readFrame can match the reply against the
            // request.
            RespResult result = readFrame(cmdTypeArr,timeoutInSeconds);
            int executeId =result.getExecuteId();
            // Any non-zero parse result becomes an exception, so a result is returned only when
            // executeId is 0: -1 maps to a back-command error, -2 to an LRC error, and anything
            // else to a generic error.
            if(executeId != 0){
                if(executeId == -1){
                    throw new SDKException(SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
                }else if(executeId == -2){
                    throw new SDKException(SDKException.COMMUNICATE_ERROR_LRC_ERROR);
                }else{
                    throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
                }
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from the write or the read is rethrown as an SDK I/O error.
            throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
        }
    }

    /**
     * 此函数主要是用于发送和读取透穿数据。
     */
    public synchronized byte[] writeAndRead(byte[] cmd, int timeoutInSeconds) throws SDKException{
        try {
            SerialPortManager.this.write(cmd);
            // The reply buffer has the request's length and is returned whole.
            byte[] rspCmd = new byte[cmd.length] ;
            // Waits two seconds past the caller's timeout (5 s becomes 7000 ms); status 2 maps to
            // timeout, 4 to I/O, 3 to stop, and any other non-zero code to a generic error.
            int ret = SerialPortManager.this.read(rspCmd, (timeoutInSeconds + 2) * 1000);
            if(ret != 0){
                if(ret == 2){
                    throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
                }else if(ret == 4){
                    throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
                }else if(ret == 3){
                    throw new SDKException(SDKException.COMMUNICATE_ERROR_STOP);
                }else{
                    throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
                }
            }
            return rspCmd;
        } catch (IOException e) {
            e.printStackTrace();
            throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
        }
    }

    public synchronized boolean sendFrame(byte[] cmdTypeArr, byte[] data) throws SDKException {
        // Uses the codec's buildRequest instead of buildFrame and reads nothing; readResponse
        // collects the reply afterwards.
        byte[] finalData = codec.buildRequest(cmdTypeArr, data);
        try {
            SerialPortManager.this.write(finalData);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
        }
        // Always true; failures appear only as an SDKException.
        return true;
    }



    public synchronized RespResult readResponse(int timeoutInSeconds) throws SDKException {
        try {
            // No request is passed, so the reply is parsed without matching a command type.
            RespResult result = readMainModeResponse( null, timeoutInSeconds);
            int executeId =result.getExecuteId();
            // Uses the same executeId-to-exception mapping as transceive.
            if(executeId != 0){
                if(executeId == -1){
                    throw new SDKException(SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
                }else if(executeId == -2){
                    throw new SDKException(SDKException.COMMUNICATE_ERROR_LRC_ERROR);
                }else{
                    throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
                }
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
        }

    }

    /**
     * Type(1byte) + Length(2byte) + Data(nbyte) + ETX(1byte)
     *
     * @param timeoutInSeconds 超时时间(秒)
     */
    private RespResult readMainModeResponse(byte[] requestCommand,int timeoutInSeconds)
            throws SDKException, IOException {
        // 预置为非STX值，未读到数据时按STX错误处理
        byte[] stx = new byte[]{0x33};
        // The first byte gets the caller's timeout plus two seconds; a non-zero code other than 2,
        // 4 or 3 does not throw here and falls through to the byte check below.
        int ret = read(stx, 1, (timeoutInSeconds + 2) * 1000);
        Log.i("SerialPort", "readDataK21MainMode stxRet:" + ret);
        if(ret != 0){
            if(ret == 2){
                throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
            }else if(ret == 4){
                throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
            }else if(ret == 3){
                throw new SDKException(SDKException.COMMUNICATE_ERROR_STOP);
            }
        }

        // Only 0x02 starts a frame; a zero byte is reported as an I/O error, and any other value,
        // including the untouched 0x33 preset, as an STX error.
        if(stx[0] == 0x02){
            byte[] length = new byte[2];
            if(0 != read(length, 2, 2 * 1000)){
                throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
            }
            // The body length is the two-byte field value plus two. For example, a field value of
            // 5 reads 7 more bytes, and the last of them must be 0x03. The length read and the
            // body read each get a fixed 2000 ms.
            int byteLength = ByteUtil.bytesToIntWhereByteLengthEquals2(length)+2;
            byte[] result = new byte[byteLength];
            if(0 != read(result, byteLength, 2 * 1000)){
                throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);

            }

            if(result[byteLength - 1] !=  0x03 ){
                throw new SDKException(SDKException.COMMUNICATE_ERROR_ETX_ERROR);
            }

            // parseFrame receives only the body, without the leading byte or the length bytes.
            RespResult respResult = codec.parseFrame( result);
            if(respResult.getExecuteId() == 0){
                // On success the stored payload is the whole frame rebuilt as leading byte, both
                // length bytes, then the body: 1 + 2 + 7 = 10 bytes in the example above.
                byte[] payload = new byte[1+2+byteLength];
                payload[0] = stx[0];
                payload[1] = length[0];
                payload[2] = length[1];
                System.arraycopy(result, 0, payload, 3, byteLength);
                respResult.setPayload(payload);
                Log.d("SerialPort","原始接收数据:"+ StringUtil.byte2HexStr(respResult.getPayload()));
            }
            return respResult;
        }else if(stx[0] == 0){
            throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
        }else{
            throw new SDKException(SDKException.COMMUNICATE_ERROR_STX_ERROR);
        }
    }


    /**
     * STX(1byte) + Length(2byte) + Data(nbyte) + ETX(1byte)
     *
     * @param timeoutInSeconds 超时时间(秒)
     */
    private RespResult readFrame(byte[] cmdTypeArr,int timeoutInSeconds)
            throws SDKException, IOException {
        // 预置为非STX值，未读到数据时按STX错误处理
        byte[] stx = new byte[]{0x33};
        // Uses the same first-byte timeout and the same fall-through on unlisted codes as
        // readMainModeResponse.
        int ret = read(stx, 1, (timeoutInSeconds + 2) * 1000);
        if(ret != 0){
            if(ret == 2){
                throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
            }else if(ret == 4){
                throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
            }else if(ret == 3){
                throw new SDKException(SDKException.COMMUNICATE_ERROR_STOP);
            }
        }

        if(stx[0] == 0x02){
            byte[] length = new byte[2];
            if(0 != read(length, 2, 2 * 1000)){
                throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
            }
            int byteLength = ByteUtil.bytesToIntWhereByteLengthEquals2(length)+2;
            byte[] result = new byte[byteLength];
            if(0 != read(result, byteLength, 2 * 1000)){
                throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
            }

            // The full frame is assembled before the ETX check but is attached to the result only
            // when parsing succeeds.
            byte[] payload = new byte[1+2+byteLength];
            payload[0] = stx[0];
            payload[1] = length[0];
            payload[2] = length[1];
            System.arraycopy(result, 0, payload, 3, byteLength);

            if(result[byteLength - 1] !=  0x03 ){
                throw new SDKException(SDKException.COMMUNICATE_ERROR_ETX_ERROR);
            }

            // Unlike readMainModeResponse, this checks the body against the request's command type
            // through parseResponse.
            RespResult respResult = codec.parseResponse(result, cmdTypeArr);
            if(0 == respResult.getExecuteId()){
                respResult.setPayload(payload);
            }
            return respResult;
        }else if(stx[0] == 0){
            throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
        }else{
            throw new SDKException(SDKException.COMMUNICATE_ERROR_STX_ERROR);
        }
    }

    @Override
    public void write(byte[] data) throws IOException{
        // Plain delegation to the inherited write, used by every framed and raw send above.
        super.write(data);
    }

    public void flushOutput() throws IOException{
        // Flushes through the inherited flushOut.
        flushOut();
    }

    @Override
    public int read(byte[] payload, int length, long timeoutInMillis) throws IOException{
        // Returns the inherited status code, which the callers above read as 0 success, 2 timeout,
        // 3 stop and 4 I/O.
        return super.read(payload, length, timeoutInMillis);
    }

    @Override
    public int read(byte[] payload, long timeoutInMillis) throws IOException{
        return super.read(payload, timeoutInMillis);
    }
}
