/*
 * Polls the PIN pad's touch-screen state on its own thread, about every 35 ms, and turns each
 * reading into OperationPinListener callbacks. A change in key count becomes an onInput event,
 * with a beep when a key is added. A final status ends the thread with onCancel, with onError, or,
 * after confirmation, with onConfirm. On confirm, extractPwd takes the reply bytes after the fifth
 * and hands them to notifyPinResult for a plain PIN or to notifyEncryptedPin, which asks Ped to
 * encrypt them. The cancelled and paused flags are set from other threads through cancel and
 * setPaused; they are checked between polls and guard nearly all listener calls. The paths that
 * end input and notify the listener also switch touch PIN mode off through PedTouchPin.
 */
package com.evretec.smartposapi.ped;

import android.content.Context;
import android.util.Log;

import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.device.beeper.Beeper;
import com.evretec.utils.StringUtil;

import java.util.List;
import java.util.Locale;

/**
 * One instance serves one PIN entry: run returns once a final status is handled or cancel is seen,
 * and cancelled and completed are only ever set to true, so a new entry needs a new thread.
 */
class TouchPinBeepThread extends Thread {
    private static final String TAG = "b";
    private Context context = null;
    private int keyIndex = 1;
    private int panFlags = 3;
    /**
     * The shorter constructors leave keysType and desType at these defaults and randoms null, and
     * all three go unchanged to Ped.encryptPIN.
     */
    private int keysType = 4;
    private byte desType = 1;
    private String pan = null;
    private byte[] randoms = null;
    private boolean isEncrypt = false;
    /**
     * Only the third constructor sets this; when true, a status-5 reading makes run send onInput
     * with 0x0d, the ASCII carriage-return code also used for confirm.
     */
    private boolean confirmOnFull = false;
    private List<PedTouchPin.KeyCoord> touchPins = null;
    private OperationPinListener listener = null;

    /**
     * Holds the key count from the last status-0 poll; zero at confirm makes both notify methods
     * report onConfirm(null, true) instead of a PIN.
     */
    private int pinLength = 0;
    protected int lastCount = 0;

    private boolean cancelled = false;
    /**
     * Set to true only just before run hands the listener a final result; this class never reads
     * it.
     */
    public boolean completed = false;
    private boolean paused = false;

    public TouchPinBeepThread(Context context, int keyIndex, int panFlags, int keysType, byte desType, String pan, byte[] randoms, boolean isEncrypt, List<PedTouchPin.KeyCoord> touchPins, OperationPinListener listener) {
        this.context = context;
        this.keyIndex = keyIndex;
        this.panFlags = panFlags;
        this.keysType = keysType;
        this.desType = desType;
        this.pan = pan;
        this.randoms = randoms;
        this.isEncrypt = isEncrypt;
        this.touchPins = touchPins;
        this.listener = listener;
    }

    public TouchPinBeepThread(Context context, int keyIndex, int panFlags, String pan, boolean isEncrypt, List<PedTouchPin.KeyCoord> touchPins, OperationPinListener listener) {
        this.context = context;
        this.keyIndex = keyIndex;
        this.panFlags = panFlags;
        this.pan = pan;
        this.isEncrypt = isEncrypt;
        this.touchPins = touchPins;
        this.listener = listener;
    }

    public TouchPinBeepThread(Context context, int keyIndex, int panFlags, String pan, boolean isEncrypt, boolean confirmOnFull, List<PedTouchPin.KeyCoord> touchPins, OperationPinListener listener) {
        this.context = context;
        this.keyIndex = keyIndex;
        this.panFlags = panFlags;
        this.pan = pan;
        this.isEncrypt = isEncrypt;
        this.confirmOnFull = confirmOnFull;
        this.touchPins = touchPins;
        this.listener = listener;
    }

    /**
     * Runs on the caller's thread: onCancel fires at once, and run sees the flag at its next check
     * and returns, so its guarded callbacks stop.
     */
    public void cancel() {
        Log.d(TAG, "TouchPinAsynTask.cancel()");
        this.cancelled = true;
        PedTouchPin.setTouchPinModel(this.context,false);
        if(this.listener != null){
            this.listener.onCancel();
        }

    }

    private boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void run() {
        Log.d(TAG, "run: keyIndex=" + keyIndex);
        Log.d(TAG, "run: panFlags=" + panFlags);
        Log.d(TAG, "run: keysType=" + keysType);
        Log.d(TAG, "run: desType=" + desType);
        Log.d(TAG, "run: mPan set=" + (pan != null));
        Log.d(TAG, "run: ramdoms=" + StringUtil.byte2HexStr(randoms));
        Log.d(TAG, "run: isEncrypt=" + isEncrypt);
        // Each active pass polls once and then sleeps 35 ms; while paused, a pass only sleeps 100
        // ms and checks for cancellation, so the device is not queried.
        while (true) {
            if (!this.paused) {
                try {
                    if (isCancelled()) {
                        return;
                    }

                    // Byte 0 is the status and byte 1 the current key count; a null or shorter
                    // reply is ignored and polling goes on.
                    byte[] ret = Ped.getInstance().getTouchScreenState();
                    if (ret != null && ret.length >= 3) {
                        byte status = ret[0];
                        byte flag = ret[2];
                        byte count = ret[1];

                        if (status == 0) { // 填充密文
                            // A rise from 2 to 3 reports onInput(3, 0x2a), the ASCII '*', and
                            // beeps; a drop from 3 to 2 reports onInput(2, 0x08), the backspace
                            // code, with no beep; an equal count sends nothing.
                            int diff = count - lastCount;
                            if (diff > 0) {
                                if (this.listener != null && !isCancelled()) {
                                    this.listener.onInput(count, 0x2a);
                                }
                                Beeper.getInstance().startBeep(context, 3000, 1, 100, 0);
                            } else if (diff < 0) {
                                if (this.listener != null && !isCancelled()) {
                                    this.listener.onInput(count, 0x8);
                                }
                            }
                            // Updated on every status-0 poll, so the next diff is measured against
                            // this reading.
                            lastCount = count;
                            pinLength = count;

                        } else if (status == 1) { // 取消输入
                            Log.i(TAG, "user cancel");

                            // With a null listener this branch does nothing and polling continues;
                            // if cancel already ran, the check after the try ends the thread.
                            if (this.listener != null && !isCancelled()) {
                                completed = true;
                                Beeper.getInstance().startBeep(context, 3000, 1, 100, 0);
                                PedTouchPin.setTouchPinModel(this.context, false);
                                // 0x18 is the ASCII CAN code; the listener gets it as a key event
                                // before onCancel.
                                this.listener.onInput(count, 0x18);
                                this.listener.onCancel();
                                return;
                            }

                        } else if (status == 2) { // 确认输入
                            Log.d(TAG, "user confirm");

                            if (this.listener != null && !isCancelled()) {
                                completed = true;
                                Beeper.getInstance().startBeep(context, 3000, 1, 100, 0);
                                // The order is: the listener first gets the 0x0d key event, then
                                // touch mode is switched off, and only then is the PIN read from
                                // this same reply.
                                this.listener.onInput(count, 0x0d);
                                PedTouchPin.setTouchPinModel(this.context, false);
                                // A PINPADException thrown from here is caught below and reported
                                // as onError(0xff), even though completed is already true.
                                extractPwd(ret);
                                return;
                            }

                        } else if (status == 3) { // 输入超时
                            Log.e(TAG, "input timeout");

                            if (this.listener != null && !isCancelled()) {
                                completed = true;
                                PedTouchPin.setTouchPinModel(this.context, false);
                                // -2 marks timeout. The other codes in this class are -1 for an
                                // unknown status, 0xff for an exception, -3 for an empty plain
                                // PIN, -4 for an SDKException and -5 for a null encrypted result.
                                this.listener.onError(-2);
                                return;
                            }

                        } else if (status == 4) { // 输入达到最大个数
                            // This status is only logged; the loop keeps polling, and pinLength
                            // and lastCount are not updated from this reply.
                            Log.e(TAG, "\u8f93\u5165\u5bc6\u7801\u8fbe\u5230\u6700\u5927\u4e2a\u6570");

                        } else if (status == 5) { // 输入异常
                            Log.e(TAG, "\u8f93\u5165\u5bc6\u7801\u4f4d\u6570\u4e0d\u8db3");
                            // Polling continues afterwards, so this event can repeat every poll
                            // for as long as the status stays 5.
                            if (this.confirmOnFull && this.listener != null)
                                this.listener.onInput(count, 0x0d);

                        } else { // 获取输入状态的异常
                            Log.e(TAG, "\u83b7\u53d6\u8f93\u5165\u72b6\u6001\u5f02\u5e38: " + status);
                            // Any other status waits 15 ms, reports onError(-1) if the listener is
                            // still live, and then ends the thread whether or not anything was
                            // notified.
                            Thread.sleep(15);

                            if (this.listener != null && !isCancelled()) {
                                completed = true;
                                PedTouchPin.setTouchPinModel(this.context, false);
                                this.listener.onError(-1);
                            }

                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // With a null listener or after cancel the exception is only printed; the loop
                    // then reaches the cancellation check and either returns or polls again.
                    if (this.listener != null && !isCancelled()) {
                        PedTouchPin.setTouchPinModel(this.context, false);
                        this.listener.onError(0xff);
                        return;
                    }
                }

                if (isCancelled()) {
                    return;
                }

                try {
                    // An interrupt here switches touch mode off but does not end the loop; only
                    // cancellation or a final status does.
                    Thread.sleep(35);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    PedTouchPin.setTouchPinModel(this.context, false);
                }
            } else {
                try {
                    Thread.sleep(100);
                    if (isCancelled()) {
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    PedTouchPin.setTouchPinModel(this.context, false);
                }
            }
        }
    }

    /**
     * Bytes from index 5 to the end are taken as the PIN, and bytes 3 and 4 are skipped. For
     * example, a 9-byte reply gives a 4-byte pwd, which StringUtil.byteToStr turns into the string
     * passed on.
     */
    private void extractPwd(byte[] ret) throws PINPADException {
        Log.d(TAG, "getTouchPwd: length=" + ret.length);
        if (ret.length < 5) {
            if (this.listener != null && !isCancelled())
                throw new PINPADException(PINPADException.PINPAD_CODE_ERR_OTHER);
        }
        int len = ret.length - 5;
        byte[] pwd = new byte[len];
        System.arraycopy(ret, 5, pwd, 0, len);
        if (!isEncrypt) {
            notifyPinResult(StringUtil.byteToStr(pwd));
        } else {
            notifyEncryptedPin(StringUtil.byteToStr(pwd));
        }
    }

    /**
     * A non-empty string is treated as hex and converted back to bytes for onConfirm(bytes,
     * false); an empty one is reported as onError(-3).
     */
    private void notifyPinResult(String getTouchPwd) {
        if (pinLength == 0) {
            if (this.listener != null && !isCancelled()) {
                this.listener.onConfirm(null, true);
            }
            return;
        }
        if (!getTouchPwd.isEmpty()) {
            if (this.listener != null && !isCancelled()) {
                this.listener.onConfirm(StringUtil.hexStr2Bytes(getTouchPwd), false);
            }
        } else {
            if (this.listener != null && !isCancelled()) {
                this.listener.onError(-3);    //错误码
            }
        }
    }

    private void notifyEncryptedPin(String getTouchEncryptPwd) throws PINPADException {
        Log.d(TAG, "getTouchEncryptPwd length=" + getTouchEncryptPwd.length());
        try {
            if (pinLength == 0) {
                if (this.listener != null && !isCancelled()) {
                    this.listener.onConfirm(null, true);
                }
                return;
            }

            String encryptedPinHex = "";
            // With panFlags 2 the clear block is built here. PIN 1234 gives key 041234, padded
            // with F to 041234FFFFFFFFFF. PAN 1234567890123456 gives 0000456789012345, the 12
            // digits left of the last one. The two 8-byte values are XORed, and only that result
            // reaches encryptPIN, with a null PAN.
            if (panFlags == 2) {
                Log.d(TAG, "pan set=" + (pan != null));
                // %02x writes the PIN length as two lowercase hex digits, so a 12-digit PIN starts
                // with 0c.
                String key = String.format(Locale.US, "%02x", getTouchEncryptPwd.length()) + getTouchEncryptPwd.toString();
                int padLength = 16 - key.length();
                for (int i = 0; i < padLength; i++) {
                    key = key + "F";
                }
                // A PAN shorter than 13 characters is left-padded with zeros, so the substring 13
                // from the end below stays in range.
                if(pan.length() < 13){
                    for (int i = pan.length(); i < 13; i++) {
                        pan = "0" + pan;
                    }
                }
                String panBlock = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
                Log.d(TAG, "pan block length=" + panBlock.length());
                byte[] panByte = StringUtil.hexStr2Bytes(panBlock);
                byte[] keyByte = StringUtil.hexStr2Bytes(key);
                byte[] result = new byte[8];

                for (int i = 0; i < 8; ++i) {
                    result[i] = (byte) (panByte[i] ^ keyByte[i]);
                }
                encryptedPinHex = Ped.getInstance().encryptPIN(keyIndex, keysType,
                        panFlags, null, StringUtil.byte2HexStr(result), randoms, desType);
            } else {
                // For other panFlags values encryptPIN gets the PIN string itself and the PAN
                // turned into bytes through its hex text form, with spaces removed.
                byte[] panBytes = StringUtil.hexString2Bytes(StringUtil.str2HexStr(pan).replace(" ", ""));
                Log.d(TAG, "pan bytes set=" + (panBytes != null));
                Log.d(TAG, "password length=" + getTouchEncryptPwd.length());
                encryptedPinHex = Ped.getInstance().encryptPIN(keyIndex, keysType,
                        panFlags, panBytes, getTouchEncryptPwd.toString(), randoms, desType);
            }
            // When the listener is null no outcome is reported, though encryption has already been
            // done.
            if (this.listener != null) {
                if (encryptedPinHex != null) {
                    if (!isCancelled()) {
                        this.listener.onConfirm(StringUtil.hexStr2Bytes(encryptedPinHex), false);
                    }
                } else {
                    if (!isCancelled()) {
                        this.listener.onError(-5);    //错误码
                    }
                }
            }
        } catch (SDKException e) {
            // An SDKException raised in this block is reported as onError(-4) rather than reaching
            // run's catch.
            e.printStackTrace();
            if (this.listener != null && !isCancelled()) {
                this.listener.onError(-4);    //错误码
            }
        }

    }

    /**
     * While true, run stops querying the device but keeps checking for cancellation; clearing it
     * resumes polling from the same lastCount.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
