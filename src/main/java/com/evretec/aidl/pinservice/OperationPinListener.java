package com.evretec.aidl.pinservice;

/**
 * App-side listener of a PIN entry started with Ped.startPinInput or PedTouchPin.startPinInput
 * (a plain listener, not a Binder interface).
 */
public interface OperationPinListener {

    /**
     * A key was pressed.
     *
     * @param len number of PIN digits entered so far
     * @param key key code: 0x2a a digit (shown as '*'), 0x08 backspace, 0x0d enter, 0x18 cancel
     */
    void onInput(int len, int key);

    /**
     * The PIN was confirmed.
     *
     * @param pinBlock  the PIN block (encrypted or plain, as asked for); null when no PIN was entered
     * @param isNonePin true when the holder confirmed without entering a PIN
     */
    void onConfirm(byte[] pinBlock, boolean isNonePin);

    /**
     * The entry failed (timeout, device or encryption error).
     */
    void onError(int code);

    /**
     * The holder cancelled the entry.
     */
    void onCancel();
}
