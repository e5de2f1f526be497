package com.welbera.smartposapi.emv2;

/**
 * The app's side of a transaction run with EmvL2.startProcess(param, AsyncEmvCallback): each
 * request comes on the main thread and is answered later through its handler.
 */
public interface AsyncEmvCallback {

    /** The kernel's result (3 means go online, then call EmvL2.twiceAuthorization). */
    void processResult(int result);

    /**
     * Nothing is returned here. Every request, cancel included, has to be answered through its
     * handler.
     */
    void getPin(int type, int tryCount, EmvL2.GetPinHandler handler);

    void issuerReference(byte[] pan, EmvL2.IssuerReferenceHandler handler);

    void accountTypeSelect(EmvL2.AccountTypeSelectHandler handler);

    void certConfirm(byte[] certType, byte[] certNo, EmvL2.CertConfirmHandler handler);

    /** Answer with the chosen application counted from 1. */
    void aidSelect(String[] aids, EmvL2.AidSelectHandler handler);

    void lcdMsg(byte[] msgId, byte[] msg, boolean clear, int timeOut, EmvL2.LcdMsgHandler handler);

    /**
     * The name is termRiskManager, not EmvCallback's termRiskManage, and implementations must use
     * this spelling.
     */
    void termRiskManager(byte[] pan, int panSn, EmvL2.TermRiskManageHandler handler);

    void panConfirm(byte[] pan, EmvL2.PanConfirmHandler handler);

    void confirmEC(EmvL2.ConfirmEcHandler handler);
}
