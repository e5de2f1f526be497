/*
 * Owns the single SQLite database file for the offline data, which EmiTenureDao and
 * OfflineTransactionDao share through getInstance. On a fresh install onCreate builds the
 * offlinetrxdetails and emitenure tables. When moving from version 1, onUpgrade adds only
 * emitenure, so an upgraded file ends up with the same two tables as a new one. SQLiteOpenHelper
 * calls onUpgrade only when DB_VERSION rises, so any schema change needs a higher version and a
 * matching branch there.
 */
package com.mivanor.wisepad.sdk.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class is used to manage db.
 */
public class OfflineDbHelper extends SQLiteOpenHelper {
    /**
     * Monitor guarding the null check in getInstance.
     */
    public static String LOCK = "dblock";
    /**
     * Database Name
     */
    final static String DB_NAME = "MSwipeOflineData.db";
    /**
     * Database version number
     */
    private final static int DB_VERSION = 2;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static OfflineDbHelper instance;
    /**
     * Context the helper was created with
     */
    Context context = null;

    /**
     * Constructor to call super
     *
     * @param cx
     */
    private OfflineDbHelper(Context cx) {
        // On the first getWritableDatabase, SQLiteOpenHelper compares DB_VERSION with the version
        // stored in the file to decide whether onCreate or onUpgrade runs.
        super(cx, DB_NAME, null, DB_VERSION);
        context = cx;
    }

    /**
     * This method is used to get database instance
     *
     * @param cx
     */

    public static synchronized OfflineDbHelper getInstance(Context cx) {
        // The first caller's context is the one kept; later calls get the same instance whatever
        // context they pass.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new OfflineDbHelper(cx);
            }
        }
        return instance;
    }

    /**
     * This method is used to create table in database
     */

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The trx_id autoincrement gives each stored transaction the id that
        // OfflineTransactionDao's lookup, update and delete methods use; every other column is
        // free text.
        database.execSQL("create table offlinetrxdetails(trx_id integer primary key autoincrement, userId varchar(250), referenceId varchar(250), sessiontoken varchar(250), status varchar(250), status_message varchar(250), trx_type varchar(250),  total_amount varchar(250), card_type varchar(250), trx_date varchar(250), first_six_digits varchar(250), last_four_digits varchar(250), pt_data varchar(250), pn_data varchar(250), tv_data varchar(250),fielda varchar(250), fieldb varchar(250),fieldc varchar(250), fieldd varchar(250), fielde varchar(250),fieldf varchar(250), fieldg varchar(250),fieldh varchar(250), fieldi varchar(250), fieldj varchar(250),extraa varchar(250),extrab varchar(250),extrac varchar(250),extrad varchar(250),extrae varchar(250),extraf varchar(250),extrag varchar(250),extrah varchar(250),extrai varchar(250),extraj varchar(250));");

        // Same statement as the version 1 branch in onUpgrade; the two must stay identical so
        // fresh and upgraded databases match.
        database.execSQL("create table emitenure (tenure integer DEFAULT 0, bank_name varchar(100), bank_emi_code varchar(100), emi_rate varchar(100), payable_amt varchar(100), emi_amt varchar(100), cash_back_rate varchar(100), cash_back_amt varchar(100), item_file_name varchar(100), minAmount varchar(100), maxAmount varchar(100), extraone varchar(5000), extratwo varchar(5000), extrathree varchar(5000), extrafour varchar(5000), extrafive varchar(5000), extrasix varchar(5000), extratseven varchar(5000), extraeight varchar(5000), extranine varchar(5000), extraten varchar(5000));");
    }

    /**
     * This method calls on upgrade.
     *
     * @param database
     * @param oldVersion
     * @param newVersion
     */

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Covers files created at version 1, which lack emitenure; a later version needs its own
        // branch after this one.
        if (oldVersion <= 1) {
            database.execSQL("create table emitenure (tenure integer DEFAULT 0, bank_name varchar(100), bank_emi_code varchar(100), emi_rate varchar(100), payable_amt varchar(100), emi_amt varchar(100), cash_back_rate varchar(100), cash_back_amt varchar(100), item_file_name varchar(100), minAmount varchar(100), maxAmount varchar(100), extraone varchar(5000), extratwo varchar(5000), extrathree varchar(5000), extrafour varchar(5000), extrafive varchar(5000), extrasix varchar(5000), extratseven varchar(5000), extraeight varchar(5000), extranine varchar(5000), extraten varchar(5000));");
        }

    }

}
