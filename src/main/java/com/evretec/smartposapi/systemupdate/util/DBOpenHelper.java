package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The TMS client's SQLite database (mtms.db): its applications (app_info), update tasks
 * (strategy), results (result_log), settings (mtms_param) and state (mtms_config). One helper per
 * application, shared by every DAO.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "mtms.db";
    private static final int DB_VERSION = 1;

    private static DBOpenHelper instance;

    private final Context appContext;

    private DBOpenHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    public static synchronized DBOpenHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != appContext) {
            instance = new DBOpenHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table app_info (id integer primary key autoincrement, programid text, pkgname text,"
                + " type text, version text, paramversion text, mediaversion text, status text, vsn text)");
        db.execSQL("create table strategy (id integer primary key autoincrement, jobid text, programid text,"
                + " type text, version text, mirrors text, mirrorsBackup text, status text, time text,"
                + " upVsnFlag text, upVsn text, upParamFlag text, upParamVsn text, upMediaFlag text,"
                + " upMediaVsn text, updatetime text, md5 text, filename text, savepath text, downloaded text,"
                + " vsn text, md5encry text)");
        db.execSQL("create table result_log (id integer primary key autoincrement, jobid text, programid text,"
                + " type text, version text, result text, begintime text, endtime text, savepath text)");
        db.execSQL("create table mtms_param (id integer primary key autoincrement, tagname text unique,"
                + " tagval text, remark text)");
        db.execSQL("create table mtms_config (id integer primary key autoincrement, tagname text unique,"
                + " tagval text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema so far
    }
}
