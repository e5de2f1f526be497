package devices.gateway;

/**
 * The merchant profile the gateway stand-in answers a login with and prints on receipts. The
 * fields are public: a test or the example may change them before the login.
 */
public final class Merchant {
    public String firstName = "Dine Touch";
    public String name = "Dine Touch Restaurant";
    public String address = "12 Market Street";
    public String city = "Pune";
    public String state = "Maharashtra";
    public String postalCode = "411001";
    public String countryCode = "IN";
    public String currency = "INR";
    public String custCode = "DT0001";
    public String mid = "400000012345601";
    public String tid = "40012345";
    public String mcc = "5812";
    public String bankName = "State Bank";
    public String bankCode = "SBIN";
    public String accountNo = "30012345678";
    public String ifsc = "SBIN0000123";
    public String branch = "Camp";
    public String mobile = "9000000001";
    /** Convenience fee in percent (0: none) and the service tax on it. */
    public double conveniencePercentage = 0;
    public double serviceTax = 0;
    public boolean adminUser = true;
    public boolean tipsRequired = false;
    public boolean receiptRequired = true;
    public boolean cashSaleEnabled = true;
    public boolean preauthEnabled = true;
    public boolean saleWithCashEnabled = false;
    public boolean emiEnabled = true;
    public boolean voidEnabled = true;
    public boolean refundEnabled = false;
    public boolean pinBypass = false;
    public boolean bqrEnabled = true;
    public boolean mcardEnabled = true;
    public boolean payByLink = true;
    /** The UPI virtual payment address of the merchant's QR codes. */
    public String vpa = "dinetouch@upi";
}
