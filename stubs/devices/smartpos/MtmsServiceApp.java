// Stand-in for the terminal's MTMS service app (package com.evretec.mtms, action
// com.evretec.aidl.MtmsInterface), which can't be had here.
package devices.smartpos;

import com.evretec.aidl.driveupdate.MtmsInterface;

/**
 * Stand-in for the MTMS switch: keeps the value it was last set to. A set answers 0, or -1 for a
 * value other than 0 or 1.
 */
public class MtmsServiceApp extends MtmsInterface.Stub {

    private int enableVal;

    /** @param enableVal the switch as the terminal has it when the service starts */
    public MtmsServiceApp(int enableVal) {
        this.enableVal = enableVal;
    }

    @Override
    public synchronized int getMTMSEnableVal() {
        return enableVal;
    }

    @Override
    public synchronized int setMTMSEnableVal(int enCode) {
        if (enCode != 0 && enCode != 1) {
            return -1;
        }
        enableVal = enCode;
        return 0;
    }
}
