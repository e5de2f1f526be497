/*
 * Polls the touch-screen state on its own thread, about every 30 ms, and reports key presses and
 * the final outcome to an OperationPedListener. It works like TouchPinBeepThread but has no beeps
 * and no pause, and leaves touch PIN mode through SafetyPed.setTouchPinModel2. The finished flag
 * is set on the cancel, confirm and timeout statuses or through setFinished, and it ends the loop
 * even when the listener was not notified. On confirm, dispatchResult either passes the raw bytes
 * after the fifth reply byte to onConfirm or asks Ped.encryptPin for two strings that go to
 * onConfirm.
 */
package com.evretec.smartposapi.ped;

import android.content.Context;
import android.util.Log;

import com.evretec.exception.PINPADException;
import com.evretec.utils.HexUtil;
import com.evretec.utils.StringUtil;

class TouchPinThread extends Thread {
    private static final String TAG = "a";
    private Context context = null;
    private int keyIndex = 1;
    private int panFlags = 3;
    private int keysType = 4;
    private byte desType = 1;
    private String pan = null;
    private byte[] randoms = null;
    private boolean isEncrypt = false;
    private boolean confirmOnFull = false;
    private OperationPedListener listener = null;

    private int pinCount = 0;
    protected int lastCount = 0;

    private boolean cancelled = false;
    public boolean completed = false;
    /**
     * Checked only by the while condition, so setting it stops the loop after the current pass and
     * its sleep.
     */
    private boolean finished = false;

    public TouchPinThread(Context context, int keyIndex, int panFlags, int keysType, byte desType, String pan, byte[] randoms, boolean isEncrypt, boolean confirmOnFull, OperationPedListener listener) {
        this.context = context;
        this.keyIndex = keyIndex;
        this.panFlags = panFlags;
        this.keysType = keysType;
        this.desType = desType;
        this.pan = pan;
        this.randoms = randoms;
        this.isEncrypt = isEncrypt;
        this.confirmOnFull = confirmOnFull;
        this.listener = listener;
    }

    /**
     * It only sets the flag: touch mode is not switched off here and the listener gets no onCancel
     * from this call.
     */
    public void cancel() {
        Log.d(TAG, "TouchPinAsynTask.cancel()");
        this.cancelled = true;
    }

    private boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void run() {
        while (!this.finished) {
            try {
                if (isCancelled()) {
                    return;
                }

                byte[] ret = Ped.getInstance().getTouchScreenState();
                if (ret != null && ret.length >= 3) {
                    byte status = ret[0];
                    byte flag = ret[2];
                    byte count = ret[1];
                    // Status 4 is handled as ordinary typing with an extra log line, so counts
                    // keep being reported when the limit is reached.
                    if (status == 0 || status == 4) { // 填充密文
                        int diff = count - lastCount;
                        // Several presses between polls are replayed one at a time: with lastCount
                        // 1 and count 4 the listener gets onInput(2, 0x2a), then (3, 0x2a), then
                        // (4, 0x2a); a drop reports only the new count, with 0x08.
                        if (diff > 0) {
                            if (this.listener != null && !isCancelled()) {
                                for (int i = 0; i < diff; i++) {
                                    lastCount++;
                                    this.listener.onInput(lastCount, 0x2a);
                                }
                            }
                        } else if (diff < 0) {
                            if (this.listener != null && !isCancelled()) {
                                this.listener.onInput(count, 0x8);
                            }
                        }
                        // Set again after the replay loop, so lastCount matches count even when
                        // the listener is null and no replay ran.
                        lastCount = count;
                        pinCount = count;

                        if (status == 4) {
                            Log.v(TAG, "\u8f93\u5165\u5bc6\u7801\u8fbe\u5230\u6700\u5927\u4e2a\u6570");
                        }

                    } else if (status == 1) { // 取消输入
                        Log.i(TAG, "user cancel");
                        // Set before the listener check, so the loop ends after this pass even
                        // when nothing is notified.
                        this.setFinished(true);

                        if (this.listener != null && !isCancelled()) {
                            completed = true;
                            SafetyPed.setTouchPinModel2(this.context, false);
                            this.listener.onInput(count, 0x18);
                            this.listener.onCancel();
                            return;
                        }

                    } else if (status == 2) { // 确认输入
                        Log.d(TAG, "user confirm");
                        this.setFinished(true);

                        if (this.listener != null && !isCancelled()) {
                            completed = true;
                            this.listener.onInput(count, 0x0d);
                            SafetyPed.setTouchPinModel2(this.context, false);
                            // dispatchResult reads the same reply that carried the confirm status,
                            // so the PIN bytes must already be in it.
                            dispatchResult(ret);
                            return;
                        }

                    } else if (status == 3) { // 输入超时
                        Log.e(TAG, "input timeout");
                        this.setFinished(true);

                        if (this.listener != null && !isCancelled()) {
                            completed = true;
                            SafetyPed.setTouchPinModel2(this.context, false);
                            this.listener.onError(-2);
                            return;
                        }

                    } else if (status == 5) { // 输入异常
                        Log.e(TAG, "\u8f93\u5165\u5bc6\u7801\u4f4d\u6570\u4e0d\u8db3");
                        // Polling continues afterwards, so this 0x0d event can repeat every 30 ms
                        // while the status stays 5.
                        if (this.confirmOnFull && this.listener != null)
                            this.listener.onInput(count, 0x0d);

                    } else { // 获取输入状态的异常
                        Log.e(TAG, "\u83b7\u53d6\u8f93\u5165\u72b6\u6001\u5f02\u5e38: " + status);
                        // An unknown status waits 15 ms, reports onError(-1) to a live listener,
                        // and ends the thread either way.
                        Thread.sleep(15);

                        if (this.listener != null && !isCancelled()) {
                            completed = true;
                            SafetyPed.setTouchPinModel2(this.context, false);
                            this.listener.onError(-1);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // With a null listener or after cancel the exception is only printed, and the loop
                // goes on to its next pass.
                if (this.listener != null && !isCancelled()) {
                    SafetyPed.setTouchPinModel2(this.context, false);
                    this.listener.onError(0xff);
                    return;
                }
            }

            if (isCancelled()) {
                return;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt switches touch mode off, but the loop keeps running until finished
                // or cancelled.
                SafetyPed.setTouchPinModel2(this.context, false);
            }
        }
    }

    private void dispatchResult(byte[] ret) throws PINPADException {
        if (!isEncrypt) {
            notifyPlainConfirm(ret);
        } else {
            confirmEncryptedPin();
        }
    }

    /**
     * Here the PIN bytes after index 5 go to the listener raw, with null as the second argument.
     * Any exception, including a reply shorter than 5 bytes, ends in onError(0xff), which is
     * itself wrapped so that a listener failure is only printed.
     */
    private void notifyPlainConfirm(byte[] ret) {
        try {
            if (pinCount == 0) {
                if (this.listener != null && !isCancelled() && this.listener != null && !isCancelled()) {
                    this.listener.onConfirm(null, null, true);
                }
                return;
            }
            int len = ret.length - 5;
            byte[] pwd = new byte[len];
            System.arraycopy(ret, 5, pwd, 0, len);

            if (this.listener != null && !isCancelled() && this.listener != null && !isCancelled()) {
                this.listener.onConfirm(pwd, null, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (this.listener != null) {
                try {
                    this.listener.onError(0xff);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * encryptPin gets an empty PIN string and the PAN through HexUtil.toByte, and is called only
     * when a listener exists. arr[0] is hex-decoded into the first onConfirm argument and arr[1]
     * is passed as the second. A null array or any exception gives onError(-4).
     */
    private void confirmEncryptedPin() throws PINPADException {
        try {
            if (pinCount == 0) {
                if (this.listener != null && !isCancelled()) {
                    this.listener.onConfirm(null, null, true);
                }
                return;
            }

            if (this.listener != null) {
                String[] arr = Ped.getInstance().encryptPin(keyIndex, keysType,
                        panFlags, HexUtil.toByte(pan), "", randoms, desType);

                if (arr != null) {
                    if (!isCancelled()) {
                        this.listener.onConfirm(StringUtil.hexStr2Bytes(arr[0]), arr[1], false);
                    }
                } else {
                    if (!isCancelled()) {
                        this.listener.onError(-4);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (this.listener != null && !isCancelled()) {
                this.listener.onError(-4);
            }
        }
    }

    /**
     * Public, so the loop can also be stopped from outside; stopping this way sends no callback
     * and leaves touch mode as it is.
     */
    public void setFinished(boolean value){
        finished = value;
    }
}
