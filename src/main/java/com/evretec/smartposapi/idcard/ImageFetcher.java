/*
 * Runs as a thread that sends a framed UDP request to a fixed server and turns the reply into a
 * bitmap. The bitmap is handed to the callback along with the stored userInfo and tag. Callers set
 * requestData, userInfo, tag and callback before starting the thread. It waits 500 ms for a reply,
 * resends once on timeout, and reports ERROR_EXCEPTION when the second wait also times out or
 * anything else fails. The socket is closed on every path.
 */
package com.evretec.smartposapi.idcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.com.keshengxuanyi.mobilereader.UserInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class ImageFetcher extends Thread {

    public String tag;
    public UserInfo userInfo;

    public ReadCallback callback;

    static String serverHost = "card.jsske.com";
    static String backupHost = "ds.jsske.com";

    byte[] requestData;
    private int port = 9098;

    // frame: FF 03 05 00, 2-byte big-endian length, payload, 00 AA
    private byte[] wrapPacket(byte[] data) {
        // The length goes in bytes 4 and 5 as a binary string padded to 16 digits. For example, a
        // 300-byte payload gives a 308-byte packet; 300 is 0000000100101100, so byte 4 is 1 and
        // byte 5 is 44.
        int length = data.length;

        byte[] packet = new byte[length + 8];

        String bin = Integer.toBinaryString(length);
        int binLength = bin.length();
        for (int i = 0; i < 16 - binLength; i++) bin = "0" + bin;
        packet[4] = (byte) Integer.valueOf(bin.substring(0, 8), 2).intValue();
        packet[5] = (byte) Integer.valueOf(bin.substring(8, 16), 2).intValue();
        packet[0] = (byte) 255;
        packet[1] = (byte) 3;
        packet[2] = (byte) 5;
        packet[3] = (byte) 0;
        packet[packet.length - 2] = (byte) 0;
        packet[packet.length - 1] = (byte) -86;

        System.arraycopy(data, 0, packet, 6, data.length);
        return packet;
    }

    @Override
    public synchronized void run() {
        super.run();
        DatagramSocket ds = null;
        try {

            byte[] tx = wrapPacket(requestData);
            DatagramPacket dp = new DatagramPacket(tx, tx.length, InetAddress.getByName(serverHost), port);
            dp.setData(tx, 0, tx.length);
            ds = new DatagramSocket();

            ds.send(dp);
            byte[] recvBuffer = new byte[5000];
            for (int i = 0; i < 100; i++) {
                recvBuffer[i] = 0;
            }
            DatagramPacket dp2 = null;
            try {
                dp2 = new DatagramPacket(recvBuffer, recvBuffer.length);
                ds.setSoTimeout(500);
                ds.receive(dp2);

                // The reply uses the same 8-byte framing, so the image is the bytes between the
                // 6-byte header and the 2-byte trailer. A reply under 8 bytes gives a negative
                // size, which the outer catch reports as ERROR_EXCEPTION.
                int picLen = dp2.getLength() - 8;

                byte[] picData = new byte[picLen];
                System.arraycopy(recvBuffer, 6, picData, 0, picLen);

                Bitmap bitmap = BitmapFactory.decodeByteArray(picData, 0, picData.length);
                callback.onReadResult(ResultCode.SUCCESS, userInfo, tag, bitmap);
                return;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            }
            // retry once after a timeout
            try {
                // The second attempt resends the same packet and reuses dp2 and its buffer.
                ds.send(dp);
                ds.setSoTimeout(500);
                ds.receive(dp2);

                int picLen = dp2.getLength() - 8;

                byte[] picData = new byte[picLen];
                System.arraycopy(recvBuffer, 6, picData, 0, picLen);

                Bitmap bitmap = BitmapFactory.decodeByteArray(picData, 0, picData.length);
                callback.onReadResult(ResultCode.SUCCESS, userInfo, tag, bitmap);
                return;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                callback.onReadResult(ResultCode.ERROR_EXCEPTION, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onReadResult(ResultCode.ERROR_EXCEPTION, null, null, null);
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }
}
