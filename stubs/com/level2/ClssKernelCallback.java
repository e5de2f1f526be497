// Stand-in for part of the terminal's contactless EMV kernel (com.level2), a native library that
// can't be had here: what the kernel asks the app during a contactless flow.
package com.level2;

/**
 * The app's answers to the contactless kernel: the online PIN (0 entered, negative cancelled or
 * timed out) and the card number confirmation (negative cancels).
 */
public abstract class ClssKernelCallback {

    public abstract int getPIN();

    public abstract int panConfirm(String pan);
}
