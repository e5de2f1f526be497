/*
 * Exposes numbered terminal commands, all in command class 0x0E, as one-call methods. Each method
 * sends its command through the shared OldCommandTransfer and turns a failed reply into an
 * SDKException that carries the reply's response code. The runSubcommand methods send a bare
 * two-byte command type with no data, pass 6 as the last argument and treat any non-zero status as
 * failure. The parameter and data methods pass 3 and count a reply as successful only when its
 * response code equals TERMINAL_CMD_RSP_CODE_OK[0]. Every call passes 5000 as the third argument,
 * and each Repeat variant sends exactly the same bytes as its base step.
 */
package com.evretec.command.terminal;

import com.evretec.command.BaseCommand;
import com.evretec.command.OldCommandTransfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.SDKException;

public class TerminalCommand extends BaseCommand {
    /**
     * Holds no per-command state; every method builds its own request.
     */
    private static TerminalCommand instance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static TerminalCommand getInstance() {
        if (instance == null) {
            instance = new TerminalCommand();
        }
        return instance;
    }

    /**
     * 终端和PC插座协议模块接口
     *
     */

    /**
     * step1
     *
     * @throws SDKException
     */
    public boolean runSubcommand1() throws SDKException{
        // Command 0x0E 0x01 with no data; a non-zero status throws with the reply's response code,
        // so the method returns true only on success.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x01};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step2
     *
     * @throws SDKException
     */
    public boolean runSubcommand2()  throws SDKException {
        // The second byte 0x02 matches the step number; the call has the same form as step 1.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x02};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step3
     *
     * @throws SDKException
     */
    public boolean runSubcommand3()  throws SDKException {
        // The second byte 0x03 is step 3; the failure rule is the same as step 1.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x03};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step4
     *
     * @throws SDKException
     */
    public boolean runSubcommand4()  throws SDKException {
        // The second byte 0x04 is step 4; the method returns true or throws, never false.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x04};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step2 重发指令
     *
     * @throws SDKException
     */
    public boolean runSubcommand2Repeat()  throws SDKException {
        // Nothing in this request differs from runSubcommand2, so the device receives an identical
        // frame.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x02};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step3 重请求指令
     *
     * @throws SDKException
     */
    public boolean runSubcommand3Repeat()  throws SDKException {
        // Byte for byte the same request as runSubcommand3.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x03};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step4 重请求指令
     *
     * @throws SDKException
     */
    public boolean runSubcommand4Repeat()  throws SDKException {
        // Byte for byte the same request as runSubcommand4.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x04};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step17
     *
     * @throws SDKException
     */
    public boolean runSubcommand17()  throws SDKException {
        // From here on, the second byte is the step number in hex: 17 becomes 0x11.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x11};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step18
     *
     * @throws SDKException
     */
    public boolean runSubcommand18()  throws SDKException {
        // 18 becomes 0x12; same arguments and failure rule as the earlier steps.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x12};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step19
     *
     * @throws SDKException
     */
    public boolean runSubcommand19()  throws SDKException {
        // 19 becomes 0x13.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x13};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step20
     *
     * @throws SDKException
     */
    public boolean runSubcommand20()  throws SDKException {
        // 20 becomes 0x14.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x14};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step21
     *
     * @throws SDKException
     */
    public boolean runSubcommand21()  throws SDKException {
        // 21 becomes 0x15.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x15};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step22
     *
     * @throws SDKException
     */
    public boolean runSubcommand22()  throws SDKException {
        // 22 becomes 0x16.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x16};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step23
     *
     * @throws SDKException
     */
    public boolean runSubcommand23()  throws SDKException {
        // 23 becomes 0x17.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x17};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step24
     *
     * @throws SDKException
     */
    public boolean runSubcommand24()  throws SDKException {
        // 24 becomes 0x18.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x18};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step25
     *
     * @throws SDKException
     */
    public boolean runSubcommand25()  throws SDKException {
        // 25 becomes 0x19.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x19};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * step26
     *
     * @throws SDKException
     */
    public boolean runSubcommand26()  throws SDKException {
        // 26 becomes 0x1A, the last in this run of step commands.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x1A};
        TransferResponse transferResponse = OldCommandTransfer.getInstance()
                .translate(cmdTypeArr, null, 5000, 6);
        if(transferResponse.getStatus() != 0){
            throw new SDKException(transferResponse.getResponseCode());
        }
        return true;
    }

    /**
     * 读取，设置参数&数据接口
     *
     * **/

    /**
     * 读取参数
     *
     * @param code 下传的命令码
     * @param value data
     * @throws SDKException
     */
    public byte[] queryParameter(byte code, byte value) throws SDKException{
        // Parameter read under 0x0E 0x21; the body is the two bytes code then value, and the last
        // translate argument is 3 instead of the 6 used by the step commands.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x21};
        byte[] dataBuffer = new byte[]{code, value};
        TransferResponse transferResponse = OldCommandTransfer.getInstance().
                translate(cmdTypeArr, dataBuffer, 5000, 3);
        byte[] result;
        // Success is judged by the response code, not by the status checked in the step commands;
        // on success the reply data is returned as it is.
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getResponseCode())){
            result = transferResponse.getResponseData();
        }else{
            throw new SDKException(transferResponse.getResponseCode());
        }
        return result;
    }

    /**
     * 设置参数
     *
     * @param value data
     * @throws SDKException
     */
    public void setParameter(byte code, byte data_Len, byte value) throws SDKException{
        // Parameter write under 0x0E 0x22; nothing is returned, so success shows only as the
        // absence of an exception.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x22};
        // The body is always three bytes: code, data_Len, then the single value byte, for example
        // code, 1, value.
        byte[] dataBuffer = new byte[]{code, data_Len, value};
        TransferResponse transferResponse = OldCommandTransfer.getInstance().
                translate(cmdTypeArr, dataBuffer, 5000, 3);
        // Returns normally only when the response code equals TERMINAL_CMD_RSP_CODE_OK[0]; any
        // other code is thrown as it is.
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getResponseCode())){
            throw new SDKException(transferResponse.getResponseCode());
        }
    }

    /**
     * 读取数据
     *
     * @return data
     * @throws SDKException
     */
    public byte[] queryData() throws SDKException{
        // Data read under 0x0E 0x23, sent with no request body.
        byte[] cmdTypeArr = new byte[]{0x0E, 0x23};
        TransferResponse transferResponse = OldCommandTransfer.getInstance().
                translate(cmdTypeArr, null, 5000, 3);
        byte[] result;
        // Uses the same OK-code test as queryParameter; the reply data is handed back unchanged.
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getResponseCode())){
            result = transferResponse.getResponseData();
        }else{
            throw new SDKException(transferResponse.getResponseCode());
        }
        return result;
    }
}
