/*
 * Reads and writes the name/value rows of mtms_config through a DBOpenHelper obtained once in the
 * constructor, with every public method synchronized on this instance so calls through one object
 * never overlap. Both save methods go through insert, which replaces a row that clashes with a
 * uniqueness constraint instead of failing. The map form wraps all its inserts in one transaction,
 * so they are stored together or not at all, while the single-name save, update and delete each
 * write directly.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * MtmsConfigDao over the mtms_config table (name/value pairs). Errors are logged and reported as
 * null, an empty map or false.
 */
public class MtmsConfigDaoImpl implements MtmsConfigDao {

    private final Logger logger = Logger.getLogger(MtmsConfigDaoImpl.class);
    private final DBOpenHelper openHelper;

    public MtmsConfigDaoImpl(Context context) {
        openHelper = DBOpenHelper.getInstance(context);
    }

    @Override
    public synchronized Map<String, String> get() {
        Map<String, String> config = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            // Columns come back in the order selected, so index 0 is the name and 1 the value.
            cursor = openHelper.getReadableDatabase().rawQuery("select tagname, tagval from mtms_config", new String[0]);
            while (cursor.moveToNext()) {
                config.put(cursor.getString(0), cursor.getString(1));
            }
        } catch (Exception e) {
            // Rows read before the failure stay in the map, so a caller can get a partial map
            // rather than an empty one.
            logger.error("读取配置表异常", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return config;
    }

    @Override
    public synchronized String get(String name) {
        Cursor cursor = null;
        try {
            cursor = openHelper.getReadableDatabase().rawQuery("select tagval from mtms_config where tagname=?",
                    new String[]{name});
            // No matching row gives null, the same as a row whose stored value is null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            logger.error("读取配置项异常:" + name, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public synchronized boolean save(Map<String, String> config) {
        // The database is opened before the try, so a failure here reaches the caller as an
        // exception rather than as false.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> entry : config.entrySet()) {
                if (!insert(db, entry.getKey(), entry.getValue())) {
                    // Leaving before setTransactionSuccessful makes endTransaction roll back: with
                    // three entries and the second insert failing, none of them is kept.
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            logger.error("保存配置表异常", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /** Stores value under name, replacing a value already there. */
    public synchronized boolean save(String name, String value) {
        try {
            return insert(openHelper.getWritableDatabase(), name, value);
        } catch (Exception e) {
            logger.error("保存配置项异常:" + name, e);
            return false;
        }
    }

    @Override
    public synchronized boolean update(String name, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put("tagval", value);
            // update returns the number of rows changed, so a name not yet stored gives false and
            // nothing is created; save(name, value) adds it.
            return openHelper.getWritableDatabase().update("mtms_config", values, "tagname=?", new String[]{name}) > 0;
        } catch (Exception e) {
            logger.error("更新配置项异常:" + name, e);
            return false;
        }
    }

    @Override
    public synchronized boolean delete() {
        try {
            // A null where clause removes every row; the count is ignored, so an already empty
            // table still gives true.
            openHelper.getWritableDatabase().delete("mtms_config", null, null);
            return true;
        } catch (Exception e) {
            logger.error("清空配置表异常", e);
            return false;
        }
    }

    private static boolean insert(SQLiteDatabase db, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("tagname", name);
        values.put("tagval", value);
        return db.insertWithOnConflict("mtms_config", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }
}
