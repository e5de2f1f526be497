package com.evretec.command;

import com.evretec.exception.SDKException;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.LrcUtil;
import com.evretec.utils.StringUtil;

/**
 * Frame codec of OldCommandTransfer's serial line to the K21:
 * STX(02) + LEN(2 bytes BCD, length of BODY) + BODY + ETX(03) + LRC (XOR of the BODY bytes).
 * Request BODY: TYPE + SEQ + CMD + DATA, TYPE 00 asking for an answer and 01 asking for none.
 * Answer BODY (also of the frames the K21 sends on its own): CMD(2) + RC(1) + DATA.
 */
class ProtocolCodec {

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    /** Frame type: the K21 answers the command. */
    private static final byte TYPE_REQUEST = 0x00;
    /** Frame type: the K21 takes the command (or acknowledgement) and sends no answer. */
    private static final byte TYPE_SEND_ONLY = 0x01;
    /** Largest BODY the two BCD length bytes can count. */
    private static final int MAX_BODY = 9999;

    /**
     * Frame of a command the K21 answers.
     *
     * @param sequence frame number, 1..255
     * @param cmd      command code, normally 2 bytes (group, code)
     * @param data     command data, may be null
     */
    byte[] buildFrame(byte sequence, byte[] cmd, byte[] data) throws SDKException {
        return build(TYPE_REQUEST, sequence, cmd, data);
    }

    /**
     * Frame of a command (or, with an empty cmd, an acknowledgement) the K21 does not answer.
     */
    byte[] buildSendOnlyFrame(byte sequence, byte[] cmd, byte[] data) throws SDKException {
        return build(TYPE_SEND_ONLY, sequence, cmd, data);
    }

    private byte[] build(byte type, byte sequence, byte[] cmd, byte[] data) throws SDKException {
        int cmdLen = cmd == null ? 0 : cmd.length;
        int dataLen = data == null ? 0 : data.length;
        // The 2 counts TYPE and SEQ. For example, a 2-byte cmd with 3 bytes of data gives a BODY
        // of 7.
        int bodyLen = 2 + cmdLen + dataLen;
        // MAX_BODY is 9999 because the two LEN bytes hold four BCD digits.
        if (bodyLen > MAX_BODY) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        byte[] body = new byte[bodyLen];
        body[0] = type;
        body[1] = sequence;
        if (cmdLen > 0) {
            System.arraycopy(cmd, 0, body, 2, cmdLen);
        }
        if (dataLen > 0) {
            System.arraycopy(data, 0, body, 2 + cmdLen, dataLen);
        }

        // The frame is STX, two LEN bytes, BODY, ETX and LRC, so a 7-byte BODY makes a 12-byte
        // frame.
        byte[] frame = new byte[1 + 2 + bodyLen + 2];
        byte[] len = LengthUtil.len2LLVAR(bodyLen);
        frame[0] = STX;
        frame[1] = len[0];
        frame[2] = len[1];
        System.arraycopy(body, 0, frame, 3, bodyLen);
        frame[3 + bodyLen] = ETX;
        // The LRC covers only BODY, not STX, LEN or ETX.
        frame[4 + bodyLen] = LrcUtil.lrc_check(body);
        return frame;
    }

    /**
     * Parses the answer to cmd.
     *
     * @param frame the bytes after STX and LEN: BODY + ETX + LRC
     * @param cmd   the command sent; the answer must carry the same command code
     */
    TransferResponse parseResponse(byte[] frame, byte[] cmd) throws SDKException {
        byte[] body = checkedBody(frame);
        // Both command bytes of the answer must equal the request's. A cmd that is null or shorter
        // than 2 counts as a mismatch.
        if (cmd == null || cmd.length < 2 || body[0] != cmd[0] || body[1] != cmd[1]) {
            throw new SDKException(SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
        }
        return toResponse(body);
    }

    /**
     * Parses a frame the K21 sent without being asked (an event); its command byte names the
     * event.
     *
     * @param frame the bytes after STX and LEN: BODY + ETX + LRC
     */
    TransferResponse parseReceivedFrame(byte[] frame) throws SDKException {
        return toResponse(checkedBody(frame));
    }

    /**
     * BODY of an answer frame whose LRC matches; it must hold at least CMD and RC.
     */
    private byte[] checkedBody(byte[] frame) throws SDKException {
        // At least 5 bytes are needed: CMD (2), RC (1), ETX and LRC.
        if (frame == null || frame.length < 2 + 3) {
            throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
        }
        // BODY is everything before ETX and LRC.
        byte[] body = new byte[frame.length - 2];
        System.arraycopy(frame, 0, body, 0, body.length);
        if (LrcUtil.lrc_check(body) != frame[frame.length - 1]) {
            throw new SDKException(SDKException.COMMUNICATE_ERROR_LRC_ERROR);
        }
        return body;
    }

    private TransferResponse toResponse(byte[] body) {
        // DATA follows CMD (2) and RC (1), so it is empty when BODY is exactly 3 bytes.
        byte[] data = new byte[body.length - 3];
        System.arraycopy(body, 3, data, 0, data.length);

        TransferResponse response = new TransferResponse();
        // 0 marks a completed exchange, unlike the -1 of a response never filled.
        response.setExecuteId(0);
        // Only the second command byte is kept. The group byte is dropped.
        response.setRespCmd(body[1]);
        response.setRespCode(StringUtil.byte2HexStr(body[2]));
        response.setParams(data);
        return response;
    }
}
