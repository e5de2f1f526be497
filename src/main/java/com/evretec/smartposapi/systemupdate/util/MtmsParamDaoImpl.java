/*
 * Reads and writes the mtms_param rows (name, value and remark) through a DBOpenHelper obtained
 * once in the constructor, with every public method synchronized on this instance. get returns
 * only names and values and leaves remarks out. save writes the whole list in one transaction,
 * replacing rows that clash with a uniqueness constraint, and commits only when every insert
 * succeeds.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MtmsParamDao over the mtms_param table. Errors are logged and reported as an empty map or false.
 */
public class MtmsParamDaoImpl implements MtmsParamDao {

    private final Logger logger = Logger.getLogger(MtmsParamDaoImpl.class);
    private final DBOpenHelper openHelper;

    public MtmsParamDaoImpl(Context context) {
        openHelper = DBOpenHelper.getInstance(context);
    }

    @Override
    public synchronized Map<String, String> get() {
        Map<String, String> params = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            cursor = openHelper.getReadableDatabase().rawQuery("select tagname, tagval from mtms_param", new String[0]);
            while (cursor.moveToNext()) {
                params.put(cursor.getString(0), cursor.getString(1));
            }
        } catch (Exception e) {
            // Rows read before the failure are kept, so the returned map can be partial.
            logger.error("读取参数表异常", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return params;
    }

    @Override
    public synchronized boolean save(List<MtmsParam> params) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // An empty list commits nothing and returns true; a null list throws inside the try
            // and gives false.
            for (MtmsParam param : params) {
                ContentValues values = new ContentValues();
                values.put("tagname", param.getTagname());
                values.put("tagval", param.getTagval());
                values.put("remark", param.getRemark());
                if (db.insertWithOnConflict("mtms_param", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    // Returning before setTransactionSuccessful makes endTransaction roll back the
                    // rows already inserted in this call.
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            logger.error("保存参数表异常", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized boolean delete() {
        try {
            // A null where clause removes every row; the result is true even if the table was
            // already empty.
            openHelper.getWritableDatabase().delete("mtms_param", null, null);
            return true;
        } catch (Exception e) {
            logger.error("清空参数表异常", e);
            return false;
        }
    }
}
