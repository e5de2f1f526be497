/*
 * Provides the shared plumbing for device commands: packing request fields into byte arrays or
 * streams, sending them through the Transfer singleton, and reading response fields back out.
 * Requests are built either as raw bytes or in LLVAR form, where a two-byte length comes before
 * the data. Each translate overload fills in defaults and ends in the four-argument form, which
 * turns a non-OK response code into an SDKException and wraps the parameters in a ResponseBuffer.
 * The fetch methods then read fields in order through that buffer's shared position cursor. So the
 * order of fetch calls must match the field order of the response.
 */
package com.evretec.command;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.systemupdate.util.BytesUtil;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.io.ByteArrayOutputStream;

/**
 * @desc 支付通信指令类的基类
 *
 */
public abstract class BaseCommand {
    /**
     * 模块tag
     */
    protected final String TAG = "Command";

    /**
     * Two-byte command codes that subclasses pass as sendCmd; the arrays are static and mutable,
     * so a write into one changes every later command that uses it.
     */
    protected static final byte[] CMD_SEARCH_CARD = {'.', 0x04};
    protected static final byte[] CMD_GET_RF_CARD_STATUS = {-47, 0x0A};      // D1 0A 获取非接触状态

    protected static final byte[] CMD_COMMUNICATE = {'.', 0x02};

    /**
     * 把数据原样复制到dataBuffer中，valueBuffer为null时不做处理
     *
     * @param dataBuffer 打包后的数据
     * @param buffPosition dataBuffer开始的位置
     * @param valueBuffer 打包的原始数据
     * @return 写入后的位置
     */
    protected int appandFIXEDBuffer(byte[] dataBuffer, int buffPosition, byte [] valueBuffer){
        // Lenient variant: a null value appends nothing and returns the position unchanged,
        // whereas appendFIXEDBuffer with the same arguments throws. The caller must size
        // dataBuffer, or arraycopy throws ArrayIndexOutOfBoundsException.
        if (valueBuffer == null) {
           return buffPosition;
        }

        System.arraycopy(valueBuffer, 0, dataBuffer, buffPosition, valueBuffer.length);

        return buffPosition + valueBuffer.length;

    }
    /**
     * 以LLVAR格式（两字节长度+数据）打包数据
     *
     * @param dataBuffer 打包后的数据
     * @param buffPosition dataBuffer开始的位置
     * @param valueBuffer 打包的原始数据
     * @return 写入后的位置
     */
    protected int appendLLVARBuffer(byte[] dataBuffer, int buffPosition, byte [] valueBuffer){

        if (valueBuffer != null) {
            // Only the first two bytes of the prefix are written, so dataBuffer needs room for
            // valueBuffer.length + 2 bytes from buffPosition.
            byte[] length = LengthUtil.len2LLVAR(valueBuffer.length);

            dataBuffer[buffPosition++] = length[0];
            dataBuffer[buffPosition++] = length[1];
            System.arraycopy(valueBuffer, 0, dataBuffer, buffPosition, valueBuffer.length);

            buffPosition += valueBuffer.length;
        } else {
            // A null value still writes a two-byte zero length, so later fields keep their offsets
            // and the position advances by exactly 2.
            dataBuffer[buffPosition++] = 0;
            dataBuffer[buffPosition++] = 0;
        }
        return buffPosition;
    }

    /**
     * 从LLVAR数组删掉长度信息
     */
    protected byte[] cutOffLLVARLength(byte[] fullData) {
        if (fullData != null) {
            // The length is decoded from bytes 0 and 1 and the data copied from index 2, so
            // fullData must hold at least 2 + that length bytes.
            int dataLength = LengthUtil.llvar2Len(fullData[0], fullData[1]);
            byte[] valueBuffer = new byte[dataLength];
            System.arraycopy(fullData, 2, valueBuffer, 0, dataLength);
            return valueBuffer;
        } else {
            return null;
        }
    }
    /**
     * 从指定位置读取一段LLVAR格式的数据
     *
     * @param data 解包的原始数据
     * @param startPos 开始的位置
     * @return 读取的数据及其后的位置
     */
    protected BufferSlice getLLVARBuffer(byte[] data, int startPos) {

        // No bounds checks: a header or length that runs past the end of data throws
        // ArrayIndexOutOfBoundsException.
        byte b1 = data[startPos++];
        byte b2 = data[startPos++];

        // The slice reports endIndex past the two length bytes and the data, so fields can be read
        // by chaining endIndex.
        int len = LengthUtil.llvar2Len(b1, b2);

        BufferSlice result = new BufferSlice();
        byte[] tmp = new byte[len];
        System.arraycopy(data, startPos, tmp, 0, len);

        // For example, startPos 4 with a decoded length of 3 copies indexes 6 to 8 and sets
        // endIndex to 9.
        result.endIndex = startPos + len;
        result.data = tmp;

        return result;
    }

    /**
     * 从指定位置读取固定长度的数据
     *
     * @param data 解包的原始数据
     * @param len 读取的长度
     * @param startPos 开始的位置
     * @return 读取的数据及其后的位置
     */
    protected BufferSlice getFIXBuffer(byte[] data, int len , int startPos) {


        // Same as getLLVARBuffer without a header: len 4 at startPos 10 copies indexes 10 to 13
        // and gives endIndex 14; len 0 gives an empty array and endIndex equal to startPos.
        BufferSlice result = new BufferSlice();
        byte[] tmp = new byte[len];
        System.arraycopy(data, startPos, tmp, 0, len);

        result.endIndex = startPos + len;
        result.data = tmp;

        return result;
    }


    /**
     * 如果收到的respCode不是00000000，则抛出一个对应错误的SDKException
     *
     * @param respCode
     * @throws SDKException
     */
    protected byte throwErrIfTLVRespCodeNotSuccess(String respCode) throws SDKException {
        // Calling equals on the literal means a null respCode also fails and throws; the exception
        // message is the code itself, and 0 is returned only on success.
        if (!"00000000".equals(respCode)) {
            Log.e("错误码：" + respCode);
            throw new SDKException(respCode);
        }
        return 0;
    }
    /**
     * 如果收到的respCode不是00，则抛出一个对应错误的SDKException
     *
     * @param response
     * @throws SDKException
     */
    protected byte throwErrIfRespCodeNotSuccess(ResponseBuffer response) throws SDKException {
        // Consumes one byte at the cursor, so call it while the position is on the code byte. If
        // the buffer is already exhausted, the empty default fails the comparison and an
        // SDKException with an empty code is thrown.
        String respCode = fetchAsHexStr(response, 1);
        if (!"00".equals(respCode)) {
            Log.e("错误码：" + respCode);
            throw new SDKException(respCode);
        }
        return 0;
    }

    /**
     * 执行数据交换
     * @param sendCmd
     * @return
     * @throws SDKException
     */
    protected ResponseBuffer translate(byte[] sendCmd) throws SDKException {
        // The overload chain fills in no data, then a 5000 ms timeout, then
        // Transfer.TRANS_TYPE_SEND_READ.
        return translate(sendCmd, null);
    }
    /**
     * 执行数据交换
     * @param sendCmd
     * @param sendData
     * @return
     * @throws SDKException
     */
    protected ResponseBuffer translate(byte[] sendCmd, byte[] sendData) throws SDKException {
        return translate(sendCmd, sendData, 5*1000);
    }

    /**
     * 执行数据交换
     * @param sendCmd
     * @param sendData
     * @param timeOut
     * @return
     * @throws SDKException
     */
    protected ResponseBuffer translate(byte[] sendCmd, byte[] sendData, int timeOut) throws SDKException {
        return translate(sendCmd, sendData, timeOut, Transfer.TRANS_TYPE_SEND_READ);

    }

    /**
     * 执行数据交换
     * @param sendCmd
     * @param sendData
     * @param timeOut
     * @param cmdMode
     * @return
     * @throws SDKException
     */
    protected ResponseBuffer translate(byte[] sendCmd, byte[] sendData, int timeOut, int cmdMode) throws SDKException {
        // Transport failures come back as SDKException from Transfer; a completed exchange with a
        // non-OK code is turned into one by checkRespResult.
        TransferResponse result = Transfer.getInstance().translate(sendCmd, sendData, timeOut, cmdMode);
        return checkRespResult(result);
    }


    /**
     * 把数据原样写入buffer
     *
     * @param buffer 打包后的数据
     * @param waitAppendBuffer 打包的原始数据
     * @throws SDKException waitAppendBuffer为null时
     */
    protected void appendFIXEDBuffer(ByteArrayOutputStream buffer, byte [] waitAppendBuffer) throws SDKException {
        // Strict stream variant: null is rejected with the parameter error code instead of being
        // skipped.
        if (waitAppendBuffer == null) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM);
        }

        buffer.write(waitAppendBuffer,0, waitAppendBuffer.length);
    }


    /**
     * 以LLVAR格式（两字节长度+数据）写入buffer
     *
     * @param buffer 打包后的数据
     * @param valueBuffer 打包的原始数据
     */
    protected void appendLLVARBuffer(ByteArrayOutputStream buffer, byte[] valueBuffer){

        if (valueBuffer != null) {
            // The stream grows as needed, so unlike the array form no capacity has to be planned.
            byte[] length = LengthUtil.len2LLVAR(valueBuffer.length);
            buffer.write(length, 0, length.length);
            buffer.write(valueBuffer,0, valueBuffer.length);
        } else {
            byte[] length  = new byte[] {0x00, 0x00};
            buffer.write(length, 0, length.length);
        }
    }
    /**
     * 把数据原样复制到dataBuffer中
     *
     * @param dataBuffer 打包后的数据
     * @param buffPosition dataBuffer开始的位置
     * @param valueBuffer 打包的原始数据
     * @return 写入后的位置
     * @throws SDKException valueBuffer为null时
     */
    protected int appendFIXEDBuffer(byte[] dataBuffer, int buffPosition, byte [] valueBuffer) throws SDKException {
        // Strict array variant of appandFIXEDBuffer: same copy and return value, but null throws.
        if (valueBuffer == null) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM);
        }

        System.arraycopy(valueBuffer, 0, dataBuffer, buffPosition, valueBuffer.length);

        return buffPosition + valueBuffer.length;

    }

    protected byte[] fetchAsByteArray(ResponseBuffer resp, int length) throws SDKException {
        return fetchAsByteArray(resp, length, false);
    }

    protected byte[] fetchAsByteArray(ResponseBuffer resp, int length, boolean fillIfNotEnough) throws SDKException {
        // The zero-length check comes first, so length 0 returns an empty array even when the
        // cursor is past the end; the next branch returns null only for exhausted data.
        if (length == 0) {
            return new byte[0];
        } else if(resp.position > resp.data.length-1){
            return null;
        }

        try {
            // 负数长度表示变长数据，实际长度取自数据前两个字节，-length为最大长度
            if (length < 0) {
                byte[] lengthBytes = new byte[] {resp.data[resp.position], resp.data[resp.position + 1]};
                // The hex text of the two length bytes is parsed as a decimal number, so the bytes
                // 0x01 0x23 give a length of 123; a hex digit above 9 makes the parse throw.
                int realLength = Integer.valueOf(StringUtil.byte2HexStr(lengthBytes));
                int defLength = -length;
                // Exceeding the declared maximum is only logged; the read still uses realLength.
                if (realLength > defLength) {
                    Log.e("可变数据长度超限(" + defLength + "): " + realLength);
                }
                // Skips the two-byte header so the copy below starts at the data.
                resp.position += 2;
                length = realLength;
            }
            byte[] data = new byte[length];
            System.arraycopy(resp.data, resp.position, data, 0, length);
            // Advances the shared cursor so the next fetch reads the following field.
            resp.position += length;

            if (fillIfNotEnough) {
                return StringUtil.formatWithZero(data);
            } else {
                return data;
            }

        } catch (Exception e) {
            // Any failure, such as a read past the end, is printed and gives null; by then the
            // cursor may already have moved past a variable-length header.
            e.printStackTrace();
        }
        return null;
    }

    protected byte fetchAsByte(ResponseBuffer resp) throws SDKException {
        // A null from an exhausted buffer makes this throw NullPointerException instead of
        // returning a value.
        return fetchAsByteArray(resp, 1)[0];
    }

    protected String fetchAsStr(ResponseBuffer resp, int length) throws SDKException {
        return fetchAsStr(resp, length, "");
    }

    protected String fetchAsStr(ResponseBuffer resp, int length, String defaultValue) throws SDKException {
        return fetchAsStr(resp, length, false, defaultValue);
    }

    protected String fetchAsStr(ResponseBuffer resp, int length, boolean fillIfNotEnough, String defaultValue) throws SDKException {
        byte[] data = fetchAsByteArray(resp, length, fillIfNotEnough);
        // Both null (cursor exhausted or read failure) and empty (length 0) give defaultValue, so
        // callers cannot tell a missing field from an empty one.
        if (isEmpty(data)) {
            return defaultValue;
        } else {
            return StringUtil.byteToStr(data);
        }
    }

    protected String fetchAsHexStr(ResponseBuffer resp, int length) throws SDKException {
        return fetchAsHexStr(resp, length, "");
    }

    protected String fetchAsHexStr(ResponseBuffer resp, int length, String defaultValue) throws SDKException {
        return fetchAsHexStr(resp, length, false, defaultValue);
    }

    protected String fetchAsHexStr(ResponseBuffer resp, int length, boolean fillIfNotEnough, String defaultValue) throws SDKException {
        byte[] data = fetchAsByteArray(resp, length, fillIfNotEnough);
        // Same rule as fetchAsStr, but the bytes are rendered as hex text, as the response-code
        // check above relies on.
        if (isEmpty(data)) {
            return defaultValue;
        } else {
            return StringUtil.byte2HexStr(data);
        }
    }

    protected String fetchAsBcdStr(ResponseBuffer resp, int length) throws SDKException {
        return fetchAsBcdStr(resp, length, "");
    }

    protected String fetchAsBcdStr(ResponseBuffer resp, int length, String defaultValue) throws SDKException {
        return fetchAsBcdStr(resp, length, false, defaultValue);
    }

    protected String fetchAsBcdStr(ResponseBuffer resp, int length, boolean fillIfNotEnough, String defaultValue) throws SDKException {
        byte[] data = fetchAsByteArray(resp, length, fillIfNotEnough);
        // Same rule, but the bytes are decoded as BCD digits.
        if (isEmpty(data)) {
            return defaultValue;
        } else {
            return BytesUtil.bcd2str(data);
        }
    }

    protected String fetchAsAscii(ResponseBuffer resp, int length) throws SDKException {
        return fetchAsAscii(resp, length, "");
    }

    protected String fetchAsAscii(ResponseBuffer resp, int length, String defaultValue) throws SDKException {
        return fetchAsAscii(resp, length, false, defaultValue);
    }

    protected String fetchAsAscii(ResponseBuffer resp, int length, boolean fillIfNotEnough, String defaultValue) throws SDKException {
        byte[] data = fetchAsByteArray(resp, length, fillIfNotEnough);
        // Same rule, but the bytes are decoded as GBK text.
        if (isEmpty(data)) {
            return defaultValue;
        } else {
            return StringUtil.byteToGBK(data);
        }
    }

    protected boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    /**
     * 检查返回的respCode
     * @param transferResponse
     * @return
     */
    private ResponseBuffer checkRespResult(TransferResponse transferResponse) throws SDKException {
        // The exchange counts as successful only when its code equals the first entry of
        // TERMINAL_CMD_RSP_CODE_OK; any other code becomes the message of the exception.
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRespCode())) {
            throw new SDKException(transferResponse.getRespCode());
        }
        // The response parameters become the buffer data, with the cursor starting at 0.
        return new ResponseBuffer(transferResponse.getParams());
    }

    /**
     * command所有实现类需要使用的buffer
     *
     */
    public static class ResponseBuffer {
        /**
         * Raw response bytes that the fetch methods read from.
         */
        public byte[] data;

        /**
         * Read cursor shared by every fetch call on this buffer; each call moves it forward by the
         * bytes it consumed.
         */
        public int position;

        public ResponseBuffer(byte[] data) {
            this.data = data;
            this.position = 0;
        }

        /**
         * Leaves data null, so a fetch on this buffer throws unless data is set first.
         */
        public ResponseBuffer() {
        }
    }

    /**
     * Non-static inner class, so instances need an enclosing command and are created by
     * getLLVARBuffer and getFIXBuffer.
     */
    public class BufferSlice {
        public int endIndex;
        public byte[] data;

        /**
         * Starts empty at index 0 until a reader fills data and endIndex.
         */
        protected BufferSlice() {
            this.endIndex = 0;
            this.data = new byte[0];
        }
    }
}
