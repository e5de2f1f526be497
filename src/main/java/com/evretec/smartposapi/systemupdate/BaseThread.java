/*
 * Provides the shared request and reply handling for server exchanges. baseConnect puts a
 * configured request head in front of an encoded body, sends it through a ConnectionHelper with a
 * configured retry count, and returns the raw reply. baseAnalyze then strips the reply's 11-byte
 * header and decodes the rest into a tag-keyed map through TlvUtil, so a null reply from the first
 * call yields a null map from the second. The stream and connection are instance fields that each
 * baseConnect call reassigns and close releases, so two overlapping exchanges on one object would
 * share them.
 */
package com.evretec.smartposapi.systemupdate;

import android.content.Context;

import com.evretec.smartposapi.systemupdate.tlv.Pair;
import com.evretec.smartposapi.systemupdate.tlv.TlvUtil;
import com.evretec.smartposapi.systemupdate.util.BytesUtil;
import com.evretec.smartposapi.systemupdate.util.CommonConfig;
import com.evretec.smartposapi.systemupdate.util.CommonHelper;
import com.evretec.smartposapi.systemupdate.util.ConnectionHelper;
import com.evretec.smartposapi.systemupdate.util.Constant;
import org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.concurrent.Semaphore;

public abstract class BaseThread {

    /**
     * Tag keys in the same string form that Tlv.setTag takes and decoded maps are keyed by.
     */
    public final static String TLV_9F1A = "9F1A";

    public final static String TLV_9F32 = "9F32";

    public final static String TLV_9F3A = "9F3A";

    public final static String TLV_9F11 = "9F11";

    public final static String TLV_9F27 = "9F27";

    public final static String TLV_9F2A = "9F2A";

    public final static String TLV_9F39 = "9F39";

    public final static String TLV_9F2D = "9F2D";

    public final static String TLV_9F2C = "9F2C";

    public final static String TLV_9F2F = "9F2F";

    public final static String TLV_9F33 = "9F33";

    public final static String TLV_9F34 = "9F34";

    public final static String TLV_9F1C = "9F1C";

    public final static String TLV_9F35 = "9F35";

    public final static String TLV_9F0C = "9F0C";

    public final static String TLV_9F19 = "9F19";

    public final static String TLV_9F0F = "9F0F";

    public final static String TLV_9F0E = "9F0E";

    public final static String TLV_9F0D = "9F0D";

    public final static String TLV_9F30 = "9F30";

    public final static String TLV_9F2E = "9F2E";

    public final static String TLV_9F31 = "9F31";

    public final static String TLV_9F2B = "9F2B";

    public final static String TLV_9F36 = "9F36";

    public final static String TLV_9F3B = "9F3B";

    public final static String TLV_9F41 = "9F41";

    public final static String TLV_9F29 = "9F29";

    public final static String TLV_9F37 = "9F37";

    public final static String TLV_9F3E = "9F3E";

    public final static String TLV_9F43 = "9F43";

    public final static String TLV_9F3F = "9F3F";

    public final static String TLV_9F40 = "9F40";

    public final static String TLV_9F3C = "9F3C";

    public final static String TLV_9F3D = "9F3D";

    public final static String TLV_9F42 = "9F42";

    public final static String TLV_9F44 = "9F44";

    public final static String TLV_9F28 = "9F28";

    public final static String TLV_9F38 = "9F38";

    public final static String TLV_BF45 = "BF45";

    public final static String TLV_9F06 = "9F06";

    public static final Semaphore semaphore = new Semaphore(1);

    private final Logger logger = Logger.getLogger(BaseThread.class);

    /**
     * Reassigned on every baseConnect call and released by close in its finally block.
     */
    private ByteArrayOutputStream ostream = null;

    private ConnectionHelper conn = null;

    protected Map<String, Pair<Integer, byte[]>> baseAnalyze(byte[] respBuf, String flag) {
        Map<String, Pair<Integer, byte[]>> recvTLVMap = null;
        // Fewer than 11 bytes cannot hold the header, so null is returned; exactly 11 bytes passes
        // and yields an empty map because the body is empty.
        if (null == respBuf || respBuf.length < 11) {
            logger.error("报文长度错误");
            return recvTLVMap;
        }

        // skip the 11-byte response header
        int reciprocity_length = respBuf.length - 5 - 4 - 2;
        // The body length is the total minus the 5 + 4 + 2 header bytes; for a 40-byte reply, the
        // 29 bytes from offset 11 on are copied and decoded.
        byte[] rspResult = new byte[reciprocity_length];
        System.arraycopy(respBuf, 11, rspResult, 0, reciprocity_length);
        // decodingTLV throws a RuntimeException on a malformed body, which is not caught here and
        // reaches the caller.
        recvTLVMap = TlvUtil.decodingTLV(rspResult);
        // 记录日志
        String responseXml = TlvUtil.printLogStr(rspResult);
        logger.info(flag + "服务端应答日志:" + responseXml);
        return recvTLVMap;
    }

    /**
     * Returns the raw reply with its header still attached, or null when every attempt fails to
     * connect or send, or when any step throws.
     */
    protected byte[] baseConnect(Context context, byte[] send, String flag) {
        byte[] respBuf = null;

        try {
            String serverAddr = CommonConfig.getMtmsServAddr();
            int serverPort = CommonConfig.getMtmsServPort();
            int timeout = CommonConfig.getUpTimeout();
            int num = CommonConfig.getUpReNum();

            ostream = new ByteArrayOutputStream();
            // The configured head is written before the caller's bytes, so send must hold only the
            // encoded payload.
            ostream.write(BytesUtil.getBytes(Constant.getRequestHead()));
            logger.info(flag + ":" + BytesUtil.bcdToString(send));
            ostream.write(send);
            byte[] buf = ostream.toByteArray();
            if (buf == null) {
                logger.error(flag + "上送请求报文不正确");
                return null;
            }

            conn = new ConnectionHelper(serverAddr, serverPort, timeout, context);

            // Starting at -1 with a pre-increment test gives num + 1 attempts: with num = 2 the
            // loop runs at i = -1, 0 and 1 and stops when ++i reaches 2, and num of 0 or less
            // still allows one attempt.
            int i = -1;
            do {
                if (conn.connect()) {
                    if (conn.send(buf, flag)) {
                        // The loop ends after the first successful send whatever receive returns,
                        // so a failed receive is not retried and respBuf may stay null.
                        respBuf = conn.receive();
                        break;
                    } else {
                        logger.error(flag + "发送数据失败");
                    }
                }
            } while (++i < num);
        } catch (Exception e) {
            logger.error(flag + "线程发生异常", e);
        } finally {
            // Runs on success, failure and the early return alike, releasing the stream and
            // connection opened above.
            close();
        }

        return respBuf;
    }

    /**
     * Same exchange as the public baseConnect, except that the file is handed to
     * ConnectionHelper.send together with the buffer; retries, logging and cleanup match.
     */
    private byte[] baseConnect(Context context, byte[] send, String flag, File file) {
        byte[] respBuf = null;

        try {
            String serverAddr = CommonConfig.getMtmsServAddr();
            int serverPort = CommonConfig.getMtmsServPort();
            int timeout = CommonConfig.getUpTimeout();
            int num = CommonConfig.getUpReNum();

            ostream = new ByteArrayOutputStream();
            ostream.write(BytesUtil.getBytes(Constant.getRequestHead()));
            logger.info(flag + ":" + BytesUtil.bcdToString(send));
            ostream.write(send);
            byte[] buf = ostream.toByteArray();
            if (buf == null) {
                logger.error(flag + "上送请求报文不正确");
                return null;
            }

            conn = new ConnectionHelper(serverAddr, serverPort, timeout, context);

            int i = -1;
            do {
                if (conn.connect()) {
                    if (conn.send(buf, flag, file)) {
                        respBuf = conn.receive();
                        break;
                    } else {
                        logger.error(flag + "发送数据失败");
                    }
                }
            } while (++i < num);
        } catch (Exception e) {
            logger.error(flag + "线程发生异常", e);
        } finally {
            close();
        }

        return respBuf;
    }

    /**
     * Returns false if closing throws; the exception is logged rather than rethrown, and the
     * fields keep their references until the next baseConnect replaces them.
     */
    private boolean close() {
        boolean flag = true;
        try {
            if (ostream != null) {
                ostream.close();
            }

            if (conn != null) {
                conn.close();
            }
        } catch (Exception e2) {
            logger.error("关闭连接发生异常", e2);
            flag = false;
        }

        return flag;
    }

    private void rest() {
        CommonHelper.commonWait();
    }

}
