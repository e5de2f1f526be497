/*
 * Persists upgrade result records in the SQLite table result_log through the shared DBOpenHelper.
 * Every method is synchronized on the DAO instance, so calls through one instance run one at a
 * time; separate instances are not serialized by this. Reads map the nine selected columns in a
 * fixed order into ResultLog. Writes log exceptions through log4j and return false. A write
 * returns true only when both the SQL and the following CommonHelper.flush() complete.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作升级结果日志
 */
public class ResultLogDaoImpl implements ResultLogDao {
	private DBOpenHelper openHelper;
	private Context context;
	private final Logger logger = Logger.getLogger(ResultLogDaoImpl.class);

	public ResultLogDaoImpl(Context context) {
		this.context = context;
		// The helper comes from DBOpenHelper.getInstance, so instances created with the same
		// context share it.
		openHelper = DBOpenHelper.getInstance(context);
	}

	/**
	 * Returns the row with the lowest id, or null when the table is empty or the query fails. The
	 * database is opened inside the try, so an open failure is also logged and returns null.
	 */
	@Override
	public synchronized ResultLog getFirst() {
		Cursor rs = null;
		ResultLog log = null;
		try {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			rs = db.rawQuery(
					"select id, jobid, programid, type, version, result, begintime, endtime,savepath from result_log order by id asc",
					new String[0]);
			if (rs != null && rs.getCount() > 0 && rs.moveToFirst()) {
				log = new ResultLog();
				log.setId(rs.getInt(0));
				log.setJobid(rs.getString(1));
				log.setProgramid(rs.getString(2));
				log.setType(rs.getString(3));
				log.setVersion(rs.getString(4));
				log.setResult(rs.getString(5));
				log.setBegintime(rs.getString(6));
				log.setEndtime(rs.getString(7));
				log.setSavePath(rs.getString(8));
			}
		} catch (Exception e) {
			logger.error("getFirst得到第一条结果记录失败", e);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return log;
	}

	/**
	 * Returns all rows in ascending id order, or an empty list when there are none. Here the
	 * database is opened outside the try, so an open failure propagates to the caller.
	 */
	@Override
	public synchronized List<ResultLog> getAll() {
		List<ResultLog> list = new ArrayList<ResultLog>();
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor rs = null;
		try {
			rs = db.rawQuery(
					"select id, jobid, programid, type, version, result, begintime, endtime,savepath from result_log order by id asc",
					new String[0]);
			if (rs != null && rs.getCount() > 0) {
				// A new cursor sits before the first row, so moveToNext visits each row once. A
				// failure midway returns the rows read so far.
				while (rs.moveToNext()) {
					ResultLog log = new ResultLog();
					log.setId(rs.getInt(0));
					log.setJobid(rs.getString(1));
					log.setProgramid(rs.getString(2));
					log.setType(rs.getString(3));
					log.setVersion(rs.getString(4));
					log.setResult(rs.getString(5));
					log.setBegintime(rs.getString(6));
					log.setEndtime(rs.getString(7));
					log.setSavePath(rs.getString(8));
					list.add(log);
				}
			}
		} catch (Exception e) {
			logger.error("得到日志列表出现异常" + e.toString());
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		return list;

	}

	/**
	 * Returns the earliest row, by id, whose programid, type and version all equal the arguments,
	 * or null. The values are bound as parameters, not concatenated into the SQL.
	 */
	@Override
	public synchronized ResultLog getFirstLogByProAndType(String pkg,
			String type, String version) { // 根据软件包名和类型获取指定一次升级记录
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor rs = null;
		ResultLog log = null;
		try {
			rs = db.rawQuery(
					"select id, jobid, programid, type, version, result, begintime, endtime,savepath from result_log where programid=? and type=? and version=? order by id asc",
					new String[] { pkg, type, version });
			if (rs != null && rs.getCount() > 0) {
				if (rs.moveToFirst()) {
					log = new ResultLog();
					log.setId(rs.getInt(0));
					log.setJobid(rs.getString(1));
					log.setProgramid(rs.getString(2));
					log.setType(rs.getString(3));
					log.setVersion(rs.getString(4));
					log.setResult(rs.getString(5));
					log.setBegintime(rs.getString(6));
					log.setEndtime(rs.getString(7));
					log.setSavePath(rs.getString(8));
				}
			}
		} catch (Exception e) {
			logger.error("getFirstLogByProAndType得到结果记录失败", e);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		return log;

	}

	/**
	 * The id is not inserted, so any id already on log is ignored and the table supplies one.
	 */
	@Override
	public synchronized boolean save(ResultLog log) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		boolean isSuccess = false;
		try {
			db.execSQL(
					"insert into result_log(jobid, programid, type, version, result, begintime, endtime,savepath) values(?,?,?,?,?,?,?,?)",
					new Object[] { log.getJobid(), log.getProgramid(),
							log.getType(), log.getVersion(), log.getResult(),
							log.getBegintime(), log.getEndtime(),
							log.getSavePath() });
			CommonHelper.flush();
			isSuccess = true;
		} catch (Exception e) {
			logger.error("保存ResultLog异常", e);
		}
		return isSuccess;
	}

	/**
	 * Overwrites all eight data columns of the row whose id equals log.getId(), including with
	 * nulls. Because execSQL reports no row count, an id that matches nothing still returns true.
	 */
	@Override
	public synchronized boolean update(ResultLog log) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		boolean isSuccess = false;
		try {
			db.execSQL(
					"update result_log set jobid=?, programid=?, type=?, version=?, result=?, begintime=?, endtime=?,savepath=? where id=?",
					new Object[] { log.getJobid(), log.getProgramid(),
							log.getType(), log.getVersion(), log.getResult(),
							log.getBegintime(), log.getEndtime(),
							log.getSavePath(), log.getId() });
			CommonHelper.flush();
			isSuccess = true;
		} catch (Exception e) {
			logger.error("更新ResultLog异常", e);
		}
		return isSuccess;
	}

	/**
	 * Only log.getId() is used to pick the row.
	 */
	@Override
	public synchronized boolean delete(ResultLog log) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		boolean isSuccess = false;
		try {
			db.execSQL("delete from result_log where id=?",
					new Object[] { log.getId() });
			CommonHelper.flush();
			isSuccess = true;
		} catch (Exception e) {
			logger.error("删除ResultLog异常", e);
		}
		return isSuccess;
	}

	/**
	 * Removes every row from result_log.
	 */
	@Override
	public synchronized boolean delete() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		boolean isSuccess = false;
		try {
			db.execSQL("delete from result_log", new Object[0]);
			CommonHelper.flush();
			isSuccess = true;
		} catch (Exception e) {
			logger.error("删除ResultLog表数据异常", e);
		}
		return isSuccess;
	}

}
