package com.welbera.smartposapi.emv2;

import com.welbera.middleware.emvl2lib.EmvCallbackGetPinResult;
import com.welbera.middleware.emvl2lib.EmvRiskManageResult;

/**
 * The app's side of a transaction run with EmvL2.startProcess(param, SyncEmvCallback): each
 * method is called on the transaction's thread and answers at once.
 */
public interface SyncEmvCallback {

    /**
     * The transaction's end result: 0 approved, 4 declined, negative an error; after going online,
     * the second authorisation's (0 approved, -1 declined, -2 not completed).
     */
    void processResult(int result);

    /** The card asks for a PIN; see EmvCallback.getPin. */
    EmvCallbackGetPinResult getPin(int type, int tryCount);

    int issuerReference(byte[] pan);

    int accountTypeSelect();

    int certConfirm(byte[] certType, byte[] certNo);

    /** The chosen application, counted from 1. */
    int aidSelect(String[] aids);

    int lcdMsg(byte[] msgId, byte[] msg, boolean clear, int timeOut);

    EmvRiskManageResult termRiskManager(byte[] pan, int panSn);

    /**
     * The method is named panCofirm as it stands, and implementations must match that spelling.
     * Unlike com.welbera EmvCallback, this interface has no deleteOfflineFailRec.
     */
    int panCofirm(byte[] pan);

    int confirmEC();

    /**
     * The card asks to go online: the app sends the transaction to its host and returns the
     * host's answer (result code 0 approved, and the issuer's field 55).
     */
    EmvOnlineResult onOnlineProc();
}
