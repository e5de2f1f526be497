/*
 * Collects the parts of a brand EMI response: four lists of BrandEMIDataModel, a list of
 * BrandItemCatModel, a list of BrandEMIOfferModel and three strings. Each accessor only returns or
 * replaces one reference.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

public class BrandEMIResponseData extends MSDataStore implements Serializable {

    /**
     * The four BrandEMIDataModel lists are public and have no initializer. They stay null until
     * assigned directly or through a setter, so a caller must check for null before iterating.
     */
    public ArrayList<BrandEMIDataModel> banklist;
    public ArrayList<BrandEMIDataModel> mtenurelist;
    public ArrayList<BrandEMIDataModel> mBrandList;
    public ArrayList<BrandEMIDataModel> productsList;
    /**
     * The element types BrandItemCatModel and BrandEMIOfferModel are Serializable too.
     */
    private ArrayList<BrandItemCatModel> itemCatList;
    /**
     * offersList has no initializer either, so its getter returns null until setOffersList is
     * called. The same holds for itemCatList through setItemCatList.
     */
    private ArrayList<BrandEMIOfferModel> offersList;
    /**
     * These three strings are public and start as "". Code can change them directly, skipping the
     * setm methods.
     */
    public String mTrnxId = "";
    public String mStateCode = "";
    public String mDealerCode = "";

    public ArrayList<BrandEMIDataModel> getBanklist() {
        return banklist;
    }

    /**
     * Every list setter keeps the reference it is given. Changes the caller makes to that list
     * afterwards show through this object, and passing null makes the getter return null.
     */
    public void setBanklist(ArrayList<BrandEMIDataModel> banklist) {
        this.banklist = banklist;
    }

    public ArrayList<BrandEMIDataModel> getMtenurelist() {
        return mtenurelist;
    }

    public void setMtenurelist(ArrayList<BrandEMIDataModel> mtenurelist) {
        this.mtenurelist = mtenurelist;
    }

    public ArrayList<BrandEMIDataModel> getmBrandList() {
        return mBrandList;
    }

    public void setmBrandList(ArrayList<BrandEMIDataModel> mBrandList) {
        this.mBrandList = mBrandList;
    }

    public ArrayList<BrandItemCatModel> getItemCatList() {
        return itemCatList;
    }

    public void setItemCatList(ArrayList<BrandItemCatModel> itemCatList) {
        this.itemCatList = itemCatList;
    }

    public ArrayList<BrandEMIOfferModel> getOffersList() {
        return offersList;

    }

    public void setOffersList(ArrayList<BrandEMIOfferModel> offersList) {
        this.offersList = offersList;

    }

    public String getmTrnxId() {
        return mTrnxId;
    }

    public void setmTrnxId(String trnxId) {
        this.mTrnxId = trnxId;

    }

    public String getmStateCode() {
        return mStateCode;
    }

    public void setmStateCode(String stateCode) {
        this.mStateCode = stateCode;

    }

    public String getmDealerCode() {
        return mDealerCode;
    }

    public void setmDealerCode(String dealercode) {
        this.mDealerCode = dealercode;

    }

    public ArrayList<BrandEMIDataModel> getProductsList() {
        return productsList;
    }

    public void setProductsList(ArrayList<BrandEMIDataModel> productsList) {
        this.productsList = productsList;
    }


}
