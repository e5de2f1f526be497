/*
 * Stores EMI tenure offers in the emitenure table of the shared OfflineDbHelper database and reads
 * them back as BrandEMIDataModel objects. getTenures lists the distinct tenures, and
 * getEmisByTenure loads the bank offers stored for one of them. deleteAll empties the table, and
 * addEmi inserts one row per call. Only the extraone column goes through SdkUtils.encrypt on write
 * and decrypt on read; on read it becomes the model's terms.
 */
package com.mivanor.wisepad.sdk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.util.ArrayList;

/**
 * @brief This is used to store EmiTenure data.
 *
 *
 */
public class EmiTenureDao {

    /**
     * Reassigned from the helper on every call rather than opened once in the constructor.
     */
    SQLiteDatabase database;
    OfflineDbHelper dbHelper = null;
    public final String tableName = "emitenure";

    /**
     * Only fetches the process-wide helper; no database is opened until a method runs.
     */
    public EmiTenureDao(Context context) {
        dbHelper = OfflineDbHelper.getInstance(context);
    }

    public boolean addEmi(int tenure,
                          String bank_Name,
                          String bank_EMI_Code,
                          String emI_Rate,
                          String payable_amt,
                          String emI_AMT,
                          String cash_Back_Rate,
                          String cash_Back_AMT,
                          String item_file_name,
                          String minAmount,
                          String maxAmount,
                          String extraone
    ) {
        // insert returns -1 on failure, and an exception also leaves this at -1, so both cases
        // return false.
        long val = -1;
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put("tenure", tenure);
            cv.put("bank_name", bank_Name);
            cv.put("bank_emi_code", bank_EMI_Code);
            cv.put("emi_rate", emI_Rate);
            cv.put("payable_amt", payable_amt);
            cv.put("emi_amt", emI_AMT);
            cv.put("cash_back_rate", cash_Back_Rate);
            cv.put("cash_back_amt", cash_Back_AMT);
            cv.put("item_file_name", item_file_name);
            cv.put("minAmount", minAmount);
            cv.put("maxAmount", maxAmount);
            // The only encrypted column; getEmisByTenure decrypts it back into the model's terms
            // field, so the two must use the matching SdkUtils pair.
            cv.put("extraone", SdkUtils.encrypt(extraone));
            val = database.insert(tableName, null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val != -1;
    }

    public ArrayList<BrandEMIDataModel> getTenures() {
        ArrayList<BrandEMIDataModel> returnList = new ArrayList<BrandEMIDataModel>();

        try {
            database = dbHelper.getWritableDatabase();

            // DISTINCT collapses tenures repeated across banks, e.g. stored tenures 6, 3, 6 give
            // models with tenure "3" then "6"; only the tenure field of each model is set.
            String query = "SELECT distinct tenure FROM "+tableName+" ORDER BY tenure ASC";
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    BrandEMIDataModel emiTenure = new BrandEMIDataModel();
                    // The integer column becomes a string by concatenation, e.g. 12 becomes "12".
                    emiTenure.setTenure("" + cursor.getInt(cursor.getColumnIndex("tenure")));
                    returnList.add(emiTenure);
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
        }
        // Any exception, including a missing table, returns whatever was collected so far, which
        // is an empty list if the query itself failed.
        return returnList;
    }

    public ArrayList<BrandEMIDataModel> getEmisByTenure(String tenure) {
        ArrayList<BrandEMIDataModel> returnList = new ArrayList<BrandEMIDataModel>();
        try {
            database = dbHelper.getWritableDatabase();

            // rejects a non-numeric tenure before it goes into the query
            Integer.parseInt(tenure);
            // The tenure column has integer affinity, so the quoted numeric text compares as a
            // number; GROUP BY keeps one row per bank_emi_code, and the query does not fix which
            // row of a group supplies the other columns.
            String query = "SELECT * FROM "+tableName+" where tenure = '"+tenure+"' GROUP BY bank_emi_code";
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    BrandEMIDataModel emi = new BrandEMIDataModel();
                    emi.setTenure("" + cursor.getInt(cursor.getColumnIndex("tenure")));
                    emi.setBank_Name(cursor.getString(cursor.getColumnIndex("bank_name")));
                    emi.setBank_EMI_Code(cursor.getString(cursor.getColumnIndex("bank_emi_code")));
                    emi.setEmI_Rate(cursor.getString(cursor.getColumnIndex("emi_rate")));
                    emi.setPayable_amt(cursor.getString(cursor.getColumnIndex("payable_amt")));
                    emi.setEmI_Amt(cursor.getString(cursor.getColumnIndex("emi_amt")));
                    emi.setCash_Back_Rate(cursor.getString(cursor.getColumnIndex("cash_back_rate")));
                    emi.setCash_Back_Amt(cursor.getString(cursor.getColumnIndex("cash_back_amt")));
                    emi.setItem_file_name(cursor.getString(cursor.getColumnIndex("item_file_name")));
                    emi.setMinAmount(cursor.getString(cursor.getColumnIndex("minAmount")));
                    emi.setMaxAmount(cursor.getString(cursor.getColumnIndex("maxAmount")));
                    // addEmi stores this value encrypted; decrypt restores the plain terms text.
                    emi.setTrems(SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("extraone"))));
                    returnList.add(emi);
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
        }
        // Empty when no row matches the tenure or when parsing the tenure throws.
        return returnList;
    }

    public void  deleteAll() {
        try {
            database = dbHelper.getWritableDatabase();
            // Removes every row but keeps the table itself.
            database.execSQL("delete from "+ tableName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
