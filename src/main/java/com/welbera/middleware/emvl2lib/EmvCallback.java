package com.welbera.middleware.emvl2lib;

/**
 * What the welbera kernel asks the app during a transaction (PIN, application choice, risk data,
 * confirmations); it blocks on each call until the answer is returned.
 */
public interface EmvCallback {

    /**
     * @param type     the PIN asked for (1 offline plaintext PIN, 3 online PIN)
     * @param tryCount the PIN tries the card has left (0 for an online PIN)
     * @return code 0 with the PIN block, or a non-zero code when no PIN was entered
     */
    EmvCallbackGetPinResult getPin(int type, int tryCount);

    /** The card asks for a referral to its issuer; the app answers 0 to go on. */
    int issuerReference(byte[] pan);

    /** The account type the cardholder chose. */
    int accountTypeSelect();

    /** Confirms the cardholder's ID document (type and number); 0 when confirmed. */
    int certConfirm(byte[] certType, byte[] certNo);

    /**
     * @param aids the labels of the applications card and terminal share
     * @return the chosen one, counted from 1; 0 or less cancels
     */
    int aidSelect(String[] aids);

    /** Shows a message; the answer is what the person pressed. */
    int lcdMsg(byte[] msgId, byte[] msg, boolean clear, int timeOut);

    /**
     * Terminal risk management data for the card.
     *
     * @param pan   the card number as ASCII digits
     * @param panSn the PAN sequence number, -1 when the card has none
     */
    EmvRiskManageResult termRiskManage(byte[] pan, int panSn);

    /** Asks the cardholder to confirm the card number (ASCII digits); 0 when confirmed. */
    int panConfirm(byte[] pan);

    /** Asks whether to pay with the card's electronic cash. */
    int confirmEC();

    /** Deletes the failed offline record of the card; 0 when done. */
    int deleteOfflineFailRec(byte[] pan);
}
