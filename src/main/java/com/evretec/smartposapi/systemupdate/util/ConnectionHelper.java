package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.log4j.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP connection to the TMS for one exchange: a message goes with a 4-byte big-endian length in
 * front, and the answer comes back the same way.
 */
public class ConnectionHelper {

    private final Logger logger = Logger.getLogger(ConnectionHelper.class);

    private final String host;
    private final int port;
    private final int timeout;
    private final Context context;

    private Socket socket;

    /**
     * @param timeout connect and read timeout in milliseconds
     */
    public ConnectionHelper(String host, int port, int timeout, Context context) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.context = context;
    }

    /** Opens the connection; false when the terminal has no network or the TMS can't be reached. */
    public boolean connect() {
        close();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            logger.error("网络不可用");
            return false;
        }
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            return true;
        } catch (IOException e) {
            logger.error("连接服务器失败:" + host + ":" + port, e);
            close();
            return false;
        }
    }

    /** Sends one message; flag names the exchange in the log. */
    public boolean send(byte[] message, String flag) {
        return send(message, flag, null);
    }

    /** Sends one message followed by a file's bytes (the length covers both). */
    public boolean send(byte[] message, String flag, File file) {
        if (socket == null) {
            return false;
        }
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            long fileLength = file == null ? 0 : file.length();
            out.writeInt((int) (message.length + fileLength));
            out.write(message);
            if (file != null) {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            out.flush();
            return true;
        } catch (IOException e) {
            logger.error(flag + "发送失败", e);
            return false;
        }
    }

    /** The answer message (head and body), or null when none came. */
    public byte[] receive() {
        if (socket == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] message = new byte[in.readInt()];
            in.readFully(message);
            return message;
        } catch (IOException | NegativeArraySizeException e) {
            logger.error("接收应答失败", e);
            return null;
        }
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.error("关闭连接异常", e);
            }
            socket = null;
        }
    }
}
