package com.evretec.smartposapi.emv2old;

import evretec.middleware.emvl2lib.EmvAidCandidate;

/**
 * The app's side of an asynchronous EMV transaction (EmvL2.startProcess): each kernel question
 * comes with a handler the app answers through, from any thread; processResult ends the run.
 */
public interface AsyncEmvCallback {

    /**
     * Each answer goes back through its handler, from any thread.
     */
    void getPin(int pinType, int tryCounter, EmvL2.GetPinHandler handler);

    void issuerReference(byte[] data, EmvL2.IssuerReferenceHandler handler);

    void accountTypeSelect(EmvL2.AccountTypeSelectHandler handler);

    void certConfirm(int certType, byte[] certInfo, EmvL2.CertConfirmHandler handler);

    void aidSelect(EmvAidCandidate[] aidList, int reserved, EmvL2.AidSelectHandler handler);

    void lcdMsg(byte[] line1, byte[] line2, boolean disp, int displayLen, EmvL2.LcdMsgHandler handler);

    void termRiskManager(byte[] pan, int panSeqNum, EmvL2.TermRiskManageHandler handler);

    /**
     * Here the PAN arrives as maskPAN, where emv2 names it pan.
     */
    void panCofirm(byte[] maskPAN, EmvL2.PanConfirmHandler handler);

    void confirmEC(EmvL2.ConfirmEcHandler handler);

    void confirmTransType(byte[] aid, int transType, EmvL2.ConfirmTransTypeHandler handler);

    /** Offline PIN prompt of the given type with the tries left; 0 when the prompt was shown. */
    int onVerifyOfflinePin(byte pinType, int tryCounter);

    /** The kernel's result code of the run (3 online requested, 1 approved, 2 declined, negative errors). */
    void processResult(int ret);
}
