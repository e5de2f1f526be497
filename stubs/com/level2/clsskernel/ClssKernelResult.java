// Stand-in for part of the terminal's contactless EMV kernel (com.level2), a native library that
// can't be had here: the result of one kernel step.
package com.level2.clsskernel;

/** Return code of a kernel step (0 done; startFlow: 1 approved, 2 declined, 3 online) and its error code. */
public class ClssKernelResult {
    private final int retCode;
    private final int errorCode;

    public ClssKernelResult(int retCode, int errorCode) {
        this.retCode = retCode;
        this.errorCode = errorCode;
    }

    public int getRetCode() {
        return retCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ClssKernelResult{retCode=" + retCode + ", errorCode=" + errorCode + "}";
    }
}
