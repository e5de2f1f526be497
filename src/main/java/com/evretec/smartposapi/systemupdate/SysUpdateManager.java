/*
 * Runs a terminal's remote update cycle against a management server. It reports the installed
 * program versions, stores the tasks the server sends back, downloads their packages from a mirror
 * and then installs them. upTermInfos must run first, because it sets mIp and fills the task
 * table. downloadAndUpdate then downloads tasks marked "2", checks each against its MD5, marks it
 * "0" and installs the "0" tasks. Both entry points start a background thread and report through
 * static callbacks, and the static isRunning flag lets only one of these threads work at a time;
 * installs go by program id to the K21 serial update, the Android recovery installer or the OEM
 * installer.
 */
package com.evretec.smartposapi.systemupdate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.RecoverySystem;
import android.util.Log;

import com.evretec.command.Transfer;
import com.evretec.command.OldCommandTransfer;
import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.system.SystemSettings;
import com.evretec.smartposapi.systemupdate.tlv.Pair;
import com.evretec.smartposapi.systemupdate.tlv.TagBinaryValue;
import com.evretec.smartposapi.systemupdate.tlv.TagHexValue;
import com.evretec.smartposapi.systemupdate.tlv.Tlv;
import com.evretec.smartposapi.systemupdate.tlv.TlvUtil;
import com.evretec.smartposapi.systemupdate.util.AppInfo;
import com.evretec.smartposapi.systemupdate.util.AppInfoDao;
import com.evretec.smartposapi.systemupdate.util.AppInfoDaoImpl;
import com.evretec.smartposapi.systemupdate.util.BytesUtil;
import com.evretec.smartposapi.systemupdate.util.CommonConfig;
import com.evretec.smartposapi.systemupdate.util.CommonConst;
import com.evretec.smartposapi.systemupdate.util.CommonHelper;
import com.evretec.smartposapi.systemupdate.util.CommonUtils;
import com.evretec.smartposapi.systemupdate.util.ComparatorStrategy;
import com.evretec.smartposapi.systemupdate.util.Constant;
import com.evretec.smartposapi.systemupdate.util.DownloadHelper;
import com.evretec.smartposapi.systemupdate.util.FileOptUtil;
import com.evretec.smartposapi.systemupdate.util.PowerManagerUtils;
import com.evretec.smartposapi.systemupdate.util.RandomAccessFileMd5;
import com.evretec.smartposapi.systemupdate.util.ResponseCodeConst;
import com.evretec.smartposapi.systemupdate.util.ResultLog;
import com.evretec.smartposapi.systemupdate.util.ResultLogDao;
import com.evretec.smartposapi.systemupdate.util.ResultLogDaoImpl;
import com.evretec.smartposapi.systemupdate.util.Strategy;
import com.evretec.smartposapi.systemupdate.util.StrategyDao;
import com.evretec.smartposapi.systemupdate.util.StrategyDaoImpl;
import com.evretec.smartposapi.systemupdate.util.oem.OemUpdateUtils;
import com.evretec.smartposapi.terminal.OnUpdateCallback;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.StringUtil;
import org.apache.log4j.Level;
import de.mindpipe.android.logging.log4j.LogConfigurator;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SysUpdateManager extends BaseThread {
	private static final Logger logger = Logger
			.getLogger(SysUpdateManager.class);
	private final String TAG = SysUpdateManager.class.getSimpleName();
	/**
	 * Created once by getInstance; the private constructor leaves no other way to get an instance.
	 */
	private static SysUpdateManager self;
	/**
	 * Replaced by init on every getInstance call. Every method uses these static DAOs except
	 * saveUpdateResult, which builds its own ResultLogDao.
	 */
	private static AppInfoDao appInfoDao;
	private static StrategyDao strategyDao;
	private static ResultLogDao resultLogDao;
	/**
	 * Only the context from the first getInstance call that creates the instance is kept; later
	 * calls reuse it for the DAOs.
	 */
	private static Context mContext;
	/**
	 * Shared by the upload thread and the download thread. A thread that finds it set logs and
	 * returns without calling any callback, so a second request made while one is running is
	 * dropped without a report.
	 */
	private static boolean isRunning = false;
	/**
	 * Empty until upTermInfos stores the bank address; downloadAndUpdate refuses to start while it
	 * is empty.
	 */
	private static String mIp = "";
	/**
	 * Each upTermInfos or downloadAndUpdate call overwrites these. The worker threads read the
	 * fields, not the arguments, so a newer call redirects the reports of a thread that is still
	 * running.
	 */
	private static OnUpInfoCallback mOnUpInfoCallback;
	private static OnSysUpdateCallback mSysUpdateCallback;
	/**
	 * Polled by updateK21APPorSys while a K21 update runs. The update callback clears this flag
	 * and sets updateResult, which becomes that attempt's result.
	 */
	private boolean updating = true;
	private boolean updateResult = false;
	/** 升级本机内核之后，需要重启，不能更新其他东西，否则会出错 **/
	private boolean needRestart = false;
	/**
	 * Maps program id to installed version. writeAppInfo fills it from
	 * CommonHelper.getFixAppVersion; it is read when filtering ROM and OEM tasks and when
	 * reporting old versions, and cleared at the end of the upTermInfos worker.
	 */
	private Map<String, String> terminalAppInfoMap = new HashMap<String, String>();

	private SysUpdateManager() {
		super();
	}

	/**
	 * Returns null for a null context. Every call reconfigures log4j, reinitialises DeviceMaster
	 * with the given context and rebuilds the three DAOs, even when the singleton already exists.
	 */
	public static SysUpdateManager getInstance(Context context) {
		if (context == null) {
			return null;
		}
		if (self == null) {
			self = new SysUpdateManager();
			mContext = context;
		}

		String path = configLog4j();
		logger.info("日志路径:" + path);

		Log.d("MTMS",
				"=======================MTMS xxx DeviceMaster.getInstance().init:"
						+ DeviceMaster.getInstance().init(context));

		init();

		return self;
	}

	/**
	 * Each DAO is built over mContext, so this must run after mContext is set.
	 */
	private static void init() {
		appInfoDao = new AppInfoDaoImpl(mContext);
		strategyDao = new StrategyDaoImpl(mContext);
		resultLogDao = new ResultLogDaoImpl(mContext);
	}

	/**
	 * Returns false at once if the context, callback or address is missing. Otherwise it returns
	 * true as soon as the worker starts, and the outcome arrives only through onUpEnd or onError.
	 */
	public boolean upTermInfos(OnUpInfoCallback onUpInfoCallback,
			String bankIp) {
		logger.debug("upTermInfos  onUpInfoCallback:" + onUpInfoCallback);
		if (mContext == null || onUpInfoCallback == null
				|| StringUtil.isEmpty(bankIp)) {
			return false;
		}

		mOnUpInfoCallback = onUpInfoCallback;
		mIp = bankIp;
		CommonConfig.refresh(mContext, bankIp);

		new Thread() {
			public void run() {
				logger.debug("isRunning:" + isRunning);
				if (isRunning) {
					logger.error("后台正在运行");
					return;
				}
				isRunning = true;
				try {
					// 终端信息上送
					boolean uploaded = uploadTermInfo();
					// On failure, uploadTermInfo has already called onError, so only the version
					// map is cleared here.
					if (!uploaded) {
						terminalAppInfoMap.clear();
						return;
					}
					List<UpdateAppInfo> list = new ArrayList<UpdateAppInfo>();
					@SuppressWarnings("unused")
					UpdateAppInfo updateAppInfo = new UpdateAppInfo();
					// Tasks marked "2" are the ones uploadTermInfoAnalyze stored with
					// setDownloaded("2"), meaning they still wait for download.
					List<Strategy> strategies = strategyDao
							.getAppTask("2");
					double downSize = 0;
					if (strategies != null && strategies.size() >= 1) {
						for (int i = 0; i < strategies.size(); i++) {
							UpdateAppInfo appInfo = new UpdateAppInfo();
							appInfo.setOldVer(terminalAppInfoMap
									.get(strategies.get(i).getProgramid()));
							appInfo.setNewVer(strategies.get(i).getVersion());
							appInfo.setProgramid(strategies.get(i)
									.getProgramid());
							// 下载大小应该是 增量大小 - 本地已下载大小
							double remainingSize = Double.parseDouble(strategies.get(i)
									.getUpMediaVsn());
							File file = new File(
									CommonConst.getAppPackagePath((strategies
											.get(i))));
							// Subtracts what already sits in the local package file. Example: a
							// declared size of 5000000 with 2000000 bytes on disk leaves 3000000;
							// a local file larger than the declared size is clamped to 0.
							remainingSize = remainingSize - file.length();
							if (remainingSize < 0)
								remainingSize = 0;
							appInfo.setDownloadSize(remainingSize);
							downSize = downSize + remainingSize;
							list.add(appInfo);
						}
					} else {
						logger.debug(".........终端信息上送---无应用下载任务");
					}

					// Tasks marked "0" were already downloaded and verified, so their download
					// size is 0.
					List<Strategy> strategiesDriver = strategyDao
							.getAppTask("0");
					if (strategiesDriver != null
							&& strategiesDriver.size() >= 1) {
						for (int i = 0; i < strategiesDriver.size(); i++) {
							UpdateAppInfo appInfo = new UpdateAppInfo();
							appInfo.setOldVer(terminalAppInfoMap
									.get(strategiesDriver.get(i).getProgramid()));
							appInfo.setNewVer(strategiesDriver.get(i)
									.getVersion());
							appInfo.setProgramid(strategiesDriver.get(i)
									.getProgramid());
							appInfo.setDownloadSize(0);
							list.add(appInfo);
						}
					} else {
						logger.debug(".........终端信息上送---无应用更新任务");
					}
					boolean updateEmpty = false;// 有更新任务时为true
					if (list.size() > 0) {
						updateEmpty = true;
					}

					// Converts bytes to megabytes and allows 7 seconds per megabyte plus a fixed
					// 300. Example: 20971520 bytes give 20.0 MB, and 20 * 7 + 300 = 440.
					double totalSize = downSize / 1024 / 1024;
					int totalTime = (int) (totalSize * 7 + 300);
					terminalAppInfoMap.clear();

					// getNetworkType runs inside the try, so a failure to read the network type is
					// reported through onError with code -1.
					mOnUpInfoCallback.onUpEnd(updateEmpty, list,
							getNetworkType(mContext), totalTime);

				} catch (Exception e) {
					e.printStackTrace();
					mOnUpInfoCallback.onError("-1", "终端信息上送出现未知异常");
				} finally {
					// Cleared in finally so that an exception in the worker still lets the next
					// request run.
					isRunning = false;
				}
			}
		}.start();

		return true;
	}

	/**
	 * Needs upTermInfos to have stored a non-empty address first. Like upTermInfos, it returns
	 * true once the worker starts, and results arrive through the callback.
	 */
	public boolean downloadAndUpdate(OnSysUpdateCallback onSysUpdateCallback) {
		logger.debug("downloadAndUpdate  onSysUpdateCallback:"
				+ onSysUpdateCallback);
		if (mContext == null || onSysUpdateCallback == null) {
			return false;
		}
		mSysUpdateCallback = onSysUpdateCallback;
		if (StringUtil.isEmpty(mIp)) {
			logger.error("mip: null");
			return false;
		}
		new Thread() {
			public void run() {
				logger.debug("downloadAndUpdate isRunning:" + isRunning);
				if (isRunning) {
					logger.error("后台正在运行");
					return;
				}
				isRunning = true;
				try {
					// download returns false only after it has reported an error, and then nothing
					// is installed. When it returns true, the installer runs only if some task has
					// reached state "0".
					boolean downloaded = mtmsDownload();
					if (downloaded) {
						List<Strategy> strategies = strategyDao
								.getAppTask("0");
						if (strategies == null || strategies.size() < 1) {
							logger.info("..........没有应用可以更新");
							mSysUpdateCallback.onEndUpdate(false);
						} else {
							mtmsUpdate();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					mSysUpdateCallback.onEndUpdate(false);
				} finally {
					isRunning = false;
				}

			}
		}.start();

		return true;
	}

	/**
	 * 获取当前使用的网络类型
	 * 
	 * @return true：移动网络，false：其他网络
	 */
	private boolean getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Type 0 is ConnectivityManager.TYPE_MOBILE. With no active network, getActiveNetworkInfo
		// returns null and this line throws.
		return (0 == cm.getActiveNetworkInfo().getType());
	}

	/**
	 * 终端信息上送
	 */
	private boolean uploadTermInfo() {
		// Every failure path calls onError itself and returns false, so the caller only clears
		// state. Example: a null response reports code NC, and any code other than "00" is
		// reported with its text from ResponseCodeConst.map.
		try {
			byte[] resp = uploadTermInfoConnect("0");
			if (resp == null) {
				mOnUpInfoCallback.onError("NC", ResponseCodeConst.map.get("NC"));
				return false;
			}
			logger.debug("终端信息上送应答日志:" + BytesUtil.bcdToString(resp));

			String responseCode = uploadTermInfoAnalyze(resp);
			if (!"00".equals(responseCode)) {
				mOnUpInfoCallback.onError(responseCode,
						ResponseCodeConst.map.get(responseCode));
				return false;
			}
			return true;
		} catch (Exception e) {
			e.toString();
			mOnUpInfoCallback.onError("-1", "终端信息上送出现异常");
			return false;
		}
	}

	/**
	 * TERMINAL INFOMATION UPLOAD 终端信息上送
	 */
	public byte[] uploadTermInfoConnect(String type) {
		// 请求参数及报文组装
		Map<String, Pair<Integer, byte[]>> requestParams = new HashMap<String, Pair<Integer, byte[]>>();
		// 终端号
		String terminalNo = DevFactory.getIBaseSysDev(mContext)
				.getTmSerialNum(mContext);
		// 波特率
		String band = DevFactory.getIBaseSysDev(mContext).getBandNum();

		/***** TLV ******/
		Tlv tlv = new TagBinaryValue();
		// 协议版本
		tlv.setTag("9F30").setValue(BytesUtil.getBytes("03")).put(requestParams);
		// 终端号
		tlv.setTag("9F3E").setValue(BytesUtil.getBytes(terminalNo))
				.put(requestParams);
		// 波特率
		tlv.setTag("9F07").setValue(BytesUtil.getBytes(band)).put(requestParams);
		// 设置消息类型
		tlv.setTag("9F1E").setValue(BytesUtil.getBytes(type))
				.put(requestParams);
		// 应用个数
		try {
			// An exception while collecting versions is only logged. The request still goes out,
			// lacking whichever of the 9F40 and BF47 entries had not yet been added.
			writeAppInfo(requestParams);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("获取终端应用信息异常" + e.toString());
		}
		// 时间流水
		tlv.setTag("9F21")
				.setValue(
						BytesUtil.getBytes(CommonUtils
								.getCurrentDate("yyyyMMddHHmmssSSS")))
				.put(requestParams);
		// 超时时间
		int timeout = 1000;
		// The integer timeout goes through TagHexValue, while the string fields above use
		// TagBinaryValue.
		Tlv tlv2 = new TagHexValue();
		tlv2.setTag("9F18").setValue(timeout).put(requestParams);
		// 发送请求
		byte[] reqBytes = TlvUtil.encodingTLV(requestParams);
		logger.info("终端信息上送请求报文TLV格式:" + TlvUtil.printLogStr(reqBytes));
		// baseConnect sends the request; uploadTermInfo treats a null return as no connection.
		return baseConnect(mContext, reqBytes, "终端信息上送");

	}

	/**
	 * Besides adding the application count and list to the request, this refreshes
	 * terminalAppInfoMap, sets a persisted property, and deletes stored ROM and OEM tasks whose
	 * version already matches the installed one. It returns true whenever it completes.
	 */
	private boolean writeAppInfo(Map<String, Pair<Integer, byte[]>> requestParams) {
		Tlv tlv = new TagHexValue();
		List<AppInfo> appInfos = appInfoDao.get();
		terminalAppInfoMap = CommonHelper.getFixAppVersion();
		// 对比增量升级，kernel,rom,oem的版本是否满足增量升级的基本条件
		String oldTermRomVer = CommonHelper.getRomVer(terminalAppInfoMap
				.get("ROM"));
		// The property becomes "0" when cmpVersion of the fixed threshold against the installed
		// ROM version is zero or negative, and "1" otherwise, including when no ROM version is
		// known.
		if (!StringUtil.isEmpty(oldTermRomVer)
				&& CommonUtils.cmpVersion(
						"201707140000", oldTermRomVer) <= 0) {
			CommonHelper.setprop("persist.histroy.oem", "0");
		} else {
			CommonHelper.setprop("persist.histroy.oem", "1");
		}
		logger.debug("yxz__"
				+ CommonHelper.getprop("persist.histroy.oem", "-1"));
		// 过滤rom更新版本
		List<Strategy> strategiesList = strategyDao.get();
		int index = 0;
		if (strategiesList != null && strategiesList.size() > 0) {
			for (int i = 0; i < strategiesList.size(); i++) {
				// Removes a stored task, together with the contents of its package folder, only
				// when its id is ROM or OEM and the version part from getRomVer or getOemVer
				// equals the installed one. Tasks with other ids are kept.
				if((strategiesList.get(i).getProgramid().equals("ROM") || strategiesList.get(i).getProgramid().equals("OEM"))
						&&( strategiesList.get(i).getProgramid().equals("ROM") ? CommonHelper.getRomVer(terminalAppInfoMap
						.get("ROM")).equals(CommonHelper.getRomVer(strategiesList.get(i)
						.getVersion())) : CommonHelper.getOemVer(terminalAppInfoMap
						.get("OEM")).equals(CommonHelper.getOemVer(strategiesList.get(i)
								.getVersion()))) ){
					strategyDao.delete(strategiesList.get(i));
					FileOptUtil.deleteDirFile(
							new File(strategiesList.get(i).getSavepath())
									.getParent(), false);
					logger.warn("版本一致不更新:"+strategiesList.get(i).getVersion()+"  Programid:"+strategiesList.get(i).getProgramid());
				}
			}
		}
		// 组装终端中现有应用程序
		String appArray[] = new String[terminalAppInfoMap.size()];
		index = 0;
		// Each installed program becomes one pipe-separated entry. Example: ROM mapped to V1
		// becomes "3|ROM|1||V1||".
		for (String key : terminalAppInfoMap.keySet()) {
			logger.debug("已存在的终端应用：" + key + "   "
					+ terminalAppInfoMap.get(key));
			/* map中保存为 ： 应用id=版本 */
			/* tlv格式： 应用类型|应用id|曾量标识|参数版本|应用版本| */
			appArray[index] = "3" + "|" + key + "|" + "1" + "||"
					+ terminalAppInfoMap.get(key) + "||";
			index++;
		}
		// After the loop, index equals the number of installed programs, and that number is sent
		// as the count.
		tlv.setTag("9F40").setValue(index).put(requestParams);
		logger.debug("终端应用个数为：" + index);
		// appArray 中所有应用标识置为应用，封装到 BinaryTag ： "BF47"
		List<String> appList = new ArrayList<String>(Arrays.asList(appArray));
		byte[] appListBytes = TlvUtil.packArray(appList);
		TagBinaryValue tlv1 = new TagBinaryValue();
		tlv1.setTag("BF47").setValue(appListBytes).put(requestParams);
		return true;
	}

	/**
	 * TERMINAL INFOMATION UPLOAD 终端信息上送应答报文解析
	 * 
	 * @throws Exception
	 */
	public String uploadTermInfoAnalyze(byte[] resp) throws Exception {
		// Returns "F2" when there is no response and "F1" when baseAnalyze yields nothing.
		// Otherwise it returns the server's code from 9F0F, and the stored tasks change only when
		// that code is "00".
		if (resp == null) {
			return "F2";
		}
		Map<String, Pair<Integer, byte[]>> responseParams = baseAnalyze(resp, "终端信息上送");
		if (responseParams == null) {
			return "F1";
		}
		// 应答码
		Tlv tlv = new TagBinaryValue();
		String responseCode = new String((byte[]) tlv.setTag("9F0F").getValue(
				responseParams));
		if (!"00".equals(responseCode)) {
			logger.error("终端信息上送线程得到应答码：" + responseCode);
			return responseCode;
		}
		// 镜像点ip
		String mirrors = new String((byte[]) tlv.setTag("9F19").getValue(responseParams)).trim();
		logger.debug("mirrors:"+mirrors);
		// 备份镜像点ip
		String mirrorsBackup = new String((byte[]) tlv.setTag("9F1A")
				.getValue(responseParams)).trim();
		logger.info("mirrors：" + mirrors + "    mirrorsBackup："
				+ mirrorsBackup);
		// 可以更新的应用个数
		Long strategyNum = Long.parseLong(new TagHexValue().setTag("9F41")
				.getValue(responseParams).toString());
		logger.info("可更新应用的个数为：" + strategyNum);
		logger.info("------------------------------------------------------------------------");
		// 策略对象
		Strategy strategy;
		if (strategyNum > 0) {
			strategy = new Strategy();
			byte[] applicationList = (byte[]) tlv.setTag("BF48").getValue(
					responseParams);
			// Each list entry must split into at least 14 pipe-separated fields. String.split
			// drops trailing empty fields, so an entry ending in empty fields also comes up short,
			// and the index access then throws and ends the whole analysis. Fields 8 and 11 are
			// never read.
			List<Pair<String, byte[]>> appInfos = TlvUtil.unpackArray(applicationList);
			for (Pair<String, byte[]> appInfo : appInfos) {
				String appInfoStr = new String((byte[]) appInfo.getValue());
				logger.debug(appInfoStr);
				String[] values = appInfoStr.split("\\|");
				strategy.setType(values[0]);
				strategy.setProgramid(values[1]);
				strategy.setStatus(values[2]);
				strategy.setUpParamFlag(values[3]);
				strategy.setUpParamVsn(values[4]);
				strategy.setUpVsnFlag(values[5]);
				// 去掉应用版本的前后空格，防止上位版本带有空格
				strategy.setVersion(values[6].trim());
				strategy.setMd5(values[7]);
				strategy.setUpMediaFlag(values[9]);
				strategy.setUpMediaVsn(values[10]);
				strategy.setUpMediaVsn(values[12]);
				strategy.setUpMediaFlag(values[13]);
				// Every task from one response carries the same primary and backup mirror lists;
				// getMirror later picks one entry from them.
				strategy.setMirrors(mirrors);
				strategy.setMirrorsBackup(mirrorsBackup);
				//标记为待下载，后续可以开始下载了
				strategy.setDownloaded("2");
				logger.debug("----------------------------------------");
				logger.debug("-------应用id:" + strategy.getProgramid());
				logger.debug("-------应用版本:" + strategy.getVersion());
				logger.debug("-------增量与否:" + strategy.getUpMediaFlag());
				logger.debug("------------md5:" + strategy.getMd5());
				logger.debug("------------下载文件大小 :" + strategy.getUpMediaVsn());
				logger.debug("----------------------------------------");
				// 过滤 rom和oem 更新版本，只有OEM，ROM比较版本
				if (("OEM").equals(strategy.getProgramid())) {
					if (CommonHelper.getOemVer(terminalAppInfoMap.get("OEM"))
							.equals(CommonHelper.getOemVer(strategy
									.getVersion()))) {
						logger.debug("oem版本一致不更新:" + strategy.getVersion());
						logger.warn("oem版本一致不更新:" + strategy.getVersion());
						continue;
					}
				} else if (("ROM").equals(strategy.getProgramid())) {
					String rom = terminalAppInfoMap.get("ROM");
					if (!StringUtil.isEmpty(rom)
							&& CommonHelper
									.getRomVer(
											terminalAppInfoMap.get("ROM")
													)
									.equals(CommonHelper.getRomVer(strategy
											.getVersion()))) {
						logger.debug("rom版本一致不更新:" + strategy.getVersion());
						logger.warn("rom版本一致不更新:" + strategy.getVersion());
						continue;
					}
				} else{
					logger.error("非ROM或者OEM 应用，不保存终端信息结果   不更新");
				}
				// A task already stored with the same id, version and MD5 is left as it is.
				// Otherwise every stored task with this id is deleted before the save, so the new
				// task replaces older ones for that program.
				logger.error("【终端发现新版本应用】:Programid:"+strategy.getProgramid()+"  Version:"+strategy.getVersion());

				// 保存新的更新任务
				if (!strategyDao.isStrategyExists(strategy.getProgramid(),
						strategy.getVersion(), strategy.getMd5())) {
					// 保存之前先删除同一个programid 的任务，以最新上传的结果为准
					// 原则，同一个任务id 只能存在一个
					List<Strategy> listTem = strategyDao.get();
					if (listTem != null && listTem.size() > 0) {
						for (int i = 0; i < listTem.size(); i++) {
							if ((listTem.get(i).getProgramid())
									.equals(strategy.getProgramid())) {
								strategyDao.delete(listTem.get(i));
							}
						}
					}
					// 如果是增量包，下载前删除整个应用的其他缓存
					if ("1".equals(strategy.getUpMediaFlag())) {
						// For a package whose media flag is "1", the whole folder of its package
						// path is removed. This makes the remaining size counted in upTermInfos
						// start from the full package.
						FileOptUtil.deleteDir(new File(CommonConst
								.getAppPackagePath((strategy))).getParentFile());
					}
					strategyDao.save(strategy);
				} else {
					logger.debug("该任务已经存在表中，将不再重复插入任务--getProgramid："
							+ strategy.getProgramid() + "    Version:"
							+ strategy.getVersion() + "     md5:"
							+ strategy.getMd5());
				}

			}

		} else {
			logger.warn("没有可以更新的应用");
		}

		// "00" is returned even when every entry was skipped and nothing was stored.
		return responseCode;

	}

	/**
	 * 保存结果
	 * 
	 * @param flag
	 *            是否成功更新
	 * @param strategy
	 *            升级信息
	 * @return true ：成功， false ：失败
	 */
	public boolean saveUpdateResult(boolean flag, Strategy strategy) {
		// The stored result is strategy.getDownloaded(), not the flag argument. An existing log
		// for the same id, type and version is overwritten; otherwise a new log is saved. Any
		// exception makes the method return false.
		ResultLog resultLog;
		ResultLogDao resultLogDao;
		try {
			resultLogDao = new ResultLogDaoImpl(mContext);
			resultLog = resultLogDao.getFirstLogByProAndType(
					strategy.getProgramid(), strategy.getType(),strategy.getVersion());
			// Start and end time are set to the same instant.
			String currentDate = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
			if (resultLog != null) {
				resultLog.setJobid(strategy.getJobid());
				resultLog.setProgramid(strategy.getProgramid());
				resultLog.setType(strategy.getType());
				resultLog.setVersion(strategy.getVersion());
				logger.info("saveUpdateResult:"+strategy.getVersion()+" "+strategy.getSavepath());
				resultLog.setResult(strategy.getDownloaded());
				resultLog.setBegintime(currentDate);
				resultLog.setEndtime(currentDate);
				resultLog.setSavePath(strategy.getSavepath());
				resultLogDao.update(resultLog);
			} else {
				resultLog = new ResultLog();
				resultLog.setJobid(strategy.getJobid());
				resultLog.setProgramid(strategy.getProgramid());
				resultLog.setType(strategy.getType());
				resultLog.setVersion(strategy.getVersion());
				logger.info("saveUpdateResult:"+strategy.getVersion()+" "+strategy.getSavepath());
				resultLog.setResult(strategy.getDownloaded());
				resultLog.setBegintime(currentDate);
				resultLog.setEndtime(currentDate);
				resultLog.setSavePath(strategy.getSavepath());

				resultLogDao.save(resultLog);
			}
			logger.info("保存或更新结果日志成功");
			return true;
		} catch (Exception e) {
			logger.error("联机更新线程记录更新结果发生异常", e);
		}
		return false;
	}

	/**
	 * 应用下载入口
	 */
	private boolean mtmsDownload() {
		return download();
	}

	/**
	 * Returns true when there is nothing to download, when every task was processed, or when an
	 * exception escapes the outer try. It returns false only after reporting an error (no
	 * connection, an empty mirror list or exhausted retries), and that also stops the remaining
	 * tasks.
	 */
	public boolean download() {
		List<Strategy> strategys;
		try {
			strategys = strategyDao.getAppTask("2");
			if (strategys == null || strategys.size() < 1) {
				logger.debug(".........无应用下载任务");
				mSysUpdateCallback.onProgressMessage("无应用下载任务");
				return true;
			}

			// A heartbeat request checks that the server can be reached before any download
			// starts; a null reply is reported as NC.
			byte[] connectHeart = connectHeart();
			if (connectHeart == null) {
				logger.debug("net can not connect!!!");
				mSysUpdateCallback.onError("NC", ResponseCodeConst.map.get("NC"));
				return false;
			}

			mSysUpdateCallback.onProgressMessage("正在下载应用程序......");
			// ComparatorStrategy fixes the order in which tasks are downloaded.
			Collections.sort(strategys, new ComparatorStrategy());
			for (Strategy strategy : strategys) {
				try {
					int downLoadCount = 1; // 可重新下载的次数
					int tryInterVal = 2000; // 每次下载的时间间隔（毫秒）
					logger.debug("可重新下载的次数：" + downLoadCount);
					logger.debug("每次下载的时间间隔（毫秒）：" + tryInterVal);
					int timeOut = Constant.timeout * 1000; // 连接的超时时限(单位毫秒)
					logger.debug("连接的超时时限(单位毫秒)：" + timeOut);

					boolean result = false;
					// count starts at -1 and downLoadCount is 1, which allows two attempts. The
					// first failure raises count to 0, which still passes count < 1; the second
					// raises it to 1, which ends the loop and reports NC.
					int count = -1; // 失败重试计数
					DownloadHelper download = null;
					ResultLog resultLog = null;
					// 策略开始时间 ：yyyyMMddHHmmss 格式
					String begintime = CommonUtils
							.getCurrentDate("yyyyMMddHHmmss");
					String nameProgramid = strategy.getProgramid();
					String nameType = strategy.getType();
					String nameVersion = strategy.getVersion();

					String mirrors;
					String[] ipAndPort;
					String ip;
					int port;

					do {
						try {
							resultLog = new ResultLog();
							mirrors = strategy.getMirrors();
							if (StringUtil.isEmpty(mirrors)) {
								mSysUpdateCallback.onError("-5", "下载镜像点为空");
								// Returning here drops this task and every later one.
								return false;
							}
							// getMirror picks one "ip:port" entry. An entry with no colon makes
							// ipAndPort[1] throw inside the port parse, which counts as a failed
							// attempt.
							mirrors = getMirror(mirrors, mContext);
							ipAndPort = mirrors.split(":");

							ip = ipAndPort[0];
							if (CommonUtils.isEmptyString(ip)) {
								logger.error("ip 地址为空");
								count++;
								// A continue inside a do-while jumps straight to the loop
								// condition, so every failure path here raises count first.
								continue;
							}
							logger.info("应用下载连接ip:" + ip);
							try {
								port = Integer.parseInt(ipAndPort[1]);
							} catch (Exception e) {
								logger.error("下载端口字符串转换为整型发生异常", e);
								count++;
								continue;
							}
							logger.info("下载镜像点IP地址：" + ip + "    端口：" + port);
							download = new DownloadHelper(ip, port, timeOut,
									strategy, mContext, mSysUpdateCallback);
							if (true != download.connect()) {
								logger.error("连接下载服务器失败");
								try {
									Thread.sleep(tryInterVal);
								} catch (InterruptedException e1) {
								}
								count++;
								continue;
							}
							if (true != download.send()) {
								logger.error("发送文件断点下载请求失败");
								try {
									Thread.sleep(tryInterVal);
								} catch (InterruptedException e1) {
								}
								count++;
								continue;
							}

							// A result of "0" means the file arrived. A failed result whose save
							// path is "-1" stops retrying, is treated as finished and goes on to
							// be saved without using up an attempt.
							resultLog = download.receive();
							if ("0".equals(resultLog.getResult())) {
								result = true;
							} else {
								if ("-1".equals(resultLog.getSavePath())) {
									// 不再重复下载
									result = true;
									break;
								}
								// 下载失败
								try {
									logger.debug("sleep  index:" + count);
									Thread.sleep(tryInterVal);
								} catch (InterruptedException e) {
								}
								count++;
							}
						} catch (Exception e) {
							logger.error("下载线程控制下载流程发生异常，应用标示："
									+ strategy.getProgramid() + "    版本："
									+ strategy.getVersion(), e);
							count++;
						}
					} while (!result && count < downLoadCount);
					logger.info("下载结束：" + result);
					// Reached only when the attempts ran out; the other way out of the loop, with
					// result true, moves on to saving.
					if (count >= downLoadCount) {
						// 重试后仍下载失败
						mSysUpdateCallback.onError("NC",
								ResponseCodeConst.map.get("NC"));
						return false;
					}
					resultLog.setProgramid(nameProgramid);
					resultLog.setType(nameType);
					resultLog.setVersion(nameVersion);
					resultLog.setBegintime(begintime);
					// An empty result is recorded as "1".
					if (CommonUtils.isEmptyString(resultLog.getResult())) {
						resultLog.setResult("1");
					}
					// saveDownloadResult decides whether the task moves on to installation or is
					// dropped.
					saveDownloadResult(resultLog, resultLog.getResult(),
							resultLog.getSavePath(), strategy);
				} catch (Exception e) {
					// An exception for one task is only logged, and the loop moves on to the next
					// task.
					logger.error("应用下载异常，应用标识："
							+ strategy.getProgramid() + "  版本："
							+ strategy.getVersion());
				}
			}
		} catch (Exception e1) {
			logger.error(e1);
		}

		return true;
	}

	/**
	 * 根据终端序列号后两位选择下载镜像点
	 * 
	 * @param mirrors
	 * @param mContext
	 */
	private String getMirror(String mirrors, Context mContext) {
		// Chooses the mirror from the last two digits of the terminal serial modulo the number of
		// entries. Example: "a:1|b:2|c:3" with a serial ending in 47 gives 47 % 3 = 2, so "c:3" is
		// used. If the last two characters are not digits, or any other exception occurs, the
		// first entry is used.
		String[] split2 = mirrors.split("\\|");
		String mirror;
		try {
			int mirrorNum = split2.length;
			String tmsn = DevFactory.getIBaseSysDev(mContext).getTmSerialNum(
					mContext);
			int snSub = Integer
					.parseInt(tmsn.substring(tmsn.length() - 2, tmsn.length()));
			// 取余
			int index = snSub % mirrorNum;
			logger.debug("snSub:" + snSub + "  mirrorNum:" + mirrorNum
					+ "  index:" + index + "   mirrorArr[index]:"
					+ split2[index]);
			mirror = split2[index];
		} catch (Exception e) {
			mirror = split2[0];
		}
		return mirror;
	}

	/**
	 * Only result code "0" leads to verification. Any other code, and any exception, goes to
	 * downFail, which deletes the task.
	 */
	public boolean saveDownloadResult(ResultLog resultLog, String resultCode,
			String path, Strategy strategy) {
		try {

			if ("0".equals(resultCode)) {
				// The file's MD5 must equal the one the server sent. A mismatch deletes the
				// package folder (retrying once), reports F3 and logs result "1". The task row is
				// not touched there, so it stays marked "2" for the next run.
				String localMD5 = RandomAccessFileMd5.getFileMd5(new File(path));
				// 校验失败
				if(CommonUtils.isEmptyString(localMD5) || !localMD5.equals(strategy.getMd5())){
					logger.info("MD5校验证错误");
					mSysUpdateCallback.onError("F3",ResponseCodeConst.map.get("F3"));
					boolean result = FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath((strategy)))
							.getParentFile());
					if(!result){
						FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath((strategy)))
								.getParentFile());
					}
					logger.info("下载文件："+path);
					logger.info("更新策略的MD5值："+strategy.getMd5());
					logger.info("下载文件的MD5值："+(localMD5 ==null ?"null":localMD5));
					logger.info("MtmsDownloadThread校验下载文件失败");
					logger.info("删除策略，ID：" + strategy.getId());
					resultLog.setResult("1"); // 下载失败 ，更新结果
					return resultLogDao.save(resultLog);

				}
				logger.info("MtmsDownloadThread校验下载文件的Md5值通过");
				strategy.setSavepath(path);
				strategy.setFilename(resultLog.getFileType());
				//更新待下载的状态为已下载
				strategy.setDownloaded("0");
				// The log is saved only after the task's new state was stored.
				boolean update = strategyDao.update(strategy);
				if (update) {
					resultLogDao.save(resultLog);
				}
				return true;
			} else {
				return downFail(resultLog, strategy);
			}
		} catch (Exception e) {
			logger.error("保存下载结果发生异常，删除任务--" + e.toString());
			return downFail(resultLog, strategy);

		}
	}

	/**
	 * The log gets an end time and is saved whether or not the task could be deleted; the result
	 * of that save is returned.
	 */
	private boolean downFail(ResultLog resultLog, Strategy strategy) {
		logger.info("应用下载失败，删除任务");
		// 重试一次，删除失败的原因可能是数据库异常
		boolean result = strategyDao.delete(strategy);
		if (!result) {
			strategyDao.delete(strategy);
		}
		resultLog.setEndtime(CommonUtils.getCurrentDate("yyyyMMddHHmmss"));
		return resultLogDao.save(resultLog);
	}

	/**
	 * 执行应用更新
	 */
	private void mtmsUpdate() {
		updateAction();
	}

	/**
	 * 执行已下载任务的更新
	 */
	public void updateAction() {
		try {
			List<Strategy> strategys = strategyDao
					.getAppTask("0");
			if (strategys == null || strategys.size() < 1) {
				logger.info("..........没有应用可以更新");
				return;
			}

			// The key power state is read before it is changed. The finally block restores
			// CommonHelper.oldKeyPowerState and releases the wake lock taken here, so the device
			// stays awake while installing.
			CommonHelper.getKeyPowerState(mContext);
			CommonHelper.setKeyPowerState(mContext, true);
			CommonHelper.getInstance().acquireWakeLock(mContext);

			Collections.sort(strategys, new ComparatorStrategy());
			logger.info("更新任务:" + strategys.size());
			String begintime = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
			mSysUpdateCallback.onProgressMessage("正在更新应用和驱动");
			boolean allUpdated = true;
			// A failed task calls onEndUpdate(false) at once and the loop goes on, so several
			// failures can produce several such calls. onEndUpdate(true) comes only if every task
			// succeeded. A task that throws reports nothing through the callback.
			for (Strategy strategy : strategys) {
				try {
					if (!updateApps(strategy)) {
						allUpdated = false;
						logger.error("升级失败！！！");
						mSysUpdateCallback.onProgressMessage("升级结束");
						mSysUpdateCallback.onEndUpdate(false);
						continue;
					}
				} catch (Exception e) {
					allUpdated = false;
					logger.error("应用id：" + strategy.getId() + "更新出现异常", e);
				}
			}
			if (allUpdated) {
				mSysUpdateCallback.onEndUpdate(true);
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e1) {

			}
		} catch (Exception e) {
			logger.error("联机更新线程发生异常", e);
		} finally {
			// 需要重启
			if (needRestart) {
				// needRestart is set only by a successful OEM install. The reboot is requested
				// before the key power state and wake lock are restored, and then the thread waits
				// 30 seconds.
				PowerManagerUtils.reboot(mContext);
				try {
					Thread.sleep(30 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			CommonHelper.setKeyPowerState(mContext,
					CommonHelper.oldKeyPowerState);
			CommonHelper.getInstance().releaseWakeLock();

		}
	}

	/**
	 * 根据策略信息更新程序：驱动类型的任务调用驱动更新，其他类型直接返回成功
	 * 
	 * @param strategy
	 *            需要更新的程序
	 * @return boolean型，true更新成功，fale更新失败
	 */
	public boolean updateApps(Strategy strategy) {
		// Only type "3" tasks are installed; tasks of any other type count as done without
		// changes. A type "3" task succeeds only if the driver update and the second
		// saveUpdateResult both succeed. An exception is logged, and the current value of result
		// is returned.
		boolean result = false;
		if (strategy == null) {
			logger.info("策略对象是null");
			return result;
		}
		if ("3".equals(strategy.getType())) {
			String begintime = CommonUtils
					.getCurrentDate("yyyyMMddHHmmss");
			String endtime;
			// The result log is written before installing, so a record exists even if the install
			// never returns.
			try {
				// 开始更新前，需要进行结果状态写入
				saveUpdateResult(false, strategy);
				result = updateDriver(strategy);
				// 记录结束时间
				endtime = CommonUtils
						.getCurrentDate("yyyyMMddHHmmss");

				// 只有更新结果保存成功才算更新成功
				if (result && saveUpdateResult(result, strategy)) {
					return true;
				}
				return false;
			} catch (Exception e) {
				logger.error("UploadResultThread线程出现异常", e);
			}
		} else {
			result = true;
		}
		return result;

	}

	/**
	 * Picks the installer by program id prefix: both K21 prefixes use doLoopUpdateK21, ROM uses
	 * updateOTA and OEM uses updateOem, and an unknown prefix returns false. Only on success is
	 * the new version recorded and the task removed with its package folder.
	 */
	public boolean updateDriver(Strategy strategy) {
		boolean result = false;
		if (strategy == null) {
			logger.info("策略对象是null");
			return result;
		}
		try {
			logger.info("strategy.getFilename():"
					+ strategy.getFilename());
			if (strategy.getProgramid().startsWith("K21APP")) {
				logger.error("更新k21应用  驱动-----");
				result = doLoopUpdateK21(strategy.getSavepath());
			} else if (strategy.getProgramid().startsWith("K21SYS")) {
				logger.error("更新k21系统  驱动-----");
				result = doLoopUpdateK21(strategy.getSavepath());
			} else if (strategy.getProgramid().startsWith("ROM")) {
				mSysUpdateCallback.onProgressMessage("正在更新ROM驱动");
				logger.error("更新android rom 驱动-----");
				// RecoverySystem.installPackage reboots into recovery, so a ROM update normally
				// ends this process during updateOTA's wait. The false it returns is seen only
				// when that does not happen.
				result = updateOTA(strategy.getSavepath());

			} else if (strategy.getProgramid().startsWith("OEM")) {
				// OEM初始化，并执行
				mSysUpdateCallback.onProgressMessage("正在更新OEM驱动");
				logger.debug("更新OEM 驱动-----");
				result = updateOem(strategy.getSavepath());
				if (result) {
					// Makes updateAction reboot once all tasks have been handled.
					needRestart = true;
				} else {
					logger.error("升级OEM失败");
					mSysUpdateCallback.onError("-3", "OEM升级失败");
					return false;
				}
			} else {
				logger.error("未知驱动类型");
				return result;
			}
			if (result) {
				updateOraddDriverInfo(strategy);
				deleteTrash(strategy);
			}
		} catch (Exception e) {
			logger.error("更新中间层驱动出现异常", e);
		}

		logger.error("驱动更新结果-----:" + result);
		return result;
	}

	public boolean updateOem(String savepath) {
		// 将OEM包加载进内存，并执行
		OemUpdateUtils oem = new OemUpdateUtils(savepath);
		try {
			return oem.installOem(mContext);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The fixed sdcard work files are removed whether the install succeeds, fails or
			// throws; an IOException makes the method return false.
			FileOptUtil.deleteDir("/mnt/sdcard/mtms/files");
			FileOptUtil.deleteFile("/mnt/sdcard/mtms/command.xml");
		}
		logger.debug("---updateOem");
		return false;
	}

	/**
	 * The package folder's contents are removed only when the task row was deleted.
	 */
	public void deleteTrash(Strategy strategy) {
		boolean result = strategyDao.delete(strategy);
		if (result) {
			FileOptUtil.deleteDirFile(
					new File(strategy.getSavepath()).getParent(), false);
		}
	}

	/**
	 * 根据策略更新驱动信息，完成驱动更新后更新驱动信息
	 * 
	 * @param strategy
	 *            需要更新的程序，driver
	 * @return boolean型，true更新成功，fale更新失败
	 */
	public boolean updateOraddDriverInfo(Strategy strategy) {
		// A new AppInfo gets id, type, version and status. An existing one gets a new version,
		// media version and status but keeps its id and type.
		AppInfo appInfo = appInfoDao.getByProgramId(strategy.getProgramid(),
				strategy.getType());
		if (appInfo == null) {
			appInfo = new AppInfo();
			appInfo.setPkgname(strategy.getProgramid());
			appInfo.setVersion(strategy.getVersion());
			appInfo.setProgramid(strategy.getProgramid());
			appInfo.setType(strategy.getType());
			appInfo.setStatus(strategy.getStatus());
			appInfoDao.save(appInfo);
		} else {
			appInfo.setPkgname(strategy.getProgramid());
			appInfo.setVersion(strategy.getVersion());
			appInfo.setMediaVersion(strategy.getUpMediaVsn());
			appInfo.setStatus(strategy.getStatus());
			appInfoDao.update(appInfo);
		}
		return true;
	}

	/**
	 * 更新android OTA 升级
	 * 
	 * @param filePath
	 *            更新镜像文件的路径
	 */
	private boolean updateOTA(String filePath) {
		// Removes every .zip already in /cache first. Failures here, such as /cache not being
		// listable, are only printed.
		try {
			String[] files2 = new File("/cache/")
					.list();
			for (int i = 0; i < files2.length; i++) {
				if (files2[i].endsWith(".zip")) {
					new File("/cache/"
							+ files2[i]).delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		File desFile = null;
		boolean result;

		File srcFile = new File(filePath);
		desFile = new File("/cache/"
				+ srcFile.getName());

		// The copy in /cache is the file handed to RecoverySystem.installPackage; any older copy
		// with the same name is deleted first.
		desFile.delete();
		result = FileOptUtil.copyFile(srcFile, desFile);
		logger.info("拷贝结果:" + result + "    desFile:" + desFile);
		if (result) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				RecoverySystem.installPackage(mContext, desFile);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				long size = desFile.length();
				logger.info("length:" + size);
				// The wait grows with the package. Above 10 MB (10485760 bytes) it waits 100
				// seconds; otherwise it waits 5.
				if (size > 1024 * 1024 * 10) {
					Thread.sleep(100 * 1000);
				} else {
					Thread.sleep(5 * 1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/** k21更新 **/
	private boolean doLoopUpdateK21(String filePath) {
		// Makes up to three attempts and stops at the first success.
		boolean result = false;
		int i = 0;
		int updateK21Times = 3;
		for (i = 0; i < updateK21Times; i++) {
			result = updateK21APPorSys(filePath);
			if (result) {
				result = true;
				break;
			} else {
				logger.info("update failed--one times  i:" + i);
			}
		}
		logger.info("update result:" + result);
		return result;
	}

	private boolean updateK21APPorSys(String filePath) {
		try {
			// Switches the link to the custom rate, calls resetSecIC and connects at 1500000 baud.
			// It then sends "SUDO" 15 times, 20 ms apart, and waits 4 seconds before streaming the
			// file.
			Transfer.getInstance().setCustomBaudrateModel();
			logger.info("设置为自定义波特率1.5M");

			SystemSettings.getInstance().resetSecIC();

			Transfer.getInstance().connect(1500000);
			for (int i = 0; i < 15; i++) {
				try {
					Transfer.getInstance().write("SUDO".getBytes());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			logger.info("设置为升级模式成功");
			try {
				Thread.sleep(1000 * 4);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}

			// 升级
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(new File(filePath));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Both flags are reset before each attempt so that an earlier attempt's outcome is not
			// read; the callback, not this thread, ends the wait.
			updating = true;
			updateResult = false;
			TerminalManager.getInstance().updateApp(inputStream,
					new OnUpdateCallback() {

						@Override
						public void onEndUpdate(boolean result) {
							// Both callbacks call resetModel first, which returns the link to the
							// normal rate before the flags release the waiting thread. onEndUpdate
							// sets updateResult to true whatever its argument is.
							resetModel();
							updateResult = true;
							updating = false;
							logger.error("升级成功");
						}

						@Override
						public void onProgress(int progress) {
							logger.error("升级进度:" + progress);
						}

						@Override
						public void onError(String errCode, String errMsg) {
							logger.error("升级应用出现错误");
							resetModel();
							updateResult = false;
							updating = false;
						}

					});
			// Polls once a second until onEndUpdate or onError clears updating.
			while (updating) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				logger.info("updating。。。。。。。。。。。。");
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// After the update, readK21Info waits for the device to answer the echo test, and then
			// resetSecIC runs.
			readK21Info();
			SystemSettings.getInstance().resetSecIC();

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			logger.debug("xx:" + updateResult);
			return updateResult;

		} catch (Exception e) {
			logger.error("更新K21发生异常", e);
		}
		return false;
	}

	/**
	 * Tries up to nine reads in three rounds of three. It sleeps 10 seconds after each failed read
	 * and 10 more after each round, so with no answer it takes about 9 * 10 + 3 * 10 = 120
	 * seconds. It returns at the first success and reports no result.
	 */
	private void readK21Info() {
		// 读取信息
		int num = 3;
		int readTime = 3;
		for (int i = 0; i < num; i++) {
			for (int j = 0; j < readTime; j++) {
				boolean deviceInfo = getDeviceInfo();
				Log.i("tag", "读取到K21信息:" + deviceInfo + "   i:" + i + "  j:" + j);
				if (deviceInfo) {
					Log.i("tag", "成功读取到k21信息");
					return;
				} else {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Switches to the normal rate first, so the echo test runs at that rate even after a
	 * custom-rate update.
	 */
	private boolean getDeviceInfo() {
		boolean result = false;
		Transfer.getInstance().setNormalBaudrateModel();
		// 读取信息
		boolean deviceInfoForTestEcho = Transfer.getInstance()
				.getDeviceInfoForTestEcho();
		if (deviceInfoForTestEcho) {
			result = true;
		}
		return result;
	}

	/**
	 * Calls resetSecIC, returns to the normal rate, reconnects at the rate held by
	 * OldCommandTransfer and then pauses 500 ms.
	 */
	private void resetModel() {
		SystemSettings.getInstance().resetSecIC();

		Transfer.getInstance().setNormalBaudrateModel();
		Transfer.getInstance().connect(
				OldCommandTransfer.getInstance().getBaudRate());

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes to a fixed sdcard file that rolls over at 5 MB (5242880 bytes) with up to five
	 * backups. The root level is DEBUG, while org.apache loggers log only errors. This runs on
	 * every getInstance call.
	 */
	private static String configLog4j() {

		String filePath = "/mnt/sdcard/mtms_log/mtms.log";
		LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setFileName(filePath);
		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.setMaxFileSize(1024 * 1024 * 5);
		logConfigurator.setMaxBackupSize(5);
		logConfigurator.setUseFileAppender(true);
		logConfigurator.configure();
		return filePath;
	}

	/**
	 * 心跳接口
	 */
	public byte[] connectHeart() {
		// Builds the same header as the terminal upload, but with protocol "00" and no message
		// type or application list. A null reply means the server could not be reached, which
		// download reports as NC.
		HashMap<String, Pair<Integer, byte[]>> requestParams = new HashMap<String, Pair<Integer, byte[]>>();
		String testNum = DevFactory.getIBaseSysDev(mContext).getTmSerialNum(
				mContext);
		String bandNum = DevFactory.getIBaseSysDev(mContext).getBandNum();
		int timeout = 1000;

		/***** TLV ******/
		Tlv tlv = new TagBinaryValue();
		// 协议版本
		tlv.setTag("9F30").setValue(BytesUtil.getBytes("00"))
				.put(requestParams);
		// 终端号
		tlv.setTag("9F3E").setValue(BytesUtil.getBytes(testNum))
				.put(requestParams);
		// 波特率
		tlv.setTag("9F07").setValue(BytesUtil.getBytes(bandNum))
				.put(requestParams);

		// 时间流水
		tlv.setTag("9F21")
				.setValue(
						BytesUtil.getBytes(CommonUtils
								.getCurrentDate("yyyyMMddHHmmssSSS")))
				.put(requestParams);

		// 超时时间
		Tlv tlv2 = new TagHexValue();
		tlv2.setTag("9F18").setValue(timeout).put(requestParams);

		// 发送请求
		byte[] reqBytes = TlvUtil.encodingTLV(requestParams);

		logger.debug("testNet:" + BytesUtil.bcdToString(reqBytes));
		return baseConnect(mContext, reqBytes, "testNet");
	}

}
