package com.evretec.smartposapi.ped;

/**
 * App-side listener of a touch-screen PIN entry started with SafetyPed.startPinInput: key presses,
 * the confirmed PIN block with its KSN, cancel and errors.
 */
public interface OperationPedListener {

    /**
     * A key was pressed.
     *
     * @param len number of PIN digits entered so far
     * @param key key code: 0x2a a digit, 0x08 backspace, 0x0d enter, 0x18 cancel
     */
    void onInput(int len, int key);

    /**
     * The PIN was confirmed.
     *
     * @param pinBlock  the PIN block (encrypted, or the plain digits when encryption is off); null
     *                  when no PIN was entered
     * @param ksn       the DUKPT KSN as hex when the block was encrypted, else null
     * @param isNonePin true when the holder confirmed without entering a PIN
     */
    void onConfirm(byte[] pinBlock, String ksn, boolean isNonePin);

    /**
     * The entry failed: -1 bad state from the K21, -2 timeout, -4 encryption failed, 0xff other.
     */
    void onError(int code);

    /**
     * The holder cancelled the entry.
     */
    void onCancel();
}
