/*
 * Holds one offer as plain fields: title, string id, discount, item code and description, a
 * cash-back maximum, a type, an int id and a location code. Each field has a getter and a setter
 * that only read or assign it.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * One offer attached to a brand EMI record. It is Serializable, so a response holding a list of
 * these can be serialized.
 */
public class BrandEMIOfferModel implements Serializable {


    /**
     * The fields are package-private, so code in com.mivanor.wisepad.sdk.data can assign them
     * without the setters. The strings start as "", so they read as non-null until a setter stores
     * null.
     */
    String offer_Title = "";
    String offer_ID = "";
    String offer_Discount = "";
    String item_Desc = "";
    String item_Code = "";
    /**
     * offer_cash_Back_MaxAmt is a double that starts at 0.0, while offer_Discount is a string.
     * Nothing in this class converts between the two forms.
     */
    double offer_cash_Back_MaxAmt = 0.0;
    int offer_type = 0;
    /**
     * id is an int starting at 0. It is separate from the string offer_ID, and neither one is
     * derived from the other.
     */
    int id = 0;
    String cust_Location_Code = "";

    public String getItem_Code() {
        return item_Code;
    }

    public void setItem_Code(String item_Code) {
        this.item_Code = item_Code;
    }


    public String getOffer_Title() {
        return offer_Title;
    }

    public void setOffer_Title(String offer_Title) {
        this.offer_Title = offer_Title;
    }

    public String getOffer_ID() {
        return offer_ID;
    }

    public void setOffer_ID(String offer_ID) {
        this.offer_ID = offer_ID;
    }

    public String getOffer_Discount() {
        return offer_Discount;
    }

    public void setOffer_Discount(String offer_Discount) {
        this.offer_Discount = offer_Discount;
    }


    public double getOffer_cash_Back_MaxAmt() {
        return offer_cash_Back_MaxAmt;
    }

    public void setOffer_cash_Back_MaxAmt(double offer_cash_Back_MaxAmt) {
        this.offer_cash_Back_MaxAmt = offer_cash_Back_MaxAmt;
    }

    public int getOffer_type() {
        return offer_type;
    }

    public void setOffer_type(int offer_type) {
        this.offer_type = offer_type;
    }

    public String getItem_Desc() {
        return item_Desc;
    }

    public void setItem_Desc(String item_Desc) {
        this.item_Desc = item_Desc;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCust_Location_Code() {
        return cust_Location_Code;
    }

    public void setCust_Location_Code(String cust_Location_Code) {
        this.cust_Location_Code = cust_Location_Code;
    }
}
