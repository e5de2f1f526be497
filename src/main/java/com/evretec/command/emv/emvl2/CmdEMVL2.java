/*
 * Drives an EMV level-2 card transaction on an attached terminal by sending two-byte commands
 * through the shared Transfer channel and turning the replies into return values or callback
 * events. Simple methods send one command, throw SDKException unless the return code matches the
 * OK code, and strip a length prefix from the reply. beginExecuteProcess and getTranLog start an
 * asynchronous flow: a background thread waits for one terminal event, records which step is
 * pending and reports it through the static EMVL2Callback. The app then answers with the matching
 * reply method, which sends the choice and starts listening again; the cycle ends at a result, log
 * or error event. The step flags, the static inEmvl2 flag and the static callback are shared
 * between the listener thread and the caller.
 */
package com.evretec.command.emv.emvl2;

import android.os.Bundle;

import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.emvold.emvl2.EMVL2Callback;
import com.evretec.smartposapi.emvold.emvl2.ICCardLog;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.CommonUtil;
import com.evretec.utils.HexUtil;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmdEMVL2 extends BaseCommand {
    /**
     * Each step flag is set by the listener when its event arrives and cleared by the matching
     * reply method, so a reply is only sent while that step is pending.
     */
    private boolean aidSelectStep = false;
    private boolean panConfirmStep = false;
    private boolean getPinStep = false;
    private boolean risk_manageStep = false;
    private boolean id_checkStep = false;
    private static final String TAG = "";
    /**
     * Static and shared by every instance: set to true while the terminal is expected to be
     * working on a flow step, and set back to false once an event or error is handled.
     */
    public static boolean inEmvl2 = false;
    /**
     * Keys are two-digit hex codes held as strings, filled once by the instance initializer.
     */
    private Map<String, String> typeMap = new HashMap<String, String>() {
        {
            put("31", "");
            put("00", "");
            put("03", "");
            put("60", "");
            put("62", "");
            put("63", "");
            put("17", "");
            put("28", "");
        }
    };
    private static CmdEMVL2 self;
    /**
     * Static, so the callback is shared across all instances; beginExecuteProcess, getTranLog and
     * setCallback each replace it.
     */
    private static EMVL2Callback callback;

    /**
     * Lazily creates the single instance on first call and returns the same object afterwards.
     */
    public static CmdEMVL2 getInstance() {
        if (self == null) {
            self = new CmdEMVL2();
        }
        return self;
    }

    public boolean setParam(byte[] param) throws SDKException {
        byte[] cmd;
        byte[] data;
        cmd = new byte[]{0x1C, 0x11};
        data = null;
        if (param != null) {
            // The buffer is two bytes longer than the payload to leave room for the length prefix
            // that appendLLVARBuffer places at offset 0; a null param sends the command with no
            // data.
            data = new byte[2 + param.length];
            appendLLVARBuffer(data, 0, param);
        }
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, data, 3000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            return true;
        }
    }

    public boolean operateAID(byte operCode, byte[] param) throws SDKException {
        byte[] cmd;
        byte[] data;
        cmd = new byte[]{0x1C, 0x12};
        data = null;
        // With no param the buffer is still three bytes, so the operation code is followed by two
        // zero bytes, which stand for an empty field.
        if (param == null) {
            data = new byte[3];
            data[0] = operCode;
        } else {
            data = new byte[3 + param.length];
            data[0] = operCode;
            // Payload goes after the one-byte operation code at offset 1, which is why the buffer
            // is sized 3 plus the payload length.
            appendLLVARBuffer(data, 1, param);
        }
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, data, 3000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            // The command can succeed at the transport level yet report failure in its first data
            // byte; a first byte of FF maps to false, anything else to true.
            if ("FF".equals(StringUtil.byte2HexStr(transferResponse.getData()).substring(0, 2))) {
                return false;
            } else {
                return true;
            }
        }
    }

    public boolean operateRID(byte operCode, byte[] param) throws SDKException {
        byte[] cmd;
        byte[] data;
        cmd = new byte[]{0x1C, 0x13};
        data = null;
        if (param == null) {
            data = new byte[3];
            data[0] = operCode;
        } else {
            data = new byte[3 + param.length];
            data[0] = operCode;
            appendLLVARBuffer(data, 1, param);
        }
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, data, 3000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            // Same outcome rule as operateAID: a first response byte of FF means the terminal
            // rejected the operation.
            if ("FF".equals(StringUtil.byte2HexStr(transferResponse.getData()).substring(0, 2))) {
                return false;
            } else {
                return true;
            }
        }
    }

    public String getAID() throws SDKException {
        byte[] cmd;
        byte[] data;
        cmd = new byte[]{0x04};
        data = new byte[]{};
        // Fetches the whole record list in one call; the records come back as hex strings joined
        // by "|".
        return getRecursionData(data, cmd, 3);
    }

    public String getRID() throws SDKException {
        byte[] cmd;
        byte[] data;
        cmd = new byte[]{0x04};
        data = new byte[]{};
        return getRecursionData(data, cmd, 3);
    }

    /**
     * Keeps requesting records while the terminal reports more (state 0),
     * joining them with "|" until the last one (state 1).
     */
    private String getRecursionData(byte[] data, byte[] cmd_tmp, int timeout) throws SDKException {
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd_tmp, data,
                3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            // The first byte is the continuation state and the next two bytes are skipped, so a
            // reply of 1 + 2 + n bytes yields n payload bytes; for a 10-byte reply, 7 bytes are
            // copied starting at index 3.
            byte state = transferResponse.getData()[0];
            byte[] tmp = new byte[transferResponse.getData().length - 1 - 2];
            System.arraycopy(transferResponse.getData(), 3, tmp, 0,
                    transferResponse.getData().length - 1 - 2);
            if (1 == state) {
                return StringUtil.byte2HexStr(tmp);
            }
            if (0 == state) {
                // State 0 means more records follow, so the same request is sent again and its
                // result is appended after a "|"; with three records the states 0, 0, 1 give
                // "A|B|C".
                return StringUtil.byte2HexStr(tmp) + "|" + getRecursionData(data, cmd_tmp, timeout);
            }
            // Any state other than 0 or 1 ends the chain with null, and a null inside a chain
            // shows up as the text "null" after the last "|".
            return null;
        }
    }

    public byte[] getTLVData(byte[] tags) throws SDKException {
        byte[] cmd;
        byte[] data;
        cmd = new byte[]{0x1C, 0x21};
        data = null;
        if (tags != null) {
            data = new byte[2 + tags.length];
            appendLLVARBuffer(data, 0, tags);
        }
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, data, 3000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            // The reply carries a length prefix; cutOffLLVARLength returns the tag data without
            // it.
            return cutOffLLVARLength(transferResponse.getData());
        }
    }

    /**
     * Sends the end command with no data; only the return code is checked and nothing is returned.
     */
    public void endStandardProcess() throws SDKException {
        byte[] cmd;
        cmd = new byte[]{0x1C, 0x28};
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, null, 3000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        }
    }

    /**
     * Sends the authorization data from the issuer back to the terminal, using the same LLVAR
     * framing as getTLVData, and returns the unprefixed reply.
     */
    public byte[] twiceAuthorization(byte[] authData) throws SDKException {
        byte[] cmd;
        byte[] data;
        cmd = new byte[]{0x1C, 0x22};
        data = null;
        if (authData != null) {
            data = new byte[2 + authData.length];
            appendLLVARBuffer(data, 0, authData);
        }
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, data, 3000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            return cutOffLLVARLength(transferResponse.getData());
        }
    }

    public byte[] executeQPBOCStandardProcess(int timeout, byte[] data) throws SDKException {
        byte[] cmd;
        byte[] cmdData;
        cmd = new byte[]{0x1C, 0x08};
        cmdData = null;
        if (data != null) {
            cmdData = new byte[data.length + 2];
            appendLLVARBuffer(cmdData, 0, data);
        }
        // The timeout argument is in seconds and is scaled to milliseconds here; 30 becomes 30000.
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, cmdData, timeout * 1000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            return cutOffLLVARLength(transferResponse.getData());
        }
    }

    public byte[] executeStandardProcess(int timeout, byte[] data) throws SDKException {
        byte[] cmd;
        byte[] cmdData;
        cmd = new byte[]{0x1C, 0x05};
        cmdData = null;
        if (data != null) {
            cmdData = new byte[data.length + 2];
            appendLLVARBuffer(cmdData, 0, data);
        }
        // Synchronous counterpart to beginExecuteProcess: the whole process runs under one command
        // and its result comes back directly instead of through the callback.
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, cmdData,
                timeout * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            return cutOffLLVARLength(transferResponse.getData());
        }
    }

    public boolean beginExecuteProcess(int timeout, byte[] data, EMVL2Callback callback) throws SDKException {
        // All step flags are cleared before a new flow so an answer left from an earlier
        // transaction cannot be sent into this one.
        aidSelectStep = false;
        panConfirmStep = false;
        getPinStep = false;
        risk_manageStep = false;
        id_checkStep = false;
        inEmvl2 = true;
        // The terminal is reset before data is checked, so a null data argument still resets the
        // terminal before the exception is thrown.
        TerminalManager.getInstance().reset();
        byte[] cmd;
        byte[] cmdData;
        cmd = new byte[]{0x1C, 0x14};
        if (data == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        cmdData = new byte[2 + data.length];
        appendLLVARBuffer(cmdData, 0, data);
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, cmdData,
                timeout * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            // The callback is stored and the listener is started only after the terminal accepts
            // the start command; on failure the exception leaves the previous callback in place.
            this.callback = callback;
            startListenIn();
        }
        return true;
    }

    public byte[] getECBalance(byte currency) throws SDKException {
        byte[] cmd;
        byte[] data;
        cmd = new byte[]{0x1C, 0x23};
        // The request body is the single currency byte, sent as is without a length prefix.
        data = new byte[]{currency};
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, data, 3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            return cutOffLLVARLength(transferResponse.getData());
        }
    }

    public boolean getTranLog(byte trLogType, byte trLogFormat, byte trLogNum, EMVL2Callback callback) throws SDKException {
        byte[] cmd;
        byte[] data;
        cmd = new byte[]{0x1C, 0x24};
        // Type, format and count are sent as three raw bytes; the log itself arrives later as
        // event 38 on the listener thread.
        data = new byte[]{trLogType, trLogFormat, trLogNum};
        inEmvl2 = true;
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, data, 3000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            this.callback = callback;
            startListenIn();
        }
        return true;
    }

    private void startListenIn() throws SDKException {
        new Thread() {
            @Override
            public void run() {
                try {
                    // A null command makes this call wait up to 8000 ms for a terminal event
                    // instead of sending anything; the event code chooses the branch below.
                    TransferResponse transerResponse = Transfer.getInstance().translate(null, null, 8000, 2);
                    Bundle bundle = new Bundle();
                    switch (transerResponse.getEventCode()) {
                        // AID selection event: the step flag is set before the callback, so the
                        // app can call chooseAid from inside the callback.
                        case 21:
                            inEmvl2 = false;
                            aidSelectStep = true;
                            String str_dataS = StringUtil.bytesToHexString(cutOffLLVARLength(transerResponse.getData()));
                            String aidList = "";
                            if (!StringUtil.isEmpty(str_dataS) && str_dataS.length() > 2) {
                                // The hex string drops its first byte, is split on the text "84",
                                // and each piece drops its own first byte before its hex digits
                                // are turned back into bytes and read as text; names are joined
                                // with "|" and the trailing "|" is trimmed.
                                String save_data[] = str_dataS.substring(2).split("84");
                                for (int i = 0; i < save_data.length; i++) {
                                    aidList += new String(HexUtil.toBCD(save_data[i].substring(2).toString())) + "|";
                                }
                            }
                            bundle.putString("key_choose_app", aidList.substring(0, aidList.length() - 1));
                            // key_is_first is always true on this path.
                            bundle.putBoolean("key_is_first", true);
                            callback.callback(1, bundle);
                            break;
                        case 22:
                            inEmvl2 = false;
                            panConfirmStep = true;
                            String str_dataC = StringUtil.bytesToHexString(cutOffLLVARLength(transerResponse.getData()));
                            // The card number is read from the TLV map built from the reply and
                            // placed in the bundle for the app to confirm with cardNoCheck.
                            Map<String, String> map = TlvUtil.tlvToMap(str_dataC);
                            String pan = map == null ? null : map.get("").replace("", "");
                            bundle.putString("key_cardno_check", pan);
                            callback.callback(2, bundle);
                            break;
                        case 23: {
                            getPinStep = true;
                            // Unlike the other events, the PIN request data is read without
                            // removing a length prefix: hex digits 0-1 are the PIN type, 2-3 the
                            // tries left and 4-5 the timeout, so "010305" gives type "01", 3 tries
                            // and 5.
                            String str_dataPin = StringUtil.bytesToHexString(transerResponse.getData());
                            bundle.putString("key_pin_type", str_dataPin.substring(0, 2));
                            bundle.putInt("key_left_times", Integer.parseInt(str_dataPin.substring(2, 4), 16));
                            bundle.putInt("key_pin_timeout", Integer.parseInt(str_dataPin.substring(4, 6), 16));
                        }
                        // For events 23 and 24, inEmvl2 is cleared only after the callback
                        // returns, so it stays true while the app handles the request inside the
                        // callback.
                        callback.callback(3, bundle);
                        inEmvl2 = false;
                        break;
                        case 24:
                            id_checkStep = true;
                            String idCheckStr = StringUtil.bytesToHexString(cutOffLLVARLength(transerResponse.getData()));
                            bundle.putString("key_id_check", idCheckStr);
                            callback.callback(4, bundle);
                            inEmvl2 = false;
                            break;
                        case 25:
                            inEmvl2 = false;
                            risk_manageStep = true;
                            String risk_manageStr = StringUtil.bytesToHexString(cutOffLLVARLength(transerResponse.getData()));
                            bundle.putString("key_risk_manage", risk_manageStr);
                            callback.callback(5, bundle);
                            break;
                        case 32:
                            inEmvl2 = false;
                            // Event 32 carries the result of the first stage of the flow and, like
                            // the other events, is reported once per listener thread.
                            String resultStr = StringUtil.bytesToHexString(cutOffLLVARLength(transerResponse.getData()));
                            bundle.putString("key_first_result", resultStr);
                            callback.callback(0, bundle);
                            break;
                        case 38:
                            inEmvl2 = false;
                            Map<String, String> map_updatelog = TlvUtil.tlvToMap(StringUtil.bytesToHexString(cutOffLLVARLength(transerResponse.getData())));
                            String respType = map_updatelog.get("");
                            // Only response type 09 carries log records; any other type is still
                            // reported with its type and no log list.
                            if ("09".equals(respType)) {
                                List<ICCardLog> list_log = new ArrayList<ICCardLog>();
                                list_log = parseLog(map_updatelog.get(""));
                                bundle.putSerializable("key_get_cardlog", (Serializable) list_log);
                            }
                            bundle.putString("key_resp_type", respType);
                            callback.callback(6, bundle);
                            break;
                        default:
                            // An unknown event code aborts the flow: the terminal is reset and the
                            // callback gets -1 with a null bundle.
                            inEmvl2 = false;
                            TerminalManager.getInstance().reset();
                            callback.callback(-1, null);
                            break;
                    }
                } catch (SDKException e) {
                    // A transfer error is handled like an unknown event, resetting the terminal
                    // and reporting -1; a failing reset is only printed so the callback is still
                    // made.
                    Log.e(TAG, "emv error:" + e.toString());
                    e.printStackTrace();
                    try {
                        TerminalManager.getInstance().reset();
                    } catch (SDKException e1) {
                        e1.printStackTrace();
                    }
                    inEmvl2 = false;
                    callback.callback(-1, null);
                }
                super.run();
            }
        }.start();
    }

    /**
     * Each reply method returns true without sending anything when its step is not pending; when
     * it is, the flag is cleared first, so a second call for the same event is ignored.
     */
    public boolean chooseAid(byte aid_index, int result) throws SDKException {
        if (aidSelectStep) {
            aidSelectStep = false;
            inEmvl2 = true;
            byte[] cmd = new byte[]{0x1C, 0x15};
            // Sends the chosen index and the result code as two raw bytes.
            byte[] data = new byte[]{aid_index, (byte) result};
            TransferResponse sdk_response = Transfer.getInstance().translate(cmd, data,
                    3, 1);
            // The listener restarts only when the terminal accepts the reply; on a nonzero result
            // false is returned and no further events are awaited.
            if (sdk_response.getResult() == 0) {
                startListenIn();
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public boolean cardNoCheck(byte result) throws SDKException {
        if (panConfirmStep) {
            inEmvl2 = true;
            panConfirmStep = false;
            byte[] cmd = new byte[]{0x1C, 0x16};
            // The confirmation result goes as one byte; on success the listener waits for the next
            // step of the flow.
            byte[] data = new byte[]{result};
            TransferResponse sdk_response = Transfer.getInstance().translate(cmd, data, 5, 1);
            if (sdk_response.getResult() == 0) {
                startListenIn();
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public boolean inputPin(byte pinCapa, byte pinInputTime, byte maxPinLen, String pinLen, String panStr, byte validStatus, byte[] validInfo) throws SDKException {
        if (getPinStep) {
            inEmvl2 = true;
            getPinStep = false;
            byte[] cmd = new byte[]{0x1C, 0x17};
            // The card number is sent only when pinLen is non-empty and panStr is non-null;
            // otherwise an empty hex string is converted and its length counts toward the buffer.
            byte[] cardNo = HexUtil.toByte(StringUtil.isEmpty(pinLen) || panStr == null ? "" : panStr);
            int cardNoLen = cardNo == null ? 0 : cardNo.length;
            int infoLen = validInfo == null ? 0 : validInfo.length;
            // The buffer is 3 header bytes + 20 bytes for the PIN length field + 1 status byte +
            // two 2-byte length prefixes = 28, plus the card number and extra info.
            byte[] data = new byte[28 + cardNoLen + infoLen];
            data[0] = pinCapa;
            data[1] = pinInputTime;
            data[2] = maxPinLen;
            int len = 20 - pinLen.length();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    pinLen += "";
                }
            }
            System.arraycopy(HexUtil.toByte(pinLen), 0, data, 3, pinLen.length());
            int index = 3 + pinLen.length();
            // A validStatus of 0 is sent as 1; any other value is sent unchanged.
            data[index++] = validStatus == 0 ? (byte) 1 : validStatus;
            // appendLLVARBuffer returns the next free offset, so the card number and the extra
            // info are written back to back, each with its own prefix.
            index = appendLLVARBuffer(data, index, cardNo);
            appendLLVARBuffer(data, index, validInfo);
            TransferResponse sdk_response = Transfer.getInstance().translate(cmd, data, 5, 1);
            if (sdk_response.getResult() == 0) {
                startListenIn();
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public boolean identityCheck(byte result) throws SDKException {
        if (id_checkStep) {
            inEmvl2 = true;
            id_checkStep = false;
            byte[] cmd = new byte[]{0x1C, 0x18};
            // Sends the identity check result as one byte and, on success, waits for the next
            // event.
            byte[] data = new byte[]{result};
            TransferResponse sdk_response = Transfer.getInstance().translate(cmd, data, 5, 1);
            if (sdk_response.getResult() == 0) {
                startListenIn();
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public boolean riskManage(byte manage_type, byte[] risk_manaege_data) throws SDKException {
        if (risk_manageStep) {
            inEmvl2 = true;
            risk_manageStep = false;
            byte[] cmd = new byte[]{0x1C, 0x19};
            // With null risk data the buffer stays three bytes holding only the type and two zero
            // bytes; otherwise the data goes with its prefix at offset 1.
            byte[] data = new byte[3 + (risk_manaege_data == null ? 0 : risk_manaege_data.length)];
            data[0] = manage_type;
            if (risk_manaege_data != null) {
                appendLLVARBuffer(data, 1, risk_manaege_data);
            }
            TransferResponse sdk_response = Transfer.getInstance().translate(cmd, data, 5, 1);
            if (sdk_response.getResult() == 0) {
                startListenIn();
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public byte[] getTag(byte[] tag, byte type) throws SDKException {
        byte[] cmd;
        byte[] data;
        cmd = new byte[]{0x1C, 0x25};
        data = null;
        if (tag != null) {
            data = new byte[4 + tag.length];
            // The first byte chooses the operation: 1 reads a tag here, while setTag sends 0 on
            // the same command.
            data[0] = 1;
            data[1] = type;
            appendLLVARBuffer(data, 2, tag);
        }
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, data, 5000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            // A first reply byte of 0 means the tag was found; that status byte is removed before
            // the length prefix is stripped, and any other status returns null.
            if (transferResponse.getData()[0] == 0) {
                byte[] data_tag = new byte[transferResponse.getData().length - 1];
                System.arraycopy(transferResponse.getData(), 1, data_tag, 0, transferResponse.getData().length - 1);
                return cutOffLLVARLength(data_tag);
            } else {
                return null;
            }
        }
    }

    public boolean setTag(byte[] tlv) throws SDKException {
        byte[] cmd;
        byte[] data;
        cmd = new byte[]{0x1C, 0x25};
        data = null;
        if (tlv != null) {
            data = new byte[4 + tlv.length];
            // Write request on the shared tag command: operation 0 with type 0xff, then the TLV
            // data with its prefix.
            data[0] = 0;
            data[1] = (byte) 0xff;
            appendLLVARBuffer(data, 2, tlv);
        }
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, data, 5000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            // True only when the terminal reports status 0 in the first data byte.
            return transferResponse.getData()[0] == 0;
        }
    }

    /**
     * Replaces the shared static callback; the next event delivered by the listener uses it.
     */
    public static void setCallback(EMVL2Callback cb) {
        callback = cb;
    }

    private List<ICCardLog> parseLog(String log_s) throws SDKException {
        if (!StringUtil.isEmpty(log_s)) {
            List<ICCardLog> list = new ArrayList<ICCardLog>();
            try {
                // Each split piece is read as one TLV record and filled into an ICCardLog.
                String[] save_data = log_s.split("");
                for (int i = 0; i < save_data.length; i++) {
                    ICCardLog log = new ICCardLog();
                    String str = save_data[i];
                    Map<String, String> map = new HashMap<String, String>();
                    map = TlvUtil.tlvToMap(str);
                    // Amounts are converted by CommonUtil.unformatAmount; the remaining fields are
                    // stored as the hex strings found in the map.
                    log.setTransAmount(CommonUtil.unformatAmount(map.get("")));
                    log.setOtherAmount(CommonUtil.unformatAmount(map.get("")));
                    log.setTransDate(map.get(""));
                    log.setTransTime(map.get(""));
                    log.setTermCountryCode(map.get(""));
                    log.setTransCurrencyCode(map.get(""));
                    log.setTransCount(map.get(""));
                    String trans_typeI = map.get("");
                    byte[] byte_trans_type = null;
                    if (trans_typeI != null) {
                        byte_trans_type = StringUtil.hexStr2Bytes(trans_typeI);
                    }
                    log.setTransTypeInt(byte_trans_type[0]);
                    // Zero bytes are removed from the hex merchant name before it is decoded; an
                    // empty name becomes an empty string.
                    String str_merName = map.get("").replace("00", "");
                    if (!StringUtil.isEmpty(str_merName)) {
                        String str_merNameString = new String(HexUtil.toBCD(str_merName), "");
                        log.setMerchantName(str_merNameString);
                    } else {
                        log.setMerchantName("");
                    }
                    list.add(log);
                }
            } catch (Exception e) {
                throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
            }
            return list;
        } else {
            // An empty or null log string gives an empty list rather than null.
            return new ArrayList<ICCardLog>();
        }

    }

    public boolean clearLog() throws SDKException {
        byte[] cmd;
        byte[] cmdData;
        cmd = new byte[]{0x1C, 0x27};
        // Sends two zero bytes as the request body.
        cmdData = new byte[2];
        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, cmdData, 3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            return true;
        }



    }


    public byte[] verifyOffLinePIN(byte iccardlog_format, byte[] pin, byte[] askrandom) throws SDKException {

        byte[] cmd = {(byte) 0x8F, 0x01};

        // The layout is the format byte, the PIN bytes, a two-byte length and the optional random
        // bytes; an 8-byte PIN with an 8-byte random needs 1 + 8 + 2 + 8 = 19 bytes, and pin must
        // not be null.
        int len = askrandom == null ? (pin.length + 1 + 2) : (pin.length + 1 + 2 + askrandom.length);
        byte[] data = new byte[len];

        data[0] = iccardlog_format;
        int lastIndex = 1;
        System.arraycopy(pin, 0, data, lastIndex, pin.length);
        lastIndex += pin.length;

        // The length field always takes two bytes and is written even with no random data, where
        // it encodes zero.
        byte[] pin_len_bytes = LengthUtil.len2LLVAR(askrandom == null ? 0 : askrandom.length);
        System.arraycopy(pin_len_bytes, 0, data, lastIndex, pin_len_bytes.length);
        lastIndex += pin_len_bytes.length;


        if (askrandom != null) {
            System.arraycopy(askrandom, 0, data, lastIndex, askrandom.length);
        }


        TransferResponse transferResponse = Transfer.getInstance().translate(cmd, data, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRetCode())) {
            throw new SDKException(transferResponse.getRetCode());
        } else {
            byte[] retBytes = transferResponse.getData();
            if (retBytes[0] != 0) {
                // A nonzero first reply byte is thrown with its decimal value as both code and
                // message.
                throw new SDKException(retBytes[0] + "", retBytes[0] + "");
            } else {
                // On success the two bytes after the status byte are returned, so the reply must
                // hold at least three bytes.
                byte[] returnData = new byte[2];
                System.arraycopy(retBytes, 1, returnData, 0, returnData.length);
                return returnData;
            }
        }
    }
}
