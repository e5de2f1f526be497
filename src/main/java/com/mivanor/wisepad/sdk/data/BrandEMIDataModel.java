/*
 * Flat model of one brand EMI record. It holds about fifty fields, mostly strings, plus int flags,
 * a JSONArray of offer ids and a list of BrandEMIOfferModel. Every accessor only reads or assigns
 * one field: none derives a value from another field or validates input. BrandEMIResponseData
 * keeps four lists of this type (banklist, mtenurelist, mBrandList and productsList), so the same
 * set of fields serves each of them.
 */
package com.mivanor.wisepad.sdk.data;

import java.util.ArrayList;

import org.json.JSONArray;

public class BrandEMIDataModel {

    /**
     * The brand_code accessors come before the field declarations. Java allows members in any
     * order, so they use the field declared below.
     */
    public String getBrand_code() {
        return brand_code;
    }

    public void setBrand_code(String brand_code) {
        this.brand_code = brand_code;
    }

    /**
     * Fields with no modifier are package-private. Classes in com.mivanor.wisepad.sdk.data can
     * therefore read and assign them directly, skipping the setters. The int flags and interstamt
     * further down are private and reachable only through accessors.
     */
    String brand_code = "";
    String brand_desc = "";
    String cust_Code = "";
    String mcC_Code = "";
    String itCat_Code = "";
    String itCat_Desc = "";
    String itSubCat_Code = "";
    String itSubCat_Desc = "";
    String itSubSubCat_Code = "";
    String itSubSubCat_Desc = "";
    String item_Code = "";
    String item_Desc = "";
    String item_Purc_Price = "";
    /**
     * Several fields begin with a capital letter, such as Cash_Back_Per, Total_purc_amount and
     * Payable_amt. Their setters assign without this. because the parameter differs in case. Java
     * names are case-sensitive, so the assignment still targets the field.
     */
    String Cash_Back_Per = "";
    String Total_purc_amount = "";
    /**
     * item_Lot_Type and offer_type are ints that default to 0. The prices, rates, amounts and
     * percentages in this group are all strings, so nothing in this class parses, rounds or
     * range-checks them.
     */
    int item_Lot_Type = 0;
    int offer_type = 0;
    String offer_Title = "";
    String item_file_name = "";
    String bank_EMI_Code = "";
    String bank_Name = "";
    String tenure = "";
    String eMI_Rate = "";
    String Payable_amt = "";
    String eMI_Amt = "";
    String Cash_Back_Rate = "";
    String Cash_Back_Amt = "";
    String emiBankCode = "";
    String binNo = "";
    String minAmount = "";
    String maxAmount = "";
    String trems = "";
    String cust_Location_Code = "";
    String Item_Purc_Price_max = "";
    String Item_Purc_Price_min = "";
    String Cust_State = "";
    String Cust_City = "";
    String Cust_PinCode = "";
    String mid = "";
    String Cust_Add = "";
    String inst_dis_per = "";
    String EMI_Per = "";
    String emi_type = "";
    String institutionType = "";
    /**
     * discount and loanAmt default to "0.00" rather than "". An unset value therefore reads as a
     * zero amount string, while the other string fields read as an empty string.
     */
    String discount = "0.00";
    String loanAmt = "0.00";
    String cbtrems="";
    String dbd_per="";


    /**
     * These six int flags default to 0. This class only stores them and attaches no meaning to any
     * value. APIValidations is reached through getApI_Validations and setApI_Validations.
     */
    private int state_code_required = 0;
    private int APIValidations = 0;
    private int validateSrNoRequired = 0;
    private int category_levels = 0;
    private int invoice_required = 0;
    private int alternate_mob_required = 0;
    private String interstamt = "";


    /**
     * offersIDs starts as an empty JSONArray and offersList as an empty ArrayList, so both getters
     * return a non-null container until a setter replaces it. The setters keep the reference
     * passed in. Later changes the caller makes to that container show through this object, and
     * passing null makes the getter return null.
     */
    private JSONArray offersIDs = new JSONArray();
    ArrayList<BrandEMIOfferModel> offersList = new ArrayList<>();

    String item_OEM_Code = "";

    public String getBrand_desc() {
        return brand_desc;
    }

    public void setBrand_desc(String brand_desc) {
        this.brand_desc = brand_desc;
    }

    public String getCust_Code() {
        return cust_Code;
    }

    public void setCust_Code(String cust_Code) {
        this.cust_Code = cust_Code;
    }

    public String getMcC_Code() {
        return mcC_Code;
    }

    public void setMcC_Code(String mcC_Code) {
        this.mcC_Code = mcC_Code;
    }

    public String getItCat_Code() {
        return itCat_Code;
    }

    public void setItCat_Code(String itCat_Code) {
        this.itCat_Code = itCat_Code;
    }

    public String getItCat_Desc() {
        return itCat_Desc;
    }

    public void setItCat_Desc(String itCat_Desc) {
        this.itCat_Desc = itCat_Desc;
    }

    public String getItSubCat_Code() {
        return itSubCat_Code;
    }

    public void setItSubCat_Code(String itSubCat_Code) {
        this.itSubCat_Code = itSubCat_Code;
    }

    /**
     * Item_Purc_Price_min and Item_Purc_Price_max are fields separate from item_Purc_Price.
     * Setting any one of the three leaves the other two unchanged.
     */
    public String getItem_Purc_Price_min() {
        return Item_Purc_Price_min;
    }

    public void setItem_Purc_Price_min(String item_Purc_Price_min) {
        Item_Purc_Price_min = item_Purc_Price_min;
    }

    /**
     * inst_dis_per is kept as given. Nothing here applies it to a price or an amount.
     */
    public String getInst_dis_per() { return inst_dis_per; }

    public void setInst_dis_per(String inst_dis_per) { this.inst_dis_per = inst_dis_per; }

    public String getItSubCat_Desc() {
        return itSubCat_Desc;
    }

    public void setItSubCat_Desc(String itSubCat_Desc) {
        this.itSubCat_Desc = itSubCat_Desc;
    }

    public String getItSubSubCat_Code() {
        return itSubSubCat_Code;
    }

    public void setItSubSubCat_Code(String itSubSubCat_Code) {
        this.itSubSubCat_Code = itSubSubCat_Code;
    }

    public String getItSubSubCat_Desc() {
        return itSubSubCat_Desc;
    }

    public void setItSubSubCat_Desc(String itSubSubCat_Desc) {
        this.itSubSubCat_Desc = itSubSubCat_Desc;
    }

    public String getItem_Code() {
        return item_Code;
    }

    public void setItem_Code(String item_Code) {
        this.item_Code = item_Code;
    }

    public String getItem_Desc() {
        return item_Desc;
    }

    public void setItem_Desc(String item_Desc) {
        this.item_Desc = item_Desc;
    }

    public String getItem_Purc_Price() {
        return item_Purc_Price;
    }

    public void setItem_Purc_Price(String item_Purc_Price) {
        this.item_Purc_Price = item_Purc_Price;
    }

    public String getCash_Back_Per() {
        return Cash_Back_Per;
    }

    public void setCash_Back_Per(String cash_Back_Per) {
        Cash_Back_Per = cash_Back_Per;
    }

    public String getTotal_purc_amount() {
        return Total_purc_amount;
    }

    /**
     * Total_purc_amount is stored as given. Nothing here adds up item prices or cash back into it.
     */
    public void setTotal_purc_amount(String total_purc_amount) {
        Total_purc_amount = total_purc_amount;
    }

    public int getItem_Lot_Type() {
        return item_Lot_Type;
    }

    public void setItem_Lot_Type(int item_Lot_Type) {
        this.item_Lot_Type = item_Lot_Type;
    }

    public String getItem_file_name() {
        return item_file_name;
    }

    public void setItem_file_name(String item_file_name) {
        this.item_file_name = item_file_name;
    }

    public String getBank_EMI_Code() {
        return bank_EMI_Code;
    }

    public void setBank_EMI_Code(String bank_EMI_Code) {
        this.bank_EMI_Code = bank_EMI_Code;
    }

    public String getBank_Name() {
        return bank_Name;
    }

    public void setBank_Name(String bank_Name) {
        this.bank_Name = bank_Name;
    }

    public String getTenure() {
        return tenure;
    }

    public void setTenure(String tenure) {
        this.tenure = tenure;
    }

    /**
     * The accessors getEmI_Rate and setEmI_Rate differ in case from the field eMI_Rate. Likewise
     * getEmI_Amt maps to eMI_Amt, and getEmI_Per further down maps to EMI_Per.
     */
    public String getEmI_Rate() {
        return eMI_Rate;
    }

    public void setEmI_Rate(String eMI_Rate) {
        this.eMI_Rate = eMI_Rate;
    }

    public String getPayable_amt() {
        return Payable_amt;
    }

    public void setPayable_amt(String payable_amt) {
        Payable_amt = payable_amt;
    }

    public String getEmI_Amt() {
        return eMI_Amt;
    }

    public void setEmI_Amt(String eMI_Amt) {
        this.eMI_Amt = eMI_Amt;
    }

    public String getCash_Back_Rate() {
        return Cash_Back_Rate;
    }

    public void setCash_Back_Rate(String cash_Back_Rate) {
        Cash_Back_Rate = cash_Back_Rate;
    }

    public String getCash_Back_Amt() {
        return Cash_Back_Amt;
    }

    public void setCash_Back_Amt(String cash_Back_Amt) {
        Cash_Back_Amt = cash_Back_Amt;
    }

    public String getEmiBankCode() {
        return emiBankCode;
    }

    public void setEmiBankCode(String emiBankCode) {
        this.emiBankCode = emiBankCode;
    }

    public String getBinNo() {
        return binNo;
    }

    public void setBinNo(String binNo) {
        this.binNo = binNo;
    }


    /**
     * This offersList is independent of offersIDs. Replacing one does not update the other, so a
     * caller that uses both keeps them in step.
     */
    public ArrayList<BrandEMIOfferModel> getOffersList() {
        return offersList;
    }

    public void setOffersList(ArrayList<BrandEMIOfferModel> offersList) {
        this.offersList = offersList;
    }

    public String getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(String minAmount) {
        this.minAmount = minAmount;
    }

    public String getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(String maxAmount) {
        this.maxAmount = maxAmount;
    }


    public int getOffer_type() {
        return offer_type;
    }

    public void setOffer_type(int offer_type) {
        this.offer_type = offer_type;
    }

    public String getOffer_Title() {
        return offer_Title;
    }

    public void setOffer_Title(String offer_Title) {
        this.offer_Title = offer_Title;
    }

    public String getTrems() {
        return trems;
    }

    public void setTrems(String trems) {
        this.trems = trems;
    }

    public String getItem_OEM_Code() {
        return item_OEM_Code;
    }

    public void setItem_OEM_Code(String item_OEM_Code) {
        this.item_OEM_Code = item_OEM_Code;
    }

    public int getAlternate_mob_required() {
        return alternate_mob_required;
    }

    public void setAlternate_mob_required(int alternate_mob_required) {
        this.alternate_mob_required = alternate_mob_required;
    }

    public int getCategory_levels() {
        return category_levels;
    }

    public void setCategory_levels(int category_levels) {
        this.category_levels = category_levels;
    }

    public int getInvoice_required() {
        return invoice_required;
    }

    public void setInvoice_required(int invoice_required) {
        this.invoice_required = invoice_required;
    }

    public int getValidateSrNoRequired() {
        return validateSrNoRequired;
    }

    public void setValidateSrNoRequired(int validateSrNoRequired) {
        this.validateSrNoRequired = validateSrNoRequired;
    }

    /**
     * Names differ again here: the field is APIValidations, but its accessors are spelled
     * ApI_Validations.
     */
    public int getApI_Validations() {
        return APIValidations;
    }

    public void setApI_Validations(int APIValidations) {
        this.APIValidations = APIValidations;
    }

    public int getState_code_required() {
        return state_code_required;
    }

    public void setState_code_required(int state_code_required) {
        this.state_code_required = state_code_required;
    }

    public JSONArray getOffersIDs() {
        return offersIDs;
    }

    public void setOffersIDs(JSONArray offersIDs) {
        this.offersIDs = offersIDs;
    }


    public String getItem_Purc_Price_max() {
        return Item_Purc_Price_max;
    }

    public void setItem_Purc_Price_max(String item_Purc_Price_max) {
        Item_Purc_Price_max = item_Purc_Price_max;
    }

    public String getCust_Location_Code() {
        return cust_Location_Code;
    }

    public void setCust_Location_Code(String cust_Location_Code) {
        this.cust_Location_Code = cust_Location_Code;
    }


    public String getCust_State() {
        return Cust_State;
    }

    public void setCust_State(String cust_State) {
        Cust_State = cust_State;
    }

    public String getCust_City() {
        return Cust_City;
    }

    public void setCust_City(String cust_City) {
        Cust_City = cust_City;
    }

    public String getCust_PinCode() {
        return Cust_PinCode;
    }

    public void setCust_PinCode(String cust_PinCode) {
        Cust_PinCode = cust_PinCode;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getCust_Add() {
        return Cust_Add;
    }

    /**
     * Unlike the other capitalized fields, this setter writes this.Cust_Add. Both forms reach the
     * same field because the parameter cust_Add differs in case.
     */
    public void setCust_Add(String cust_Add) {
        this.Cust_Add = cust_Add;
    }

    public String getEmI_Per() {
        return EMI_Per;
    }

    public void setEmI_Per(String eMI_Per) {
        this.EMI_Per = eMI_Per;
    }

    public String getEmi_type() {
        return emi_type;
    }

    public void setEmi_type(String emi_type) {
        this.emi_type = emi_type;
    }

    public String getInstitutionType() {
        return institutionType;
    }

    public void setInstitutionType(String institutionType) {
        this.institutionType = institutionType;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getLoanAmt() {
        return loanAmt;
    }

    public void setLoanAmt(String loanAmt) {
        this.loanAmt = loanAmt;
    }

    public String getCbtrems() {
        return cbtrems;
    }

    public void setCbtrems(String cbtrems) {
        this.cbtrems = cbtrems;
    }

    public String getDbd_per() {
        return dbd_per;
    }

    public void setDbd_per(String dbd_per) {
        this.dbd_per = dbd_per;
    }

    /**
     * banklogo and approved are declared late and have no initializer. banklogo starts as null,
     * unlike the "" defaults above, and approved starts as false.
     */
    String banklogo;
    boolean approved;

    public String getBanklogo() {
        return banklogo;
    }

    public void setBanklogo(String banklogo) {
        this.banklogo = banklogo;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }


    public String getInterstamt() {
        return interstamt;
    }

    /**
     * The parameter is named interamt but is stored in interstamt, which starts as "" until set.
     */
    public void setInterstamt(String interamt) {
        this.interstamt = interamt;
    }

}
