package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * The values a sale screen collects from its intent (amount, customer contact, notes, extras,
 * location) before it calls the controller. Every string starts as "".
 */
public class CardSaleRequest implements Serializable {
    /**
     * Empty strings rather than null, so a field the intent lacks can be sent or compared without
     * a null check.
     */
    public String amount = "";
    public String amountText = "";
    public String totalAmount = "";
    public String email = "";
    public String mobile = "";
    public String notes = "";
    public String receipt = "";
    public String cheque = "";
    public String formattedDate = "";
    public String last4Digits = "";
    public String extra1 = "";
    public String extra2 = "";
    public String extra3 = "";
    public String extra4 = "";
    public String extra5 = "";
    public String extra6 = "";
    public String extra7 = "";
    public String extra8 = "";
    public String extra9 = "";
    public String extra10 = "";
    public String latitude = "";
    public String longitude = "";
    /**
     * Starts false unless the screen sets it.
     */
    public boolean signatureRequired = false;

    public CardSaleRequest() {
    }
}
