package com.evretec.smartposapi.emv2;

import evretec.middleware.emvl2lib.EmvAidCandidate;
import evretec.middleware.emvl2lib.EmvCallbackGetPinResult;
import evretec.middleware.emvl2lib.EmvRiskManageResult;

/**
 * The app's side of a synchronous EMV transaction: each kernel question is answered by the return
 * value; onOnlineProc gives the host's answer when the card asks to go online, and processResult
 * ends the run.
 */
public interface SyncEmvCallback {

    /**
     * Runs synchronously. The return value is the answer, so the transaction waits until this
     * method returns.
     */
    EmvCallbackGetPinResult getPin(int pinType, int tryCounter);

    int issuerReference(byte[] data);

    int accountTypeSelect();

    int certConfirm(int certType, byte[] certInfo);

    int aidSelect(EmvAidCandidate[] aidList, int reserved);

    int lcdMsg(byte[] line1, byte[] line2, boolean disp, int displayLen);

    EmvRiskManageResult termRiskManager(byte[] pan, int panSeqNum);

    int panCofirm(byte[] pan);

    int confirmEC();

    /** The host's answer to the online request. */
    EmvOnlineResult onOnlineProc();

    void processResult(int result);
}
