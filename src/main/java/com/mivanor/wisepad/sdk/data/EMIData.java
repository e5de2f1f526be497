package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * One EMI plan offered for a sale: tenure in months, interest rate, monthly amount, cash back and
 * the bank code sent with the EMI sale. Every field starts as "".
 */
public class EMIData implements Serializable {
    /**
     * All values stay strings as received; rates and amounts are not converted here.
     */
    public String emiTenure = "";
    public String emiRate = "";
    public String emiAmt = "";
    public String cashBackRate = "";
    public String cashBackAmt = "";
    /**
     * Sent with the EMI sale for the chosen plan.
     */
    public String emiBankCode = "";

    public EMIData() {
    }
}
