/*
 * Stores and reads update strategy records in a SQLite table named strategy, through a database
 * handle taken from DBOpenHelper. The read methods map each cursor row onto a Strategy by
 * position, in the order of their select list, while the write methods bind Strategy getters to
 * insert, update and delete statements; each write that does not throw is followed by
 * CommonHelper.flush(). Every data method except save(Strategy) is synchronized on the DAO
 * instance, so calls through one instance run one at a time. Failures are caught and logged rather
 * than thrown, so callers learn of them only through null, empty, false or -1 results.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新任务数据操作类
 */
public class StrategyDaoImpl implements StrategyDao {

	// 得到写日志的对象
	private final Logger logger = Logger.getLogger(StrategyDaoImpl.class);

	/**
	 * Set once in the constructor and used by every method to obtain a readable or writable
	 * database.
	 */
	private DBOpenHelper openhelper;
	@SuppressWarnings("unused")
	private Context context;

	/**
	 * Keeps the context and takes the helper from DBOpenHelper.getInstance(context); the database
	 * itself is requested inside each method on every call.
	 */
	public StrategyDaoImpl(Context context) {
		this.context = context;
		openhelper = DBOpenHelper.getInstance(context);
	}
	
	/**
	 * Looks up the strategy matching all three of programid, version and md5; if several match,
	 * only the first row the query returns is used. Returns null both when nothing matches and
	 * when the query throws, so a null result does not tell a caller which happened.
	 */
	public synchronized Strategy getStrategy(String programid,String version,String md5){
		SQLiteDatabase db = openhelper.getReadableDatabase();
		Cursor cursor = null;
		Strategy st= null;
		try {
			cursor = db.rawQuery("select id, jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded,md5encry from strategy "
					+ " where programid=? and version=? and md5=?", new String[] { programid,version, md5 });
			// A count above zero guarantees moveToFirst() succeeds, so st is built only when a row
			// exists.
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					st = new Strategy();
					// Indexes follow the select list: 0 is id, 16 md5, 20 md5encry; adding or
					// reordering a column in the query means shifting these indexes to match.
					st.setId(cursor.getInt(0));
					st.setJobid(cursor.getString(1));
					st.setProgramid(cursor.getString(2));
					st.setType(cursor.getString(3));
					st.setVersion(cursor.getString(4));
					st.setMirrors(cursor.getString(5));
					st.setMirrorsBackup(cursor.getString(6));
					st.setStatus(cursor.getString(7));
					st.setTime(cursor.getString(8));
					st.setUpVsnFlag(cursor.getString(9));
					st.setUpVsn(cursor.getString(10));
					st.setUpParamFlag(cursor.getString(11));
					st.setUpParamVsn(cursor.getString(12));
					st.setUpMediaFlag(cursor.getString(13));
					st.setUpMediaVsn(cursor.getString(14));
					st.setUpdatetime(cursor.getString(15));
					st.setMd5(cursor.getString(16));
					st.setFilename(cursor.getString(17));
					st.setSavepath(cursor.getString(18));
					st.setDownloaded(cursor.getString(19));
					st.setMd5encry(cursor.getString(20));
				}
			}
		} catch (Exception e) {
			logger.error("根据programid、版本号、md5值获取策略出现异常" + e.toString());
		} finally {
			// Closing in finally releases the cursor on success, on no match and after a caught
			// exception; if rawQuery itself threw, cursor is still null and is skipped.
			if (cursor != null) {
				cursor.close();
			}
		}
		return st;
	}

	/**
	 * 获取某个编码的所有更新策略
	 */
	public synchronized List<Strategy> getStrategyByprogramid(String programid) {
		// Returns every row for the programid ordered by updatetime, then type descending, then
		// vsn. The list is created only when at least one row comes back, so the caller receives
		// null, not an empty list, when there are no rows or the query itself fails.
		Cursor cursor = null;
		List<Strategy> list = null;
		try {
			SQLiteDatabase db = openhelper.getReadableDatabase();
			cursor = db.rawQuery("select id, jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded,md5encry from strategy"
					+ " where  programid = ?" + "order by updatetime asc, type desc, vsn asc",
					new String[] { programid });
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<Strategy>();
				// The cursor starts before the first row, so moveToNext() both advances and
				// reports the end; with 3 rows it returns true three times and the loop adds 3
				// strategies.
				while (cursor.moveToNext()) {
					Strategy st = new Strategy();
					st.setId(cursor.getInt(0));
					st.setJobid(cursor.getString(1));
					st.setProgramid(cursor.getString(2));
					st.setType(cursor.getString(3));
					st.setVersion(cursor.getString(4));
					st.setMirrors(cursor.getString(5));
					st.setMirrorsBackup(cursor.getString(6));
					st.setStatus(cursor.getString(7));
					st.setTime(cursor.getString(8));
					st.setUpVsnFlag(cursor.getString(9));
					st.setUpVsn(cursor.getString(10));
					st.setUpParamFlag(cursor.getString(11));
					st.setUpParamVsn(cursor.getString(12));
					st.setUpMediaFlag(cursor.getString(13));
					st.setUpMediaVsn(cursor.getString(14));
					st.setUpdatetime(cursor.getString(15));
					st.setMd5(cursor.getString(16));
					st.setFilename(cursor.getString(17));
					st.setSavepath(cursor.getString(18));
					st.setDownloaded(cursor.getString(19));
					st.setMd5encry(cursor.getString(20));
					list.add(st);
				}
			}
		} catch (Exception e) {
			logger.error("根据programid得到应用更新策略失败" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * 判断某个策略是否已存在
	 */
	public synchronized Boolean isStrategyExists(String programid,String version,String md5)  {
		// Selects only id since existence is all that is needed. Returns true as soon as one or
		// more rows match; the finally block still closes the cursor before that return completes.
		// False covers both no match and a caught exception.
		SQLiteDatabase db = openhelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select id from strategy "
					+ " where programid=? and version=? and md5=?",
					new String[] { programid,version,md5 });
			if (cursor != null && cursor.getCount() > 0) {return true;}
		} catch (Exception e) {
			logger.error("根据programid、版本号、md5值判断该策略是否已经存在出现异常" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * 获取appTask中第一个数据
	 */
	public synchronized Strategy getFirst(String type) {
		// Returns the earliest row, by updatetime, then type ascending, then vsn, whose downloaded
		// column equals the argument named type. The select list stops at downloaded, so md5encry
		// stays unset on the returned Strategy. Null means no matching row or a failed query.
		Cursor cursor = null;
		Strategy st = null;
		try {
			SQLiteDatabase db = openhelper.getReadableDatabase();
			cursor = db.rawQuery("select id, jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded from strategy"
					+ " where downloaded=? order by updatetime asc, type asc, vsn asc", new String[] { type });
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					st = new Strategy();
					st.setId(cursor.getInt(0));
					st.setJobid(cursor.getString(1));
					st.setProgramid(cursor.getString(2));
					st.setType(cursor.getString(3));
					st.setVersion(cursor.getString(4));
					st.setMirrors(cursor.getString(5));
					st.setMirrorsBackup(cursor.getString(6));
					st.setStatus(cursor.getString(7));
					st.setTime(cursor.getString(8));
					st.setUpVsnFlag(cursor.getString(9));
					st.setUpVsn(cursor.getString(10));
					st.setUpParamFlag(cursor.getString(11));
					st.setUpParamVsn(cursor.getString(12));
					st.setUpMediaFlag(cursor.getString(13));
					st.setUpMediaVsn(cursor.getString(14));
					st.setUpdatetime(cursor.getString(15));
					st.setMd5(cursor.getString(16));
					st.setFilename(cursor.getString(17));
					st.setSavepath(cursor.getString(18));
					st.setDownloaded(cursor.getString(19));
				}
			}
		} catch (Exception e) {
			logger.error("得到更新策略失败" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return st;
	}

	/**
	 * Unlike the other list readers, starts with an empty list, so no matching rows or a failed
	 * query yields an empty list rather than null; a failure partway through the loop returns the
	 * strategies read before it.
	 */
	public synchronized List<Strategy> getAppTask(String downloaded) {
		List<Strategy> list = new ArrayList<Strategy>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = openhelper.getReadableDatabase();
			cursor = db.rawQuery("select id, jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded,md5encry from strategy"
					+ " where  downloaded = ?" + "order by updatetime asc, type desc, vsn asc",
					new String[] { downloaded });
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					Strategy st = new Strategy();
					st.setId(cursor.getInt(0));
					st.setJobid(cursor.getString(1));
					st.setProgramid(cursor.getString(2));
					st.setType(cursor.getString(3));
					st.setVersion(cursor.getString(4));
					st.setMirrors(cursor.getString(5));
					st.setMirrorsBackup(cursor.getString(6));
					st.setStatus(cursor.getString(7));
					st.setTime(cursor.getString(8));
					st.setUpVsnFlag(cursor.getString(9));
					st.setUpVsn(cursor.getString(10));
					st.setUpParamFlag(cursor.getString(11));
					st.setUpParamVsn(cursor.getString(12));
					st.setUpMediaFlag(cursor.getString(13));
					st.setUpMediaVsn(cursor.getString(14));
					st.setUpdatetime(cursor.getString(15));
					st.setMd5(cursor.getString(16));
					st.setFilename(cursor.getString(17));
					st.setSavepath(cursor.getString(18));
					st.setDownloaded(cursor.getString(19));
					st.setMd5encry(cursor.getString(20));
					list.add(st);
				}
			}
		} catch (Exception e) {
			logger.error("根据downloaded类型得到应用更新策略失败" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Filters on both upParamFlag and downloaded, binding the two arguments in that order to the
	 * two placeholders. Returns null for no rows or a failed query, otherwise the rows in the same
	 * order as getAppTask.
	 */
	public synchronized List<Strategy> getParamTask(String upParamFlag,String downloaded) {
		Cursor cursor = null;
		List<Strategy> list = null;
		try {
			SQLiteDatabase db = openhelper.getReadableDatabase();
			cursor = db.rawQuery("select id, jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded,md5encry from strategy"
					+ " where  upParamFlag = ? and downloaded = ?order by updatetime asc, type desc, vsn asc",
					new String[] { upParamFlag,downloaded });
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<Strategy>();
				while (cursor.moveToNext()) {
					Strategy st = new Strategy();
					st.setId(cursor.getInt(0));
					st.setJobid(cursor.getString(1));
					st.setProgramid(cursor.getString(2));
					st.setType(cursor.getString(3));
					st.setVersion(cursor.getString(4));
					st.setMirrors(cursor.getString(5));
					st.setMirrorsBackup(cursor.getString(6));
					st.setStatus(cursor.getString(7));
					st.setTime(cursor.getString(8));
					st.setUpVsnFlag(cursor.getString(9));
					st.setUpVsn(cursor.getString(10));
					st.setUpParamFlag(cursor.getString(11));
					st.setUpParamVsn(cursor.getString(12));
					st.setUpMediaFlag(cursor.getString(13));
					st.setUpMediaVsn(cursor.getString(14));
					st.setUpdatetime(cursor.getString(15));
					st.setMd5(cursor.getString(16));
					st.setFilename(cursor.getString(17));
					st.setSavepath(cursor.getString(18));
					st.setDownloaded(cursor.getString(19));
					st.setMd5encry(cursor.getString(20));
					list.add(st);
				}
			}
		} catch (Exception e) {
			logger.error("根据downloaded类型得到参数更新策略失败" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Reads the whole table with no filter, passing an empty argument array because the statement
	 * has no placeholders. md5encry is not selected, so it is left unset on each result; null is
	 * returned when the table is empty or the query fails.
	 */
	public synchronized List<Strategy> get() {
		Cursor cursor = null;
		List<Strategy> list = null;
		try {
			SQLiteDatabase db = openhelper.getReadableDatabase();
			cursor = db.rawQuery("select id, jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded from strategy"
					+ " order by updatetime asc, type desc, vsn asc", new String[] {});
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<Strategy>();
				while (cursor.moveToNext()) {
					Strategy st = new Strategy();
					st.setId(cursor.getInt(0));
					st.setJobid(cursor.getString(1));
					st.setProgramid(cursor.getString(2));
					st.setType(cursor.getString(3));
					st.setVersion(cursor.getString(4));
					st.setMirrors(cursor.getString(5));
					st.setMirrorsBackup(cursor.getString(6));
					st.setStatus(cursor.getString(7));
					st.setTime(cursor.getString(8));
					st.setUpVsnFlag(cursor.getString(9));
					st.setUpVsn(cursor.getString(10));
					st.setUpParamFlag(cursor.getString(11));
					st.setUpParamVsn(cursor.getString(12));
					st.setUpMediaFlag(cursor.getString(13));
					st.setUpMediaVsn(cursor.getString(14));
					st.setUpdatetime(cursor.getString(15));
					st.setMd5(cursor.getString(16));
					st.setFilename(cursor.getString(17));
					st.setSavepath(cursor.getString(18));
					st.setDownloaded(cursor.getString(19));
					list.add(st);
				}
			}
		} catch (Exception e) {
			logger.error("得到更新策略列表失败" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Inserts one row built from the strategy's getters; id is left out so the database assigns
	 * it, and that row id is returned. SQLiteDatabase.insert reports its own failure as -1, and
	 * the initial -1 is kept if an exception is caught, so a negative result means nothing was
	 * stored. Unlike the other data methods this one is not synchronized.
	 */
	public long save(Strategy st) {
		SQLiteDatabase db = openhelper.getWritableDatabase();
		long id = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("jobid", st.getJobid());
			values.put("programid", st.getProgramid());
			values.put("type", st.getType());
			values.put("version", st.getVersion());
			values.put("mirrors", st.getMirrors());
			values.put("mirrorsBackup", st.getMirrorsBackup());
			values.put("status", st.getStatus());
			values.put("time", st.getTime());
			values.put("upVsnFlag", st.getUpVsnFlag());
			values.put("upVsn", st.getUpVsn());
			values.put("upParamFlag", st.getUpParamFlag());
			values.put("upParamVsn", st.getUpParamVsn());
			values.put("upMediaFlag", st.getUpMediaFlag());
			values.put("upMediaVsn", st.getUpMediaVsn());
			values.put("updatetime", st.getUpdatetime());
			values.put("md5", st.getMd5());
			values.put("filename", st.getFilename());
			values.put("savepath", st.getSavepath());
			values.put("downloaded", st.getDownloaded());
			values.put("vsn", st.getVsn());
			values.put("md5encry", st.getMd5encry());

			// Passing null as the second argument is allowed because values always holds at least
			// one column.
			id = db.insert("strategy", null, values);
			CommonHelper.flush();
		} catch (Exception e) {
			logger.error("保存Strategy异常", e);
		}
		return id;
	}

	/**
	 * Inserts all strategies inside one transaction, so they are stored together or not at all.
	 * With three items where the second insert throws, setTransactionSuccessful() is never
	 * reached, endTransaction() in finally rolls the first insert back, and false is returned. An
	 * empty list commits nothing and returns true.
	 */
	public synchronized boolean save(List<Strategy> list) {
		boolean isSuccess = false;
		SQLiteDatabase db = null;
		try {
			db = openhelper.getWritableDatabase();
			db.beginTransaction();

			// The twenty placeholders match the twenty columns named in order; md5encry is not
			// among them, so rows saved here get no value for it from the strategy.
			for (Strategy st : list) {
				db.execSQL("insert into strategy(jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,"
						+ "upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded, vsn) "
						+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { st.getJobid(), st.getProgramid(), st.getType(), st.getVersion(),
								st.getMirrors(), st.getMirrorsBackup(), st.getStatus(), st.getTime(), st.getUpVsnFlag(),
								st.getUpVsn(), st.getUpParamFlag(), st.getUpParamVsn(), st.getUpMediaFlag(),
								st.getUpMediaVsn(), st.getUpdatetime(), st.getMd5(), st.getFilename(), st.getSavepath(),
								st.getDownloaded(), st.getVsn() });
			}

			db.setTransactionSuccessful();
			CommonHelper.flush();
			isSuccess = true;
		} catch (Exception e) {
			logger.error("批量保存Strategy异常", e);
			isSuccess = false;
		} finally {
			if (db != null) {
				// endTransaction() commits only if setTransactionSuccessful() ran and otherwise
				// rolls back; it runs in finally so the transaction is closed on every path once
				// begun.
				db.endTransaction();
			}
		}
		return isSuccess;
	}

	/**
	 * Rewrites every listed column of each row whose id matches the strategy's id, all in one
	 * transaction with the same all-or-nothing outcome as the batch save. The id is bound last, to
	 * the where placeholder. A strategy whose id matches no row changes nothing and is not
	 * reported as a failure.
	 */
	public synchronized boolean update(List<Strategy> list) {
		boolean isSuccess = false;
		SQLiteDatabase db = null;
		try {
			db = openhelper.getWritableDatabase();
			db.beginTransaction();

			for (Strategy st : list) {
				db.execSQL(
						"update strategy " + "set " + "jobid=?, "
								+ "programid=?, " + "type=?, " + "version=?, "
								+ "mirrors=?," + "mirrorsBackup=?," + "status=?,"
								+ "time=?," + "upVsnFlag=?," + "upVsn=?," + "upParamFlag=?,"
								+ "upParamVsn=?," + "upMediaFlag=?," + "upMediaVsn=?, " + "updatetime=?, " + "md5=?, " 
								+ "filename=?, "+ "savepath=?, " + "downloaded=?, " + "vsn=?" + " where id=?",
								new Object[]{st.getJobid(), st.getProgramid(), st.getType(), st.getVersion(),
								st.getMirrors(), st.getMirrorsBackup(), st.getStatus(), st.getTime(), st.getUpVsnFlag(),
								st.getUpVsn(), st.getUpParamFlag(), st.getUpParamVsn(), st.getUpMediaFlag(),
								st.getUpMediaVsn(), st.getUpdatetime(), st.getMd5(), st.getFilename(), st.getSavepath(),
								st.getDownloaded(), st.getVsn(), st.getId() }
				);
			}

			db.setTransactionSuccessful();
			CommonHelper.flush();
			isSuccess = true;
		} catch (Exception e) {
			logger.error("批量更新Strategy异常", e);
			isSuccess = false;
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}

		return isSuccess;
	}

	/**
	 * Single-row form of the batch update, run without a transaction since it is one statement
	 * that either applies or throws. Returns true even when no row has the given id, because
	 * execSQL does not report how many rows changed.
	 */
	public synchronized boolean update(Strategy st) {
		boolean isSuccess = false;
		try {
			SQLiteDatabase db = openhelper.getWritableDatabase();
			db.execSQL(
					"update strategy " + "set " + "jobid=?, " + "programid=?, "
							+ "type=?, " + "version=?, "
							+ "mirrors=?," + "mirrorsBackup=?," + "status=?,"
							+ "time=?," + "upVsnFlag=?," + "upVsn=?," + "upParamFlag=?,"
							+ "upParamVsn=?," + "upMediaFlag=?," + "upMediaVsn=?,  "
							+ "updatetime=?, " + "md5=?, " + "filename=?, "
							+ "savepath=?, " + "downloaded=?, " + "vsn=?" + " where id=?",
					new Object[] { st.getJobid(), st.getProgramid(), st.getType(), st.getVersion(), st.getMirrors(),
							st.getMirrorsBackup(), st.getStatus(), st.getTime(), st.getUpVsnFlag(), st.getUpVsn(),
							st.getUpParamFlag(), st.getUpParamVsn(), st.getUpMediaFlag(), st.getUpMediaVsn(),
							st.getUpdatetime(), st.getMd5(), st.getFilename(), st.getSavepath(), st.getDownloaded(),
							st.getVsn(), st.getId() }
			);
			CommonHelper.flush();
			isSuccess = true;
		} catch (Exception e) {
			logger.error("更新Strategy异常", e);
			isSuccess = false;
		}

		return isSuccess;
	}

	/**
	 * Removes every row of the strategy table in one statement; returns false only when that
	 * statement throws.
	 */
	public synchronized boolean delete() {
		SQLiteDatabase db = openhelper.getWritableDatabase();
		boolean isSuccess = false;
		try {
			db.execSQL("delete from strategy", new Object[0]);
			CommonHelper.flush();
			isSuccess = true;
		} catch (Exception e) {
			logger.error("删除Strategy异常", e);
			isSuccess = false;
		}

		return isSuccess;
	}


	/**
	 * Deletes each strategy by id one statement at a time without a transaction, so a failure
	 * stops the loop but keeps deletions already done. With three items where the second delete
	 * throws, the first row stays deleted, the third is untouched, flush is skipped and false is
	 * returned. isSuccess starts true, so an empty list returns true.
	 */
	public synchronized boolean delete(List<Strategy> list) {
		boolean isSuccess = true;
		SQLiteDatabase db = null;
		try {
			db = openhelper.getWritableDatabase();
			for (Strategy st : list) {
				db.execSQL("delete from strategy where id=?", new Object[] { st.getId() });
			}

			CommonHelper.flush();
		} catch (Exception e) {
			logger.error("批量删除Strategy异常", e);
			isSuccess = false;
		}

		return isSuccess;
	}

	/**
	 * Deletes the single row with the strategy's id; a missing row is not an error, so true is
	 * returned whenever the statement runs without throwing.
	 */
	public synchronized boolean delete(Strategy st) {
		SQLiteDatabase db = openhelper.getWritableDatabase();
		boolean isSuccess = false;
		try {
			db.execSQL("delete from strategy where id=?", new Object[] { st.getId() });
			CommonHelper.flush();
			isSuccess = true;
		} catch (Exception e) {
			logger.error("删除单个Strategy异常", e);
			isSuccess = false;
		}

		return isSuccess;
	}

}
