package evretec.middleware.emvl2lib;

/**
 * What the EMV L2 kernel asks the app during a transaction (EmvApi.setCallback): application
 * and transaction-type choice, card number and ID confirmation, PIN entry, risk data, messages.
 * Each method answers on the kernel's thread; a negative answer aborts the step.
 */
public interface EmvCallback {

    /** PIN entry: pin_param is the PIN type (3 online PIN), bypass_flag 1 when bypass is allowed. */
    EmvCallbackGetPinResult getPin(int pin_param, int bypass_flag);

    /** Issuer referral: 1 approves the referred transaction. */
    int issuerReference(byte[] issuser_referenc_data);

    int accountTypeSelect();

    /** Cardholder ID confirmation (type 9F62, number 9F61): 1 confirms. */
    int certConfirm(int cert_type, byte[] cert);

    /** Application choice among the candidates: the index chosen. */
    int aidSelect(EmvAidCandidate[] sl_aid_list, int candidate_count);

    int lcdMsg(byte[] line1, byte[] line2, boolean show_flag, int time_sec);

    /** Terminal risk management for the card (PAN, PAN sequence number): logged amount, black list. */
    EmvRiskManageResult termRiskManage(byte[] sl_aid_param, int pan_seq);

    /** Card number confirmation: a negative answer cancels. */
    int panConfirm(byte[] pan);

    /** Electronic cash or not: 0 runs the EC transaction, 1 the debit/credit one. */
    int confirmEC();

    /** Confirms the transaction type the kernel proposes for the selected application. */
    int ConfirmTransType(byte[] reserve, int type);

    int deleteOfflineFailRec(byte[] reserve);

    /** Offline PIN verification with the card's PIN key; the card's status word or an error. */
    int VerifyOfflinePin(int type, EmvRsaPubkey pub_key, int retry_times);
}
