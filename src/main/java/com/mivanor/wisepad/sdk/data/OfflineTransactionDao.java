/*
 * Keeps card transactions captured offline in the offlinetrxdetails table, using the
 * OfflineDbHelper singleton. addTransaction writes a row with the status the caller supplies.
 * hasPendingTransactions and getPendingTransactions find rows whose status is exactly 'pending',
 * and getTransactionPayload loads the three payload columns of one row by trx_id. updateStatus,
 * deleteById and deleteByIds change or remove rows by that id. Each read method must decrypt the
 * same columns that the insert passed through SdkUtils.encrypt.
 */
package com.mivanor.wisepad.sdk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivanor.wisepad.sdk.tlv.ErrorLogger;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.util.ArrayList;

public class OfflineTransactionDao {
    /**
     * Reassigned on every call from the helper, which hands back its already open database while
     * it stays open.
     */
    SQLiteDatabase database;
    OfflineDbHelper dbHelper = null;
    public final String tableName = "offlinetrxdetails";
    Context context;

    public OfflineTransactionDao(Context context) {
        this.context = context;
        dbHelper = OfflineDbHelper.getInstance(context);
    }

    /***
     * Stores an offline transaction; all fields except status, message,
     * type, amount and card type are stored encrypted.
     *
     * @return true if the row was inserted
     */
    public boolean addTransaction(String referenceid,
                                  String sessiontoken,
                                  String status,
                                  String status_message,
                                  String trx_type,
                                  String total_amount,
                                  String card_type,
                                  String trx_date,
                                  String first_six_digits,
                                  String last_four_digits,
                                  String pt_data,
                                  String pn_data,
                                  String tv_data,
                                  String fielda,
                                  String fieldb,
                                  String fieldc,
                                  String fieldd,
                                  String fielde,
                                  String fieldf,
                                  String fieldg,
                                  String fieldh,
                                  String fieldi,
                                  String fieldj) {
        // Stays -1 if insert fails or an exception is thrown, and both cases return false.
        long val = -1;
        try {

            database = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put("referenceId", SdkUtils.encrypt(referenceid));
            cv.put("sessiontoken", SdkUtils.encrypt(sessiontoken));
            // Must stay plain text: the pending queries compare it in SQL, and an encrypted value
            // would not match 'pending'.
            cv.put("status", status);
            cv.put("status_message", status_message);

            cv.put("trx_type", trx_type);
            cv.put("total_amount", total_amount);

            cv.put("card_type", card_type);
            cv.put("trx_date", SdkUtils.encrypt(trx_date));
            cv.put("first_six_digits", SdkUtils.encrypt(first_six_digits));
            cv.put("last_four_digits", SdkUtils.encrypt(last_four_digits));

            // getPendingTransactions does not read these payload columns; getTransactionPayload
            // fetches them separately by trx_id.
            cv.put("pt_data", SdkUtils.encrypt(pt_data));
            cv.put("pn_data", SdkUtils.encrypt(pn_data));
            cv.put("tv_data", SdkUtils.encrypt(tv_data));

            // Parameters fielda to fieldj go into columns extraa to extraj, which
            // getPendingTransactions reads back as extra1 to extra10; this insert writes neither
            // the table's own fielda to fieldj columns nor userId.
            cv.put("extraa", SdkUtils.encrypt(fielda));
            cv.put("extrab", SdkUtils.encrypt(fieldb));
            cv.put("extrac", SdkUtils.encrypt(fieldc));
            cv.put("extrad", SdkUtils.encrypt(fieldd));
            cv.put("extrae", SdkUtils.encrypt(fielde));
            cv.put("extraf", SdkUtils.encrypt(fieldf));
            cv.put("extrag", SdkUtils.encrypt(fieldg));
            cv.put("extrah", SdkUtils.encrypt(fieldh));
            cv.put("extrai", SdkUtils.encrypt(fieldi));
            cv.put("extraj", SdkUtils.encrypt(fieldj));

            val = database.insert(tableName, null, cv);

        } catch (Exception e) {
            // Failures are logged and reported as false rather than rethrown.
            ErrorLogger.logException("com.mivanor.wisepad.sdk", e, true, true);
            e.printStackTrace();
        }

        return val != -1;
    }

    public boolean hasPendingTransactions() {
        int count = 0;

        try {
            database = dbHelper.getWritableDatabase();
            // Only the row count is used, e.g. three pending rows give true and none gives false;
            // a failed query also gives false.
            String query = "SELECT * FROM " + tableName + " where status = 'pending'";
            Cursor cursor = database.rawQuery(query, null);

            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return count != 0;
    }

    public ArrayList<OfflineTransationData> getPendingTransactions() {
        ArrayList<OfflineTransationData> list = new ArrayList<OfflineTransationData>();
        // Declared outside the try so the finally block can close it even when reading a row
        // throws.
        Cursor cursor = null;

        try {
            database = dbHelper.getWritableDatabase();
            String query = "SELECT * FROM " + tableName + " where status = 'pending'";
            cursor = database.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {

                    OfflineTransationData tis = new OfflineTransationData();
                    // trx_id is the key the caller later passes to getTransactionPayload,
                    // updateStatus and deleteById.
                    tis.trxid = cursor.getInt(cursor.getColumnIndex("trx_id"));
                    tis.referenceId = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("referenceId")));
                    tis.sessionToken = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("sessiontoken")));
                    tis.status = cursor.getString(cursor.getColumnIndex("status"));
                    tis.statusmessage = cursor.getString(cursor.getColumnIndex("status_message"));

                    tis.trxtype = cursor.getString(cursor.getColumnIndex("trx_type"));
                    tis.totalamount = cursor.getString(cursor.getColumnIndex("total_amount"));
                    tis.cardtype = cursor.getString(cursor.getColumnIndex("card_type"));
                    tis.trxdate = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("trx_date")));

                    tis.firstsixdigits = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("first_six_digits")));
                    tis.lastfourdigits = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("last_four_digits")));

                    tis.extra1 = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("extraa")));
                    tis.extra2 = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("extrab")));
                    tis.extra3 = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("extrac")));
                    tis.extra4 = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("extrad")));
                    tis.extra5 = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("extrae")));
                    tis.extra6 = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("extraf")));
                    tis.extra7 = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("extrag")));
                    tis.extra8 = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("extrah")));
                    tis.extra9 = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("extrai")));
                    tis.extra10 = SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("extraj")));

                    // Inserting at index 0 reverses the cursor order, e.g. rows read as ids 1, 2,
                    // 3 end up in the list as 3, 2, 1; the query itself has no ORDER BY.
                    list.add(0, tis);
                } while (cursor.moveToNext());

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // After an exception the list holds the rows read before it, or none.
        return list;
    }

    public TransactionPayload getTransactionPayload(int trxid) {
        TransactionPayload tis = new TransactionPayload();

        try {
            database = dbHelper.getWritableDatabase();
            // trx_id is the primary key, so at most one row matches and the loop sets each field
            // once.
            String query = "SELECT * FROM " + tableName + " where trx_id = " + trxid;
            Cursor cursor = database.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    tis.setPtData(SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("pt_data"))));
                    tis.setPnData(SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("pn_data"))));
                    tis.setTvData(SdkUtils.decrypt(cursor.getString(cursor.getColumnIndex("tv_data"))));

                } while (cursor.moveToNext());

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If no row matches, the payload keeps the empty strings from its constructor.
        return tis;
    }

    public void updateStatus(int trxid, String status, String statusmessaage) {

        try {
            database = dbHelper.getWritableDatabase();
            // Status and message are bound as arguments and the integer id is concatenated;
            // setting any status other than 'pending' drops the row from the pending queries, and
            // an unknown id changes nothing.
            database.execSQL("UPDATE " + tableName + " SET status = ?, status_message = ? WHERE trx_id = " + trxid,
                    new Object[]{status, statusmessaage});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }

    public void deleteById(int trxId) {
        try {
            database = dbHelper.getWritableDatabase();
            // Deletes at most one row, since trx_id is the primary key; an unknown id deletes
            // nothing.
            database.execSQL(String.format("DELETE FROM " + tableName + " WHERE trx_id = " + trxId));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }

    public void deleteByIds(String ids) {
        try {
            database = dbHelper.getWritableDatabase();
            // ids goes verbatim inside the IN list, so it must be comma-separated numbers, e.g.
            // "4,9" removes rows 4 and 9.
            database.execSQL(String.format("DELETE FROM " + tableName + " WHERE (trx_id) IN (" + ids + ")"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }
}
