/*
 * Stores and reads application records in the SQLite table app_info, one row per program id and
 * type, with package name, version, parameter version, media version, status and vsn columns. Each
 * lookup runs a parameterized query, copies cursor columns into AppInfo objects by position, and
 * closes the cursor in a finally block. Every write calls CommonHelper.flush after its SQL
 * succeeds, and the list writes wrap all their statements in one transaction. Exceptions are
 * logged and swallowed, so callers see null or false rather than a thrown error.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class AppInfoDaoImpl implements AppInfoDao {

	private final Logger logger = Logger.getLogger(AppInfoDaoImpl.class);
	private Context context;
	/**
	 * Source of the readable and writable databases used by every method, obtained once in the
	 * constructor.
	 */
	private DBOpenHelper openHelper;

	public AppInfoDaoImpl(Context context) {
		this.context = context;
		openHelper = DBOpenHelper.getInstance(context);
	}

	@Override
	public synchronized AppInfo getByProgramId(String programId, String type) {
		AppInfo appinfo = null;
		Cursor cursor = null;
		try {
			// Values go in as bound arguments, so a programId containing quotes is compared
			// literally rather than altering the SQL.
			cursor = openHelper.getReadableDatabase().rawQuery("select id, programid, pkgname, type, version ,paramversion, mediaversion,status from app_info where programid=? and type=?",
					new String[] { programId, type });
			if (cursor != null && cursor.getCount() > 0) {
				// Only the first matching row is copied; with no ORDER BY, SQLite does not fix
				// which row that is if several match.
				if (cursor.moveToFirst()) {
					appinfo = new AppInfo();
					appinfo.setId(cursor.getInt(0));
					appinfo.setProgramid(cursor.getString(1));
					appinfo.setPkgname(cursor.getString(2));
					appinfo.setType(cursor.getString(3));
					appinfo.setVersion(cursor.getString(4));
					appinfo.setParamVersion(cursor.getString(5));
					appinfo.setMediaVersion(cursor.getString(6));
					appinfo.setStatus(cursor.getString(7));
				}
			}
		} catch (Exception e) {
			logger.error("根据ProgramId和type得到应用出现异常" + e.toString());
		} finally {
			// Closing in finally releases the cursor on the normal path and after a logged
			// exception alike.
			cursor.close();
		}
		return appinfo;
	}

	@Override
	public boolean isExistApp(String programid, String version) {

		android.database.sqlite.SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select id from app_info  where programid=? and version=?", new String[] { programid, version });
			if (cursor == null) {
				return false;
			}
			if (cursor.getCount() > 0)
				return true;
		} catch (Exception e) {
			logger.error("根据programid、版本号判断该应用是否已经存在出现异常" + e.toString());
		} finally {
			cursor.close();
		}
		return false;
	}

	@Override
	public synchronized AppInfo getByPkgName(String pkgname, String type) {
		AppInfo appinfo = null;
		Cursor cursor = null;
		try {
			cursor = openHelper.getReadableDatabase().rawQuery("select id, programid, pkgname, type, version,paramversion, mediaversion,status from app_info where pkgname=? and type=?",
					new String[] { pkgname, type });
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					appinfo = new AppInfo();
					appinfo.setId(cursor.getInt(0));
					appinfo.setProgramid(cursor.getString(1));
					appinfo.setPkgname(cursor.getString(2));
					appinfo.setType(cursor.getString(3));
					appinfo.setVersion(cursor.getString(4));
					appinfo.setParamVersion(cursor.getString(5));
					appinfo.setMediaVersion(cursor.getString(6));
					appinfo.setStatus(cursor.getString(7));
				}
			}
		} catch (Exception e) {
			logger.error("根据包名和类型得到应用出现异常" + e.toString());
		} finally {
			cursor.close();
		}
		return appinfo;
	}

	@Override
	public synchronized AppInfo getByProgramId(String programId) {
		AppInfo appinfo = null;
		Cursor cursor = null;
		try {
			cursor = openHelper.getReadableDatabase().rawQuery("select id, programid, pkgname, type, version,paramversion, mediaversion,status,vsn from app_info where programid=?", new String[] { programId });
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					appinfo = new AppInfo();
					appinfo.setId(cursor.getInt(0));
					appinfo.setProgramid(cursor.getString(1));
					appinfo.setPkgname(cursor.getString(2));
					appinfo.setType(cursor.getString(3));
					appinfo.setVersion(cursor.getString(4));
					appinfo.setParamVersion(cursor.getString(5));
					appinfo.setMediaVersion(cursor.getString(6));
					appinfo.setStatus(cursor.getString(7));
					appinfo.setVsn(cursor.getString(8));
				}
			}
		} catch (Exception e) {
			logger.error("根据ProgramId得到应用出现异常" + e.toString());
		} finally {
			cursor.close();
		}

		return appinfo;
	}

	@Override
	public synchronized List<AppInfo> getByPkgName(String pkgname) {
		List<AppInfo> list = null;
		Cursor cursor = null;
		try {
			cursor = openHelper.getReadableDatabase().rawQuery("select id, programid, pkgname, type, version,paramversion, mediaversion,status from app_info where pkgname=?",
					new String[] { pkgname });
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<AppInfo>();
				// A fresh cursor sits before the first row, so moveToNext visits each row once,
				// starting at the first.
				while (cursor.moveToNext()) {
					AppInfo appinfo = new AppInfo();
					appinfo.setId(cursor.getInt(0));
					appinfo.setProgramid(cursor.getString(1));
					appinfo.setPkgname(cursor.getString(2));
					appinfo.setType(cursor.getString(3));
					appinfo.setVersion(cursor.getString(4));
					appinfo.setParamVersion(cursor.getString(5));
					appinfo.setMediaVersion(cursor.getString(6));
					appinfo.setStatus(cursor.getString(7));
					list.add(appinfo);
				}
			}
		} catch (Exception e) {
			logger.error("根据包名得到应用出现异常" + e.toString());
		} finally {
			cursor.close();
		}
		return list;
	}

	@Override
	public synchronized List<AppInfo> getByType(String type) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		List<AppInfo> list = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select id, programid, pkgname, type, version,paramversion, mediaversion,status from app_info where type=?", new String[] { type });
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<AppInfo>();
				while (cursor.moveToNext()) {
					AppInfo appinfo = new AppInfo();
					appinfo.setId(cursor.getInt(0));
					appinfo.setProgramid(cursor.getString(1));
					appinfo.setPkgname(cursor.getString(2));
					appinfo.setType(cursor.getString(3));
					appinfo.setVersion(cursor.getString(4));
					appinfo.setParamVersion(cursor.getString(5));
					appinfo.setMediaVersion(cursor.getString(6));
					appinfo.setStatus(cursor.getString(7));
					list.add(appinfo);
				}
			}
		} catch (Exception e) {
			logger.error("根据类型得到应用列表出现异常" + e.toString());
		} finally {
			cursor.close();
		}
		return list;
	}

	@Override
	public synchronized List<AppInfo> get() {
		List<AppInfo> list = new ArrayList<AppInfo>();
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select id, programid, pkgname, type, version,paramversion, mediaversion,status from app_info", new String[] {});
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<AppInfo>();
				while (cursor.moveToNext()) {
					AppInfo appinfo = new AppInfo();
					appinfo.setId(cursor.getInt(0));
					appinfo.setProgramid(cursor.getString(1));
					appinfo.setPkgname(cursor.getString(2));
					appinfo.setType(cursor.getString(3));
					appinfo.setVersion(cursor.getString(4));
					appinfo.setParamVersion(cursor.getString(5));
					appinfo.setMediaVersion(cursor.getString(6));
					appinfo.setStatus(cursor.getString(7));
					list.add(appinfo);
				}
			}
		} catch (Exception e) {
			logger.error("得到应用列表出现异常" + e.toString());
		} finally {
			cursor.close();
		}
		return list;
	}

	@Override
	public synchronized boolean save(AppInfo app) {
		boolean success = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			db.execSQL("insert into app_info(programid, pkgname, type,version, paramversion, mediaversion,status,  vsn) values(?,?,?,?,?,?,?,?)",
					new Object[] { app.getProgramid(), app.getPkgname(), app.getType(), app.getVersion(), app.getParamVersion(), app.getMediaVersion(), app.getStatus(), app.getVsn() });
			// Reached only after the insert succeeds.
			CommonHelper.flush();
		} catch (Exception e) {
			logger.error("保存AppInfo异常", e);
			success = false;
		}
		return success;

	}

	@Override
	public synchronized boolean save(List<AppInfo> appinfoList) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (AppInfo app : appinfoList) {
				db.execSQL("insert into app_info(programid, pkgname, type, version,paramversion, mediaversion,status, vsn) values(?,?,?,?,?,?,?,?)",
						new Object[] { app.getProgramid(), app.getPkgname(), app.getType(), app.getVersion(), app.getParamVersion(), app.getMediaVersion(), app.getStatus(), app.getVsn() });
			}
			db.setTransactionSuccessful();
			CommonHelper.flush();
		} catch (Exception e) {
			logger.error("AppInfo批量入库异常", e);
			// Returning here still runs the finally block, and because setTransactionSuccessful
			// was skipped, endTransaction rolls the batch back.
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	@Override
	public synchronized boolean update(AppInfo app) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		boolean success = true;
		try {
			db.execSQL("update app_info set programid=?, pkgname=?, type=?, version=?, mediaversion=?,status=?, vsn=? where id=?", new Object[] { app.getProgramid(), app.getPkgname(),
					app.getType(), app.getVersion(), app.getMediaVersion(), app.getStatus(), app.getVsn(), app.getId() });
			CommonHelper.flush();
		} catch (Exception e) {
			logger.error("更新AppInfo异常", e);
			success = false;
		}
		return success;
	}

	@Override
	public synchronized boolean update(List<AppInfo> appinfoList) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		boolean success = true;
		try {
			db.beginTransaction();
			for (AppInfo app : appinfoList) {
				db.execSQL("update app_info set programid=?, pkgname=?, type=?, version=?,paramversion=?, mediaversion=?,status=?, vsn=? where id=?", new Object[] { app.getProgramid(),
						app.getPkgname(), app.getType(), app.getVersion(), app.getParamVersion(), app.getMediaVersion(), app.getStatus(), app.getVsn(), app.getId() });
			}
			db.setTransactionSuccessful();
			CommonHelper.flush();
		} catch (Exception e) {
			logger.error("AppInfo批量更新异常", e);
			success = false;
		} finally {
			db.endTransaction();
		}
		return success;
	}

	@Override
	public synchronized boolean updateParam(String programid, String type, String paramVersion) {
		boolean success = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			db.execSQL("update app_info set paramversion=? where programid=? and type=?", new Object[] { paramVersion, programid, type });
			CommonHelper.flush();
		} catch (Exception e) {
			logger.error("更新AppInfo异常，updateParam", e);
			success = false;
		}
		return success;
	}

	@Override
	public synchronized boolean updateVersion(String programid, String type, String version) {
		boolean success = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			db.execSQL("update app_info set version=? where programid=? and type=?", new Object[] { version, programid, type });
			CommonHelper.flush();
		} catch (Exception e) {
			logger.error("updateVersion更新AppInfo异常", e);
			success = false;
		}
		return success;
	}

	@Override
	public synchronized boolean update(String programid, String type, AppInfo app) {
		boolean success = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			db.execSQL("update app_info set pkgname=?, version=?, vsn=? where programid=? and type=?", new Object[] { app.getPkgname(), app.getVersion(), app.getVsn(), programid, type });
			CommonHelper.flush();
		} catch (Exception e) {
			logger.error("update更新AppInfo异常", e);
			success = false;
		}
		return success;
	}

	@Override
	public synchronized boolean delete(AppInfo app) {
		boolean success = false;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			db.execSQL("delete from app_info where id=?", new Object[] { app.getId() });
			CommonHelper.flush();
			success = true;
		} catch (Exception e) {
			logger.error("删除AppInfo异常", e);
		}
		return success;

	}

	@Override
	public synchronized boolean deleteByProgramId(String programId) {
		boolean success = false;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			db.execSQL("delete from app_info where programid=?", new Object[] { programId });
			CommonHelper.flush();
			success = true;
		} catch (Exception e) {
			logger.error("deleteByProgramId删除AppInfo异常", e);
		}
		return success;

	}

	@Override
	public synchronized boolean deleteByType(String type) {
		boolean success = false;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			db.execSQL("delete from app_info where type=?", new Object[] { type });
			CommonHelper.flush();
			success = true;
		} catch (Exception e) {
			logger.error("deleteByType删除AppInfo异常", e);
		}
		return success;
	}

	@Override
	public synchronized boolean delete(String programid, String type) {
		boolean success = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			db.execSQL("delete from app_info where programid=? and type=?", new Object[] { programid, type });
			CommonHelper.flush();
		} catch (Exception e) {
			logger.error("delete(String programid, String type)删除AppInfo异常", e);
			success = false;
		}
		return success;

	}

	@Override
	public synchronized boolean delete() {
		boolean success = false;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			db.execSQL("delete from app_info", new Object[] {});
			CommonHelper.flush();
			success = true;
		} catch (Exception e) {
			logger.error("删除AppInfo整个表异常", e);
		}
		return success;
	}

	@Override
	public synchronized boolean delete(List<AppInfo> appInfoList) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (AppInfo app : appInfoList) {
				db.execSQL("delete from app_info where id=?", new Object[] { app.getId() });
			}
			db.setTransactionSuccessful();
			CommonHelper.flush();
		} catch (Exception e) {
			logger.error("AppInfo批量删除异常", e);
			return false;
		} finally {
			db.endTransaction();
		}
		return true;

	}

}
