package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * A category code and its description. Both fields are public, so the accessors are optional, and
 * the class is Serializable.
 */
public class BrandItemCatModel implements Serializable {

    public String getItem_cat_Code() {
        return item_cat_Code;
    }

    public void setItem_cat_Code(String item_cat_Code) {
        this.item_cat_Code = item_cat_Code;
    }

    public String getItem_cat_Code_Desc() {
        return item_cat_Code_Desc;
    }

    public void setItem_cat_Code_Desc(String item_cat_Code_Desc) {
        this.item_cat_Code_Desc = item_cat_Code_Desc;
    }

    public String item_cat_Code = "";
    public String item_cat_Code_Desc = "";
}
