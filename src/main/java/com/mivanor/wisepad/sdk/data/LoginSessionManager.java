/*
 * Saves the fields of a login response into PreferenceStore and clears them again on reset.
 * saveLoginSession copies each value straight through and marks the login as PIN based.
 * resetSession wipes the store but carries the printer and signature settings over, so they
 * survive the reset. All state is read and written through PreferenceStore's static methods.
 */
package com.mivanor.wisepad.sdk.data;

import android.content.Context;

/**
 * @brief This is used to LoginSession.
 *
 *
 */
public class LoginSessionManager {

    Context context = null;
    SessionState preferences = null;

    public LoginSessionManager(Context context) {
        this.context = context;
        preferences = SessionState.getInstance();
    }

    /**
     * This is used to reset Session.
     *
     * @throws Exception
     */
    public void resetSession() throws Exception {
        PreferenceStore.getUserId();
        // Both values must be read before clearPreferences runs, because the clear would reset
        // them along with the session data.
        boolean printerSupport = PreferenceStore.isPrinterSupport();
        boolean printSign = PreferenceStore.isPrintSignature();

        PreferenceStore.clearPreferences();

        PreferenceStore.setPrinterSupport(printerSupport);
        PreferenceStore.setPrintSignature(printSign);
        // After the wipe the PIN-based login flag is set to true again, so a reset never leaves it
        // false.
        PreferenceStore.setPinBasedUserLogin(true);
    }

    /**
     * This is used to saveLoggedInDetails.
     *
     * @param data
     * @throws Exception
     */
    public void saveLoginSession(LoginResponseData data) throws Exception {
        // Set first, so it is already stored even if a later getter or toLowerCase throws part way
        // through.
        PreferenceStore.setPinBasedUserLogin(true);

        PreferenceStore.setReferenceId(data.getReferenceId());
        PreferenceStore.setSessionToken(data.getSessionTokeniser());
        PreferenceStore.setCustCode(data.getCustCode());
        PreferenceStore.setImeiNo(data.getImeiNo());
        // Name and currency are lowercased before storing, e.g. currency "INR" is kept as "inr"; a
        // null from either getter throws NullPointerException, and the fields set above stay
        // written.
        PreferenceStore.setFirstName(data.getFirstName().toLowerCase());
        PreferenceStore.setCurrencyCode(data.getCurrency().toLowerCase());

        PreferenceStore.setAdminUser(data.isAdminUser());
        PreferenceStore.setTipEnabled(data.isTipsRequired());
        PreferenceStore.setReceiptEnabled(data.isReceiptRequired());
        PreferenceStore.setPreauthEnabled(data.isPreauthEnabled());
        PreferenceStore.setEmiEnabled(data.isEmiEnabled());
        PreferenceStore.setSaleWithCashEnabled(data.isSaleWithCashEnabled());
        PreferenceStore.setCashSaleEnabled(data.isCashSaleEnabled());
        PreferenceStore.setVoidEnabled( data.isVoidEnabled());
        PreferenceStore.setRefundEnabled(data.isRefundEnabled());
        PreferenceStore.setCaatEnabled(data.isCAATEnabled());
        PreferenceStore.setGroupLoginUser(data.isGroupLoginUser());

        PreferenceStore.setConveniencePercentage(data.getConveniencePercentage());
        PreferenceStore.setServicePercentageOnConvenience(data.getServiceTax());

        PreferenceStore.setMerchantName(data.getMerchantName());
        PreferenceStore.setMerchantAddress(data.getMerchantAddress());

        PreferenceStore.setMerchantAccNo(data.getMerchantAccNo());
        PreferenceStore.setMerchantBankName(data.getMerchantBankName());
        PreferenceStore.setCity(data.getCity());
        PreferenceStore.setState(data.getState());

        PreferenceStore.setMid(data.getMID());
        PreferenceStore.setTid(data.getTID());
        PreferenceStore.setMcc(data.getMCC());

        PreferenceStore.setPinBypass(data.isPinBypass());
        PreferenceStore.setG2User(data.isG2User());
        PreferenceStore.setMvisa(data.isBQREnabled());
    }
}
