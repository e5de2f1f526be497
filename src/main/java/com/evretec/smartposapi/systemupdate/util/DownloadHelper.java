package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import com.evretec.smartposapi.systemupdate.DevFactory;
import com.evretec.smartposapi.systemupdate.OnSysUpdateCallback;
import com.evretec.smartposapi.systemupdate.tlv.Pair;
import com.evretec.smartposapi.systemupdate.tlv.TagBinaryValue;
import com.evretec.smartposapi.systemupdate.tlv.TagHexValue;
import com.evretec.smartposapi.systemupdate.tlv.Tlv;
import com.evretec.smartposapi.systemupdate.tlv.TlvUtil;

import org.apache.log4j.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads one task's package from a TMS download mirror over TCP, resuming a partial download.
 * The request is a TMS message (see Constant) with the task and the offset to start at; the answer
 * message says where the data starts and the package's size and name, and the package bytes from
 * that offset follow it on the connection.
 */
public class DownloadHelper {

    /** Message type (tag 9F1E) of a download request. */
    public static final String MSG_DOWNLOAD = "1";

    public static final String TAG_PROTOCOL = "9F30";
    public static final String TAG_MSG_TYPE = "9F1E";
    public static final String TAG_SN = "9F3E";
    public static final String TAG_BAND = "9F07";
    public static final String TAG_TIME = "9F21";
    public static final String TAG_PROGRAM_ID = "9F2A";
    public static final String TAG_VERSION = "9F2B";
    public static final String TAG_MD5 = "9F2C";
    public static final String TAG_OFFSET = "9F2D";
    public static final String TAG_FILE_NAME = "9F2E";
    public static final String TAG_FILE_SIZE = "9F2F";
    public static final String TAG_RESPONSE_CODE = "9F0F";

    private final Logger logger = Logger.getLogger(DownloadHelper.class);

    private final String host;
    private final int port;
    private final int timeout;
    private final Strategy strategy;
    private final Context context;
    private final OnSysUpdateCallback callback;
    private final File packageFile;

    private Socket socket;

    /**
     * @param timeout connect and read timeout in milliseconds
     */
    public DownloadHelper(String host, int port, int timeout, Strategy strategy, Context context,
                          OnSysUpdateCallback callback) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.strategy = strategy;
        this.context = context;
        this.callback = callback;
        this.packageFile = new File(CommonConst.getAppPackagePath(strategy));
    }

    public boolean connect() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            return true;
        } catch (IOException e) {
            logger.error("连接下载服务器失败:" + host + ":" + port, e);
            close();
            return false;
        }
    }

    /** Asks for the package from the bytes already downloaded on. */
    public boolean send() {
        if (socket == null) {
            return false;
        }
        try {
            Map<String, Pair<Integer, byte[]>> request = new HashMap<String, Pair<Integer, byte[]>>();
            Tlv tag = new TagBinaryValue();
            tag.setTag(TAG_PROTOCOL).setValue(BytesUtil.getBytes(Constant.HEAD_VERSION)).put(request);
            tag.setTag(TAG_MSG_TYPE).setValue(BytesUtil.getBytes(MSG_DOWNLOAD)).put(request);
            tag.setTag(TAG_SN).setValue(BytesUtil.getBytes(DevFactory.getIBaseSysDev(context).getTmSerialNum(context))).put(request);
            tag.setTag(TAG_BAND).setValue(BytesUtil.getBytes(DevFactory.getIBaseSysDev(context).getBandNum())).put(request);
            tag.setTag(TAG_PROGRAM_ID).setValue(BytesUtil.getBytes(strategy.getProgramid())).put(request);
            tag.setTag(TAG_VERSION).setValue(BytesUtil.getBytes(strategy.getVersion())).put(request);
            tag.setTag(TAG_MD5).setValue(BytesUtil.getBytes(strategy.getMd5())).put(request);
            tag.setTag(TAG_TIME).setValue(BytesUtil.getBytes(CommonUtils.getCurrentDate("yyyyMMddHHmmssSSS"))).put(request);
            new TagHexValue().setTag(TAG_OFFSET).setValue(packageFile.length()).put(request);

            ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write(BytesUtil.getBytes(Constant.getRequestHead()));
            message.write(TlvUtil.encodingTLV(request));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(message.size());
            message.writeTo(out);
            out.flush();
            return true;
        } catch (Exception e) {
            logger.error("发送下载请求失败:" + strategy.getProgramid(), e);
            return false;
        }
    }

    /**
     * Reads the answer and the package bytes into the task's package file. Result "0" with the
     * file's path when the package is complete; result "1" otherwise, with savePath "-1" when the
     * TMS has no such file (asking again won't help).
     */
    public ResultLog receive() {
        ResultLog log = new ResultLog();
        log.setJobid(strategy.getJobid());
        log.setResult("1");
        RandomAccessFile file = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] message = new byte[in.readInt()];
            in.readFully(message);
            Map<String, Pair<Integer, byte[]>> answer = TlvUtil.decodingTLV(
                    Arrays.copyOfRange(message, Constant.HEAD_LENGTH, message.length));
            String code = new String(new TagBinaryValue().setTag(TAG_RESPONSE_CODE).getValue(answer));
            if (!ResponseCodeConst.SUCCESS.equals(code)) {
                logger.error("下载应答码:" + code + " " + ResponseCodeConst.map.get(code));
                if (ResponseCodeConst.FILE_NOT_EXISTS.equals(code) || ResponseCodeConst.NOT_FOUNDE_APP_FILE.equals(code)) {
                    log.setSavePath("-1");
                }
                return log;
            }
            long offset = new TagHexValue().setTag(TAG_OFFSET).getValue(answer).longValue();
            long size = new TagHexValue().setTag(TAG_FILE_SIZE).getValue(answer).longValue();
            log.setFileType(new String(new TagBinaryValue().setTag(TAG_FILE_NAME).getValue(answer)));

            File dir = packageFile.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                logger.error("无法创建下载目录:" + dir);
                return log;
            }
            file = new RandomAccessFile(packageFile, "rw");
            file.setLength(offset);
            file.seek(offset);
            byte[] buf = new byte[8192];
            long done = offset;
            int reported = -1;
            while (done < size) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, size - done));
                if (n == -1) {
                    logger.error("下载中断:" + strategy.getProgramid() + " " + done + "/" + size);
                    return log;
                }
                file.write(buf, 0, n);
                done += n;
                int percent = (int) (done * 100 / size);
                if (percent / 10 != reported) {
                    reported = percent / 10;
                    callback.onProgressMessage(strategy.getProgramid() + "下载进度:" + percent + "%");
                }
            }
            log.setResult("0");
            log.setSavePath(packageFile.getPath());
        } catch (Exception e) {
            logger.error("下载失败:" + strategy.getProgramid(), e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    logger.error("关闭下载文件异常", e);
                }
            }
            log.setEndtime(CommonUtils.getCurrentDate("yyyyMMddHHmmss"));
            close();
        }
        return log;
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.error("关闭下载连接异常", e);
            }
            socket = null;
        }
    }
}
