package devices.gateway;

import org.json.JSONObject;

/**
 * The stand-in's merchant account methods: login (wm210, and wm211 which also sends an OTP),
 * OTP confirmation (wm206), password change (wm212), the payment-gateway OTP (wm148), the bank
 * account list (wm167) and the bank selection (wm168).
 */
final class AccountMethods extends Methods {

    AccountMethods(GatewayStandIn gateway) {
        super(gateway);
    }

    @Override
    void register() {
        gateway.xml("wm210", call -> login(call, false));
        gateway.xml("wm211", call -> login(call, true));
        gateway.xml("wm206", this::confirmOtp);
        gateway.xml("wm212", this::changePassword);
        gateway.xml("wm148", this::paymentGatewayOtp);
        gateway.xml("wm167", this::bankList);
        gateway.xml("wm168", this::selectBank);
    }

    /**
     * Header b user name; payload a device id, b password, c semaphore, d non-PIN-based flag. A
     * user is created with the password of its first login; later logins must give that password.
     * The reply is the login JSON with the session and the merchant profile.
     */
    private String login(Call call, boolean sendOtp) throws Exception {
        String userName = call.user.trim();
        String password = call.f("b");
        if (userName.length() == 0) {
            throw new GatewayError("Invalid user name or password");
        }
        Ledger.User user = ledger.user(userName, password);
        if (!user.password.equals(password)) {
            throw new GatewayError("Invalid user name or password");
        }
        String token = ledger.newSession(user);
        String message = "Login successful";
        if (sendOtp) {
            ledger.sendOtp(call.f("a"));
            message = "OTP sent to your registered mobile number " + maskMobile(merchant.mobile);
        }

        JSONObject json = new JSONObject();
        json.put("Status", "true");
        json.put("Msg", message);
        json.put("ReferenceId", user.referenceId);
        json.put("SessionToken", token);
        json.put("FirstName", merchant.firstName);
        json.put("Currency", merchant.currency);
        json.put("CustCode", merchant.custCode);
        json.put("MerchantName", merchant.name);
        json.put("MerchantAddress", merchant.address);
        json.put("MerchantAccNo", merchant.accountNo);
        json.put("MerchantBankName", merchant.bankName);
        json.put("City", merchant.city);
        json.put("State", merchant.state);
        json.put("PostalCode", merchant.postalCode);
        json.put("CountryCode", merchant.countryCode);
        json.put("MID", merchant.mid);
        json.put("TID", merchant.tid);
        json.put("MCC", merchant.mcc);
        json.put("ConveniencePercentage", merchant.conveniencePercentage);
        json.put("ServiceTax", merchant.serviceTax);
        json.put("ConvenienceFeesEnabled", merchant.conveniencePercentage > 0);
        json.put("FirstTimePasswordChanged", true);
        json.put("AdminUser", merchant.adminUser);
        json.put("TipsRequired", merchant.tipsRequired);
        json.put("ReceiptRequired", merchant.receiptRequired);
        json.put("CashSaleEnabled", merchant.cashSaleEnabled);
        json.put("PreauthEnabled", merchant.preauthEnabled);
        json.put("SaleWithCashEnabled", merchant.saleWithCashEnabled);
        json.put("EmiEnabled", merchant.emiEnabled);
        json.put("VoidEnabled", merchant.voidEnabled);
        json.put("RefundEnabled", merchant.refundEnabled);
        json.put("CAATEnabled", false);
        json.put("GroupLoginUser", false);
        json.put("PinBypass", merchant.pinBypass);
        json.put("G2User", false);
        json.put("BQREnabled", merchant.bqrEnabled);
        json.put("BQRIdsEnabled", merchant.bqrEnabled);
        json.put("MChargeEnabled", false);
        json.put("MCardEnabled", merchant.mcardEnabled);
        json.put("SodexoEnabled", false);
        json.put("PayByLink", merchant.payByLink);
        json.put("PayByLinkBank", merchant.bankName);
        json.put("VirtualPaymentId", merchant.vpa);
        json.put("WalletDetails", "");
        json.put("IFSCCode", merchant.ifsc);
        json.put("BankAccountNumber", merchant.accountNo);
        json.put("DealerCode", "");
        json.put("DealerName", "");
        json.put("TypeFinancing", "");
        json.put("BusinessProductCode", "");
        return json.toString();
    }

    /**
     * The second step of the OTP login: header b carries the OTP as its last six characters,
     * payload a the device id the OTP was sent for.
     */
    private String confirmOtp(Call call) throws Exception {
        String data = call.user;
        String deviceId = call.f("a");
        if (!ledger.otpPending(deviceId)) {
            throw new GatewayError("No OTP was sent to this device, please login again");
        }
        String otp = data.length() >= 6 ? data.substring(data.length() - 6) : data;
        if (!ledger.useOtp(deviceId, otp)) {
            throw new GatewayError("Invalid OTP");
        }
        JSONObject json = new JSONObject();
        json.put("Status", "true");
        json.put("Msg", "OTP verified");
        return json.toString();
    }

    /** Header b user name; payload b old password, c new password (d the confirmation). */
    private String changePassword(Call call) throws Exception {
        Ledger.User user = ledger.findUser(call.user.trim());
        if (user == null || !user.password.equals(call.f("b"))) {
            throw new GatewayError("Invalid user name or password");
        }
        user.password = call.f("c");
        JSONObject json = new JSONObject();
        json.put("Status", "true");
        json.put("Msg", "Password changed successfully");
        return json.toString();
    }

    /** Payload a device id, b what the OTP is for; the OTP goes to the merchant's mobile. */
    private String paymentGatewayOtp(Call call) {
        ledger.sendOtp(call.f("b") + ":" + who(call));
        return new Wire.Doc().open("zz").leaf("a", "True")
                .leaf("b", "OTP sent to " + maskMobile(merchant.mobile)).toString();
    }

    /** The merchant's settlement bank account, as one NewDataSet record. */
    private String bankList(Call call) {
        return new Wire.Doc().open("NewDataSet").open("zz")
                .leaf("BankCode", merchant.bankCode)
                .leaf("BankName", merchant.bankName)
                .leaf("ME_branch", merchant.branch)
                .leaf("ME_IFSC", merchant.ifsc)
                .leaf("AccountType", "Current")
                .leaf("AccountNo", merchant.accountNo)
                .leaf("LocationCode", merchant.postalCode)
                .leaf("Address", merchant.address)
                .leaf("Location", merchant.city)
                .leaf("pincode", merchant.postalCode)
                .toString();
    }

    /** Payload a bank code, b bank name, c account number: kept as the merchant's bank. */
    private String selectBank(Call call) throws Exception {
        if (call.f("a").length() == 0) {
            throw new GatewayError("Invalid bank code");
        }
        merchant.bankCode = call.f("a");
        if (call.f("b").length() > 0) {
            merchant.bankName = call.f("b");
        }
        if (call.f("c").length() > 0) {
            merchant.accountNo = call.f("c");
        }
        return new Wire.Doc().open("d").open("zz").leaf("c", merchant.bankName).toString();
    }

    static String maskMobile(String mobile) {
        return mobile.length() <= 4 ? mobile : "XXXXXX" + mobile.substring(mobile.length() - 4);
    }
}
