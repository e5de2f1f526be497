package com.evretec.utils;

/**
 * Amount helpers of the EMV code.
 */
public class CommonUtil {

    /**
     * An EMV amount field (n12, in minor units, e.g. tag 9F02 "000000001234") to a plain amount
     * with two decimals ("12.34"). Null stays null; text that is not all digits is returned as is.
     */
    public static String unformatAmount(String amount) {
        if (amount == null) {
            return null;
        }
        String digits = amount.trim();
        if (digits.length() == 0 || !digits.matches("\\d+")) {
            return amount;
        }
        int i = 0;
        // Stops before the last digit, so all zeros leave "0".
        while (i < digits.length() - 1 && digits.charAt(i) == '0') {
            i++;
        }
        digits = digits.substring(i);
        // At least three digits so there is always a whole part, e.g. "5" -> "0.05" and "0" ->
        // "0.00".
        while (digits.length() < 3) {
            digits = "0" + digits;
        }
        return digits.substring(0, digits.length() - 2) + "." + digits.substring(digits.length() - 2);
    }
}
