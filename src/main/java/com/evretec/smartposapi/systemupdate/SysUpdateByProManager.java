/*
 * Runs a terminal update cycle as two background phases that share one static running flag.
 * upTermInfos sends a TLV request listing installed program versions, stores each newer program
 * offered in the reply as a Strategy with download status "2", and reports pending work through
 * OnUpInfoCallback. downloadAndUpdate downloads each strategy returned by getAppTask("2") from a
 * mirror, checks its MD5 and marks it "0", then installs the strategies returned by
 * getAppTask("0"). Installation depends on the program id: K21APP and K21SYS packages are streamed
 * over the Transfer serial link, OEM goes through OemUpdateUtils with a bound verification
 * service, and ROM is handed to RecoverySystem. getInstance must run first because it stores the
 * Context and creates the DAOs, and upTermInfos must run before downloadAndUpdate because it sets
 * the mirror host address.
 */
package com.evretec.smartposapi.systemupdate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evretec.middleware.apkverify.ApkVerifyService;

/**
 * Singleton whose instance, Context, DAOs and callbacks all live in static fields, so this state
 * persists across getInstance calls.
 */
public class SysUpdateByProManager extends BaseThread {

	private final static Logger logger = Logger.getLogger(SysUpdateByProManager.class);
	private final String TAG = "SysUpdateByProManager";
	/** 操作数据库的类 参数相关 **/
	private static StrategyDao strategyDao;

	/** 操作数据库的类 应用相关 **/
	private static AppInfoDao appInfoDao;

	/**
	 * Shared by the download path; saveUpdateResult builds its own local ResultLogDaoImpl instead
	 * of using this field.
	 */
	private static ResultLogDao resultLogDao;
	/**
	 * Set by upTermInfos and read both by the upload thread and by uploadTermInfo when it reports
	 * errors.
	 */
	private static OnUpInfoCallback onUpInfoCallback; // 上送终端信息回调
	// 静态的单例类
	private static SysUpdateByProManager self;
	// 静态的Context
	private static Context context;
	// 升级进度回调
	private static OnSysUpdateCallback onSysUpdateCallback;

	/**
	 * Whichever worker thread starts first sets this; a second thread that finds it set returns at
	 * once without calling any callback. It is cleared in each thread's finally block.
	 */
	private static boolean running = false; // 这个一个标识后台线程是否在运行

	/**
	 * Host address from upTermInfos; downloadAndUpdate refuses to start while it is empty, so
	 * upTermInfos must be called first.
	 */
	private static String mip = "";

	/**
	 * Cleared by the K21 OnUpdateCallback on another thread; updateK21APPorSys polls it once a
	 * second until that happens.
	 */
	private boolean updating = true;
	/**
	 * Only onEndUpdate sets this to true; onError sets it to false.
	 */
	private boolean updateResult = false;
	/**
	 * Set after a successful K21 or OEM install; updateAction reboots in its finally block
	 * whenever it is set, even if a later strategy failed.
	 */
	private boolean isNeedReboot = false;
	
	/**
	 * Program id to installed version. writeAppInfo fills it, the reply analysis and the
	 * UpdateAppInfo items read it, and the upload thread clears it when it ends.
	 */
	private Map<String, String> terminalAppInfoMap = new HashMap<String, String>();

	/**
	 * When non-empty, changeProId rewrites the version suffix of K21APP, K21SYS, OEM and ROM with
	 * this value before the versions are reported.
	 */
	private String projectID = "";

	/**
	 * Text shown after an OEM failure; updateOem replaces it with the entry for the install code,
	 * which is null for a code missing from oemInstallErrCode.
	 */
	private String errorStr = "未知更新异常";
	/**
	 * Keyed by the int from installOem written as a decimal string, so a return of -5 looks up
	 * "-5".
	 */
	public final Map<String, String> oemInstallErrCode = new HashMap<String, String>() {
		{
			put("-1", "解析配置文件失败");
			put("-2", "无法操作文件");
			put("-3", "验签服务安装失败");
			put("-4", "OEM文件拷贝失败");
			put("-5", "app验签失败");
			put("-6", "系统app验签失败");
			put("-7", "so安装失败");
			put("-8", "无验签服务");
			put("-99", "更新OEM出现异常");
		}
	};
	/**
	 * Private so that instances come only from getInstance.
	 */
	private SysUpdateByProManager() {
	}

	/**
	 * Returns null for a null context. Only the first call stores the context; every call
	 * reconfigures log4j, initialises DeviceMaster and recreates the three DAOs, so a later call
	 * with another Context still uses the first one.
	 */
	public static SysUpdateByProManager getInstance(Context context) {
		if (context == null)
			return null;
		if (self == null) {
			self = new SysUpdateByProManager();
			SysUpdateByProManager.context = context;
		}
		String logPath = configLog4j();
		logger.info("日志路径:" + logPath);

		Log.d("MTMS", "=======================MTMS xxx DeviceMaster.getInstance().init:" + DeviceMaster.getInstance().init(context));
		
		SysUpdateByProManager.init();
		return self;
	}

	/**
	 * 联机 上送终端信息
	 */
	public boolean upTermInfos(String projectId, final OnUpInfoCallback onUpInfoCallback, String ip) {
		
		// Returns false at once on a missing context, null callback or empty ip; otherwise it
		// returns true as soon as the worker starts, and the real outcome arrives later through
		// onUpEnd or onError. CommonConfig is refreshed with the address before the thread starts
		// so the request goes to that host.
		logger.debug("upTermInfos--projectID:" + projectID + "  onUpInfoCallback:" + onUpInfoCallback + "   ip:" + ip);
		if (context == null || onUpInfoCallback == null || StringUtil.isEmpty(ip)) {
			return false;
		}
		
		this.projectID = projectId;
		
		SysUpdateByProManager.onUpInfoCallback = onUpInfoCallback;
		mip = ip;
		CommonConfig.refresh(context, mip);
		CommonConfig.mtmsInited();
		// Worker: send the request and store new strategies, then sum the pending work and report
		// it through onUpEnd.
		Thread uploadT = new Thread() {
			@Override
			public void run() {
				logger.debug("isRunning:" + running);
				if (running)// 后台在上送终端信息则不再进行连机硬件
				{
					logger.error("后台正在运行");
					return;
				}
				running = true;
				try {
					// uploadTermInfo has already called onError on failure, so only onUpEnd(false)
					// is still needed here.
					boolean bResponse = uploadTermInfo();
					if (!bResponse) {
						terminalAppInfoMap.clear();
						SysUpdateByProManager.onUpInfoCallback.onUpEnd(false, null, false, 0);
						return;
					}
					boolean isNeedUpdateApp = true; // 是否要下载升级
					double downloadSize = 0;
					List<UpdateAppInfo> list = new ArrayList<UpdateAppInfo>();
					UpdateAppInfo item = new UpdateAppInfo();

					// For each strategy still to download, the bytes left are the expected size
					// minus the partial file already on disk. Example: 5,000,000 expected with
					// 1,200,000 saved gives 3,800,000.
					List<Strategy> upgading = strategyDao.getAppTask("2");// 正在下载应用
					if (upgading == null || upgading.size() < 1) {
						isNeedUpdateApp = false;
						logger.debug(".........终端信息上送---无应用下载任务");
					} else {
						for (int i = 0; i < upgading.size(); i++) {
							// 更新到终端的应用信息
							item = new UpdateAppInfo();
							item.setOldVer(terminalAppInfoMap.get(upgading.get(i).getProgramid()));

							item.setNewVer(upgading.get(i).getVersion());
							item.setProgramid(upgading.get(i).getProgramid());
							double newMediaVsn = Double.parseDouble(upgading.get(i).getUpMediaVsn());
							File appPkgFile = new File(CommonConst.getAppPackagePath(upgading.get(i)));
							double temp = (newMediaVsn - new Double(appPkgFile.length()));
							// A partial file larger than the expected size would give a negative
							// remainder, so it adds nothing instead.
							if (temp < 0) {
								temp = 0;
							}
							item.setDownloadSize(temp);
							downloadSize += temp;
							list.add(item);
						}
					}

					// Strategies already downloaded have nothing left to fetch, so their download
					// size is 0.
					List<Strategy> updateApps = strategyDao.getAppTask("0");// 下载成功应用
					if (updateApps == null || updateApps.size() < 1) {
						isNeedUpdateApp = false;
						logger.debug(".........终端信息上送---无应用更新任务");
					} else {
						for (int i = 0; i < updateApps.size(); i++) {
							// 更新到终端的应用信息
							item = new UpdateAppInfo();
							item.setOldVer(terminalAppInfoMap.get(updateApps.get(i).getProgramid()));
							item.setNewVer(updateApps.get(i).getVersion());
							item.setProgramid(updateApps.get(i).getProgramid());
							item.setDownloadSize(0);
							list.add(item);
						}
					}

					// Overrides both flags set above: an update is needed whenever either list
					// produced at least one item.
					isNeedUpdateApp = list.size() > 0 ? true : false;
					double per = downloadSize;
					// Example: 10 MiB left gives 10 * 7 + 300 = 370, truncated to int for onUpEnd;
					// with nothing left to download the value is 300.
					double estimatedTime = per / 1024 / 1024 * 7 + (5 * 60);
					// 清除map应用信息
					terminalAppInfoMap.clear();
					// True on a mobile connection, which lets the caller warn before a large
					// download.
					boolean isMobileNetwork = getNetworkType(context);
					SysUpdateByProManager.onUpInfoCallback.onUpEnd(isNeedUpdateApp, list, isMobileNetwork, (int) (estimatedTime));
				} catch (Exception e) {
					e.printStackTrace();
					SysUpdateByProManager.onUpInfoCallback.onError("-1", "终端信息上送出现未知异常");
					SysUpdateByProManager.onUpInfoCallback.onUpEnd(false, null, false, 0);
				} finally {
					running = false;
				}
			}
		};
		uploadT.start();
		return true;
	}

	/**
	 * 下载并升级
	 */
	public boolean downloadAndUpdate(final OnSysUpdateCallback onSysUpdateCallback) {
		// This cleanup runs before the argument checks, so even a rejected call removes the .zip
		// files in /cache and the previous updateOTA.zip copy.
		delZipInCache();//删除cache中的ota升级包
		
		delOTA();//删除OTA升级包(updateOTA.zip)
		logger.debug("downloadAndUpdate  onSysUpdateCallback:" + onSysUpdateCallback);
		if (context == null || onSysUpdateCallback == null) {
			return false;
		}
		SysUpdateByProManager.onSysUpdateCallback = onSysUpdateCallback;
		if (StringUtil.isEmpty(mip)) {
			logger.error("mip: " + "null");
			return false;
		}
		
		// bindService completes asynchronously; apkVerifyService is set only when
		// onServiceConnected runs on the connection below.
		if(apkVerifyService == null){
			bindVerifyService();
		}
		
		
		
		Thread downAndUpdateThread = new Thread() {
			@Override
			public void run() {
				logger.debug("downloadAndUpdate isRunning:" + running);
				if (running) {
					logger.error("后台正在运行");
					return;
				}
				running = true;
				try {
					// 应用下载和更新都是同步的操作
					mtmsDownload();
					List<Strategy> updateApps = strategyDao.getAppTask("0");
					if (updateApps == null || updateApps.size() < 1) { // 如果没有应用升级
						logger.info("..........没有应用可以更新");
						SysUpdateByProManager.onSysUpdateCallback.onEndUpdate(false);
					} else {
						mtmsUpdate();
					}
				} catch (Exception e) {
					e.printStackTrace();
					SysUpdateByProManager.onSysUpdateCallback.onEndUpdate(false);
				} finally {
					running = false;
				}
			}
		};
		downAndUpdateThread.start();
		return true;

	}

	/**
	 * 获取网络类型 true 移动网络
	 */
	private boolean getNetworkType(Context context) {
		// Compares the active network's type with TYPE_MOBILE.
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		boolean network = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		return network;
	}

	// 联机 连接主机并上送终端信息
	private boolean uploadTermInfo() {
		try {

			// Request type "0" goes into tag 9F1E. A null reply is reported as "NC" and any code
			// other than "00" is reported with its text from ResponseCodeConst; an exception is
			// reported as "-1".
			byte[] responseByte = uploadTermInfoConnect("0");
			if (responseByte == null) {
				onUpInfoCallback.onError("NC", ResponseCodeConst.map.get("NC"));
				return false;
			} else {
				logger.debug("终端信息上送应答日志:" + BytesUtil.bcdToString(responseByte));
				String responseCode = uploadTermInfoAnalyze(responseByte);
				if (!"00".equals(responseCode)) {
					onUpInfoCallback.onError(responseCode, ResponseCodeConst.map.get(responseCode));
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			e.toString();
			onUpInfoCallback.onError("-1", "终端信息上送出现异常");
			return false;
		}
	}

	/** 组织终端信息上送请求报文并连接主机 **/
	private byte[] uploadTermInfoConnect(String reqType) {
		// One TagBinaryValue is reused, with its tag and value reset before each put, so each put
		// adds one separate entry to the map.
		HashMap<String, Pair<Integer, byte[]>> mapProps = new HashMap<String, Pair<Integer, byte[]>>();

		String sn = DevFactory.getIBaseSysDev(context).getTmSerialNum(context);
		String pciNo = DevFactory.getIBaseSysDev(context).getBandNum();

		Tlv tag = new TagBinaryValue();
		tag.setTag("9F30").setValue(BytesUtil.getBytes("03")).put(mapProps);
		tag.setTag("9F3E").setValue(BytesUtil.getBytes(sn)).put(mapProps);
		tag.setTag("9F07").setValue(BytesUtil.getBytes(pciNo)).put(mapProps);
		tag.setTag("9F1E").setValue(BytesUtil.getBytes(reqType)).put(mapProps);
		// A failure while collecting the app list is only logged, and the request is still sent
		// with whatever entries were added before it.
		try {
			writeAppInfo(mapProps);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("获取终端应用信息异常" + e.toString());
		}
		// 9F21 carries the current time to the millisecond, and 9F18 is always the hex-encoded
		// value 1000.
		String currTime = CommonUtils.getCurrentDate("yyyyMMddHHmmssSSS");
		tag.setTag("9F21").setValue(BytesUtil.getBytes(currTime)).put(mapProps);
		Tlv serialNo = new TagHexValue();
		serialNo.setTag("9F18").setValue(1000).put(mapProps);
		byte[] reqBytes = TlvUtil.encodingTLV(mapProps);
		logger.info("终端信息上送请求报文TLV格式:" + TlvUtil.printLogStr(reqBytes));
		// The caller treats a null result from baseConnect as an unreachable host.
		return baseConnect(context, reqBytes, "终端信息上送");
	}

	/**
	 * Does nothing when projectID is empty. K21APP, K21SYS and OEM are cut at their last
	 * underscore, ROM at its last space.
	 */
	private void changeProId() {
		if (StringUtil.isEmpty(projectID))
			return;
		String k21app = terminalAppInfoMap.get("K21APP");
		k21app = this.getChangeVer(k21app, false, projectID);
		terminalAppInfoMap.put("K21APP", k21app);
		String k21sys = terminalAppInfoMap.get("K21SYS");
		k21sys = this.getChangeVer(k21sys, false, projectID);
		terminalAppInfoMap.put("K21SYS", k21sys);

		String oem = terminalAppInfoMap.get("OEM");
		oem = this.getChangeVer(oem, false, projectID);
		terminalAppInfoMap.put("OEM", oem);

		String rom = terminalAppInfoMap.get("ROM");
		rom = getChangeVer(rom, true, projectID);
		terminalAppInfoMap.put("ROM", rom);
	}

	/**
	 * Keeps the prefix up to and including the last separator, then appends projectId. Example:
	 * "V1.2_AB" with "XY" gives "V1.2_XY". With no separator, lastIndexOf gives -1, so the prefix
	 * is empty and only projectId is returned.
	 */
	private String getChangeVer(String verStr, boolean isROMType, String projectId) {
		logger.error("verStr:" + verStr + "   isROMType:" + isROMType);
		String tempVer = "";
		if (isROMType) {
			tempVer = verStr.substring(0, verStr.lastIndexOf(" ") + 1);
			tempVer += projectId;
		} else {
			tempVer = verStr.substring(0, verStr.lastIndexOf("_") + 1);
			tempVer += projectId;
		}
		logger.error("tempVer:" + tempVer);
		return tempVer;
	}

	/** 组织BF47 的值 主动上送 **/
	private boolean writeAppInfo(Map<String, Pair<Integer, byte[]>> mapProps) {
		// Adds 9F40 (number of entries) and BF47 (packed entry list) built from the current
		// versions, after removing stored ROM and OEM strategies whose version already matches
		// what is installed.
		Tlv tagHex = new TagHexValue();

		// 先查询到当时的参数版本信息
		appInfoDao.get();
		// The map is replaced with the versions from CommonHelper.getFixAppVersion, which
		// changeProId then adjusts.
		terminalAppInfoMap = CommonHelper.getFixAppVersion();

		changeProId(); // 修改ProjectID
		String newRomVer = CommonHelper.getRomVer(terminalAppInfoMap.get("ROM"));
		// The property is "0" when a ROM version was parsed and is not older than the set
		// threshold, and "1" otherwise; the value read back below is used only for logging.
		if (!StringUtil.isEmpty(newRomVer) && CommonUtils.cmpVersion("201707140000", newRomVer) <= 0)
		{
			CommonHelper.setprop("persist.histroy.oem", "0");
		} else {
			CommonHelper.setprop("persist.histroy.oem", "1");
		}

		String prop = CommonHelper.getprop("persist.histroy.oem", "-1");
		logger.debug("dbg__" + prop);
		List<Strategy> mtmsList = strategyDao.get();

		// 如果有策略 获取的当前应用版本号是一致的的，不进行升级。
		// 这个步骤主要是为了，更新完成之后，更新信息的清除
		if (mtmsList != null && mtmsList.size() > 0) {
			for (int j = 0; j < mtmsList.size(); j++) {
				if (mtmsList.get(j).getProgramid().equals("ROM") || mtmsList.get(j).getProgramid().equals("OEM")) {
					String dbRomVer = CommonHelper.getRomVer(terminalAppInfoMap.get("ROM"));
					String mtmsRomVer = CommonHelper.getRomVer(mtmsList.get(j).getVersion());

					// ROM rows compare the getRomVer parts of both versions; OEM rows compare the
					// getOemVer parts.
					if (mtmsList.get(j).getProgramid().equals("ROM") ? dbRomVer.equals(mtmsRomVer) : CommonHelper.getOemVer(terminalAppInfoMap.get("OEM"))
							.equals(CommonHelper.getOemVer(mtmsList.get(j).getVersion()))) {
						strategyDao.delete(mtmsList.get(j));
						FileOptUtil.deleteDirFile(new File(mtmsList.get(j).getSavepath()).getParent(), false);
						logger.warn("版本一致不更新:" + mtmsList.get(j).getVersion() + "  Programid:" + mtmsList.get(j).getProgramid());
					}
				}
			}

		}

		int index = 0;
		String versions[] = new String[terminalAppInfoMap.size()];
		for (String programid : terminalAppInfoMap.keySet()) {
			// 以|为分隔符 类型|包名|是否安装|参数版本号|包版本号|系统应用
			logger.debug("已存在的终端应用：" + programid + "   " + terminalAppInfoMap.get(programid));
			// Entry layout is type|id|installed|parameter version|package version|system flag.
			// Example: OEM at version "X" becomes "3|OEM|1||X||".
			String value = "3|" + programid + "|1||" + terminalAppInfoMap.get(programid) + "||";
			versions[index] = value;
			index++;
		}

		// BF47有值的话应用信息查询的条数
		tagHex.setTag("9F40").setValue(index).put(mapProps);
		logger.debug("终端应用个数为：" + index);

		ArrayList<String> tagBinArray = new ArrayList<String>(Arrays.asList(versions));
		byte[] appValue = TlvUtil.packArray(tagBinArray);
		Tlv tagBin = new TagBinaryValue();
		tagBin.setTag("BF47").setValue(appValue).put(mapProps);

		return true;
	}

	/**
	 * Returns "F2" for null bytes, "F1" when the reply cannot be parsed, and otherwise the server
	 * code from 9F0F. Only on "00" does it read the mirrors (9F19), the backup mirrors (9F1A), the
	 * offer count (9F41) and the offer list (BF48).
	 */
	private String uploadTermInfoAnalyze(final byte[] responseByte) throws Exception {
		if (responseByte == null)
			return "F2";

		Map<String, Pair<Integer, byte[]>> mapProps = baseAnalyze(responseByte, "终端信息上送");
		if (mapProps == null)
			return "F1";

		Tlv tagBin = new TagBinaryValue();
		String responseCode = new String((byte[]) tagBin.setTag("9F0F").getValue(mapProps));
		if (!"00".equals(responseCode)) {
			logger.error("终端信息上送线程得到应答码：" + responseCode);
			return responseCode;
		}
		String mirrors = new String((byte[]) tagBin.setTag("9F19").getValue(mapProps)).trim(); // 取得MTMS更新服务器数据，准备更新。
		logger.debug("mirrors:" + mirrors);
		String mirrorsBack = new String((byte[]) tagBin.setTag("9F1A").getValue(mapProps)).trim();
		logger.info("mirrors：" + mirrors + "    mirrorsBackup：" + mirrorsBack);

		// 是否有应用可以更新
		Tlv tagHex = new TagHexValue();
		Long lupdateApp = Long.parseLong(tagHex.setTag("9F41").getValue(mapProps).toString());
		logger.info("可更新应用的个数为：" + lupdateApp);

		logger.info("------------------------------------------------------------------------");

		// The BF48 list is parsed only when 9F41 reports at least one program.
		if (lupdateApp > 0) {
			Strategy p = new Strategy();

			String str = "";
			Pair<String, byte[]> pair = null;
			List<Pair<String, byte[]>> result = null;

			result = TlvUtil.unpackArray((byte[]) tagBin.setTag("BF48").getValue(mapProps));
			for (int i = 0; i < result.size(); i++) {
				pair = result.get(i);
				str = new String((byte[]) pair.getValue());
				logger.debug(str);
				// Fields are taken by position 0 to 13, with 8 and 11 skipped. The media flag and
				// size are first set from 9 and 10 and then overwritten from 13 and 12, so the
				// later values win. A row with fewer fields throws, and uploadTermInfo reports
				// that as "-1".
				String strs[] = str.split("\\|");

				int index = 0;

				p.setType(strs[index++]);
				p.setProgramid(strs[index++]);
				p.setStatus(strs[index++]);
				p.setUpParamFlag(strs[index++]);
				p.setUpParamVsn(strs[index++]);
				p.setUpVsnFlag(strs[index++]);
				p.setVersion(strs[index++].trim());
				p.setMd5(strs[index++]);
				index++;
				p.setUpMediaFlag(strs[index++]);
				p.setUpMediaVsn(strs[index++]);
				index++;
				p.setUpMediaVsn(strs[index++]);
				p.setUpMediaFlag(strs[index++]);
				p.setMirrors(mirrors); // 镜像站ip地址地址
				p.setMirrorsBackup(mirrorsBack); // 镜像站ip地址地址

				// Status "2" queues the program for download; saveDownloadResult changes it to "0"
				// after the MD5 check passes.
				p.setDownloaded("2");

				logger.debug("----------------------------------------");
				logger.debug("-------应用id:" + p.getProgramid());
				logger.debug("-------应用版本:" + p.getVersion());
				logger.debug("-------增量与否:" + p.getUpMediaFlag());
				logger.debug("------------md5:" + p.getMd5());
				logger.debug("------------下载文件大小 :" + p.getUpMediaVsn());
				logger.debug("----------------------------------------");

				// 对比第三方应用版本和标准的版本 如果不一致 进行更新
				if ("K21APP".equals(p.getProgramid())) {
					String k21appVerReal = CommonHelper.getK21AppVer(terminalAppInfoMap.get("K21APP"));
					String k21appVerNow = CommonHelper.getK21AppVer(p.getVersion());
					if (k21appVerReal.equals(k21appVerNow)) {
						logger.debug("k21应用版本一致:" + p.getVersion());
						continue;
					}
				} else if ("K21SYS".equals(p.getProgramid())) {
					String k21SysReal = CommonHelper.getK21SysVer(terminalAppInfoMap.get("K21SYS"));
					String k21SysNow = CommonHelper.getK21SysVer(p.getVersion());
					if (k21SysReal.equals(k21SysNow)) {
						logger.debug("k21系统版本一致不更新:" + p.getVersion());
						continue;
					}
				} else if ("OEM".equals(p.getProgramid())) {
					String oemVerReal = CommonHelper.getOemVer(terminalAppInfoMap.get("OEM"));
					String oemVerNow = CommonHelper.getOemVer(p.getVersion());
					if (oemVerReal.equals(oemVerNow)) {
						logger.debug("oem版本一致不更新:" + p.getVersion());
						continue;
					}
				} else if ("ROM".equals(p.getProgramid())) {
					// ROM checks apply only when an installed ROM version is known. An equal
					// version is skipped, and so is an offer older than the installed one
					// (cmpVersion below zero).
					if(!StringUtil.isEmpty(terminalAppInfoMap.get("ROM"))){
						String romVerReal = CommonHelper.getRomVer(terminalAppInfoMap.get("ROM"));
						String romVerNow = CommonHelper.getRomVer(p.getVersion());
						if (romVerReal.equals(romVerNow)) {// 同一版本不更新
							logger.debug("rom版本一致不更新:" + p.getVersion());
							logger.warn("rom版本一致不更新:" + p.getVersion());
							continue;
						} else {
							if (CommonUtils.cmpVersion(romVerNow, romVerReal) < 0) {// 低版本不更新
								logger.debug("平台rom版本较低不更新:平台版本" + p.getVersion() + "  终端版本:" + terminalAppInfoMap.get("ROM"));
								if (onSysUpdateCallback != null) {
									onSysUpdateCallback.onProgressMessage("平台rom版本较低不更新");
								}
								continue;
							}
						}
					}
				} else {
					logger.error("非ROM或者OEM 应用，不保存终端信息结果   不更新");
				}

				logger.error("【终端发现新版本应用】:" + "Programid:" + p.getProgramid() + "  Version:" + p.getVersion());

				// 如果信息已经存在表中，将不进行更新
				boolean isExists = strategyDao.isStrategyExists(p.getProgramid(), p.getVersion(), p.getMd5());
				if (!isExists) {
					// 先清空重复策略 并且保存升级策略信息
					List<Strategy> oldStrategy = strategyDao.get();
					if (oldStrategy != null && oldStrategy.size() > 0) {
						for (int j = 0; j < oldStrategy.size(); j++) {
							if (oldStrategy.get(j).getProgramid().equals(p.getProgramid())) {
								strategyDao.delete(oldStrategy.get(j));
							}
						}
					}
					// Flag "1" means a full package, so the old package directory is removed and
					// the download starts from zero; with any other flag the partial file stays on
					// disk and is counted when the remaining size is computed.
					if ("1".equals(p.getUpMediaFlag())) {
						FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath(p)).getParentFile()); // 开始下载全量删除旧应用
					}

					// 保存最新版本的应用
					strategyDao.save(p);
				} else {
					logger.debug("该任务已经存在表中，将不再重复插入任务" + "--getProgramid：" + p.getProgramid() + "    Version:" + p.getVersion() + "     md5:" + p.getMd5());
				}
			}
		} else {
			logger.warn("没有可以更新的应用");
		}
		return responseCode;
	}

	/**
	 * Looks up an existing log by program, type and version and updates it, or inserts a new one.
	 * The result field is the strategy's download status, and begin and end time are both the
	 * current time. Returns false only after an exception.
	 */
	private boolean saveUpdateResult(boolean result, Strategy strategy) {
		try {
			ResultLogDao resultLogDao = new ResultLogDaoImpl(context);
			ResultLog log = resultLogDao.getFirstLogByProAndType(strategy.getProgramid(), strategy.getType(),strategy.getVersion());
			String endtime = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
			if (log != null) {
				log.setJobid(strategy.getJobid());
				log.setProgramid(strategy.getProgramid());
				log.setType(strategy.getType());
				log.setVersion(strategy.getVersion());
				logger.info("saveUpdateResult:" + strategy.getVersion() + " " + strategy.getSavepath());
				log.setResult(strategy.getDownloaded());
				log.setBegintime(endtime);
				log.setEndtime(endtime);
				log.setSavePath(strategy.getSavepath());
				resultLogDao.update(log);
			} else {
				log = new ResultLog();
				log.setJobid(strategy.getJobid());
				log.setProgramid(strategy.getProgramid());
				log.setType(strategy.getType());
				log.setVersion(strategy.getVersion());
				logger.info("saveUpdateResult:" + strategy.getVersion() + " " + strategy.getSavepath());
				log.setResult(strategy.getDownloaded());
				log.setBegintime(endtime);
				log.setEndtime(endtime);
				log.setSavePath(strategy.getSavepath());
				resultLogDao.save(log);
			}
			logger.info("保存或更新结果日志成功");
			return true;
		} catch (Exception e) {
			logger.error("联机更新线程记录更新结果发生异常", e);
		}
		return false;
	}

	/** 初始化数据库操作类 **/
	private static void init() {
		// Recreated on every getInstance call, each bound to the stored context.
		appInfoDao = new AppInfoDaoImpl(context);
		strategyDao = new StrategyDaoImpl(context);
		resultLogDao = new ResultLogDaoImpl(context);
	}

	// ========================================================================================
	// util method
	/** 下载应用 **/
	private boolean mtmsDownload() {
		// Returns false only when the mirror list is empty or the connectHeart check gets no
		// reply. A failure for one program is reported with onProgressMessage and recorded, and
		// the method still returns true.
		return download();
	}

	// 下载线程
	private boolean download() {
		try {

			List<Strategy> downloadingApps = strategyDao.getAppTask("2");
			// 如果没有正在下载的应用任务
			if (downloadingApps == null || downloadingApps.size() < 1) {
				logger.debug(".........无应用下载任务");
				onSysUpdateCallback.onProgressMessage("无应用下载任务");
				return true;
			}

			// 检查网络连接
			if (connectHeart() == null) {
				logger.debug("net can not connect!!!");
				onSysUpdateCallback.onProgressMessage("无法连接网络");
				return false;
			}
			onSysUpdateCallback.onProgressMessage("正在下载应用程序......");

			// Downloads run in the order set by ComparatorStrategy.
			Collections.sort(downloadingApps, new ComparatorStrategy());

			for (Strategy p : downloadingApps) {
				try {
					// 可重新下载的次数
					int DOWN_MAX_NUM = 1;
					logger.debug("可重新下载的次数：" + DOWN_MAX_NUM);

					// 每一次下载的时间间隔（毫秒）
					int DOWN_TIME = 2 * 1000;
					logger.debug("每次下载的时间间隔（毫秒）：" + DOWN_TIME);

					// 连接的超时时限(单位毫秒)
					int timeout = Constant.timeout * 1000;
					logger.debug("连接的超时时限(单位毫秒)：" + timeout);

					boolean isEnd = false;
					int index = -1;

					String strDowndate = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
					String value = p.getProgramid();
					String type = p.getType();
					String version = p.getVersion();

					ResultLog log = new ResultLog();
					while (!isEnd && index < DOWN_MAX_NUM) {
						try {
							String url = p.getMirrors(); // get url
							if (StringUtil.isEmpty(url)) {
								onSysUpdateCallback.onProgressMessage("下载镜像点为空");
								// An empty mirror list ends the whole download, not just this
								// program, and no result is recorded for it.
								return false;
							}
							// getMirror picks one "ip:port" entry. A missing or non-numeric port
							// is logged, and the attempt counts as failed without the 2 s pause.
							String mirror = getMirror(url, context);
							String[] mirrorArr = mirror.split(":");
							String ip = mirrorArr[0];
							if (CommonUtils.isEmptyString(ip)) {
								logger.error("ip 地址为空");
							} else {
								logger.info("应用下载连接ip:" + ip);

								int port = 0;
								boolean portParsed = false;

								try {
									port = Integer.parseInt(mirrorArr[1]);
									portParsed = true;
								} catch (Exception e2) {
									logger.error("下载端口字符串转换为整型发生异常", e2);
								}

								if (portParsed) {
									logger.info("下载镜像点IP地址：" + ip + "    端口：" + port);

									DownloadHelper down = new DownloadHelper(ip, port, timeout, p, context, onSysUpdateCallback);
									if (down.connect()) {
										if (down.send()) {
											log = down.receive();
											// Result "0" means success and save path "-1" stops
											// retrying; any other outcome waits 2 s before the
											// next attempt.
											if ("0".equals(log.getResult())) {
												isEnd = true;
											} else if ("-1".equals(log.getSavePath())) {
												isEnd = true;
											} else {
												logger.debug("sleep  index:" + index);
												try {
													Thread.sleep(DOWN_TIME);
												} catch (InterruptedException e3) {
												}
											}
										} else {
											logger.error("发送文件断点下载请求失败");
											try {
												Thread.sleep(DOWN_TIME);
											} catch (InterruptedException e3) {
											}
										}
									} else {
										logger.error("连接下载服务器失败");
										try {
											Thread.sleep(DOWN_TIME);
										} catch (InterruptedException e3) {
										}
									}
								}

							}
						} catch (Exception e) {
							logger.error("下载线程控制下载流程发生异常，应用标示：" + p.getProgramid() + "    版本：" + p.getVersion(), e);
						}
						// index advances only on failure, so index >= DOWN_MAX_NUM after the loop
						// means every attempt failed.
						if (!isEnd) {
							index = index + 1;
						}
					}

					logger.info("下载结束：" + isEnd);
					if (index >= DOWN_MAX_NUM) {
						onSysUpdateCallback.onProgressMessage(p.getProgramid() + "任务下载异常");
					}

					// These fields are filled after the loop because receive() returns a new log
					// object; if no attempt reached receive, the log is the empty one created
					// above.
					log.setProgramid(value);
					log.setType(type);
					log.setVersion(version);
					log.setBegintime(strDowndate);

					// An empty result is treated as failure "1", so saveDownloadResult takes the
					// path that deletes the strategy.
					if (CommonUtils.isEmptyString(log.getResult())) {
						log.setResult("1");
					}

					saveDownloadResult(log, log.getResult(), log.getSavePath(), p);
				} catch (Exception e) {
					logger.error("应用下载异常，应用标识：" + p.getProgramid() + "  版本：" + p.getVersion());
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return true;
	}

	/**
	 * 获取镜像站
	 */
	private String getMirror(String mirrors, Context context) {
		// Picks an entry from the last two digits of the serial number modulo the mirror count.
		// Example: a serial ending "37" with 3 mirrors gives 37 % 3 = 1, the second entry.
		String[] mirrorArr = mirrors.split("\\|");
		String mirror = null;
		int mirrorNum = 0;
		int snSub = 0;
		int index = 0;
		try {
			mirrorNum = mirrorArr.length;
			String sn = DevFactory.getIBaseSysDev(context).getTmSerialNum(context);
			String temp = sn.substring(sn.length() - 2);
			snSub = Integer.parseInt(temp);

			index = snSub % mirrorNum;
			logger.debug("snSub:" + snSub + "  mirrorNum:" + mirrorNum + "  index:" + index + "   mirrorArr[index]:" + mirrorArr[index]);
			mirror = mirrorArr[index];
		} catch (Exception e) {
			// A short serial or non-numeric last digits fall back to the first entry.
			mirror = mirrorArr[0];
		}

		return mirror;
	}

	/**
	 * 保存下载结果
	 * 
	 * @param result
	 *            下载结果
	 * @param p
	 *            更新策略
	 */
	private boolean saveDownloadResult(ResultLog log, String result, String path, Strategy p) {

		try {
			// Only result "0" goes on to the MD5 check; any other result deletes the strategy
			// through downFail.
			if ("0".equals(result)) { // 0:成功 1:失败
				// 校验下载文件md5
				File downLoadFile = new File(path);
				String md5 = RandomAccessFileMd5.getFileMd5(downLoadFile);
				// On an MD5 mismatch the package directory is removed (tried twice) and a log with
				// result "1" is saved. The strategy row is not changed here, so it keeps status
				// "2" and is downloaded again on the next run.
				if (CommonUtils.isEmptyString(md5) || !md5.equals(p.getMd5())) {

					logger.info("MD5校验证错误");
					onSysUpdateCallback.onProgressMessage("应用" + p.getProgramid() + "md5检验错");
					File delFiel = new File(CommonConst.getAppPackagePath(p)).getParentFile();
					boolean bDel = FileOptUtil.deleteDir(delFiel);

					if (!bDel) {
						// 再删除一次
						FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath(p)).getParentFile());
					}

					logger.info("下载文件：" + path);
					logger.info("更新策略的MD5值：" + p.getMd5());
					logger.info("下载文件的MD5值：" + (md5 == null ? "null" : md5));
					logger.info("MtmsDownloadThread校验下载文件失败");
					logger.info("删除策略，ID：" + p.getId());

					log.setResult("1");

					return resultLogDao.save(log);
				}
				logger.info("MtmsDownloadThread校验下载文件的Md5值通过");
				// 设置策略保存位置 以及下载状态
				p.setSavepath(path);
				p.setFilename(log.getFileType());
				p.setDownloaded("0");

				// 更新数据库 更新策略是否下载成功
				boolean updated = strategyDao.update(p);
				if (updated) {
					// 保存下载结果
					resultLogDao.save(log);
				}
				// 下载成功
				return true;
			} else { // 删除下载失败策略
				return downFail(log, p);
			}
		} catch (Exception e) {
			logger.error("保存下载结果发生异常，删除任务--" + e.toString());
			// Any exception while saving is handled like a failed download.
			return downFail(log, p);
		}

	}

	/**
	 * Deletes the strategy (with one retry), stamps the end time and saves the log; returns the
	 * result of that save.
	 */
	private boolean downFail(ResultLog log, Strategy p) {
		logger.info("应用下载失败，删除任务");
		// 下载失败
		boolean bDelStrategy = strategyDao.delete(p);
		if (!bDelStrategy) {
			bDelStrategy = strategyDao.delete(p);
		}

		String endtime = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
		log.setEndtime(endtime);
		return resultLogDao.save(log);
	}

	/** 应用更新 **/
	private void mtmsUpdate() {
		// Delegates to updateAction, which reports through onSysUpdateCallback.
		updateAction();
	}

	/**
	 * 更新的 服务
	 */
	private void updateAction() {
		try {
			// Installs each strategy returned by getAppTask("0") in ComparatorStrategy order,
			// keeping the device awake and its key power state forced on for the whole run.
			List<Strategy> updateApps = strategyDao.getAppTask("0");
			if (updateApps == null || updateApps.size() < 1) { // 如果没有应用升级
				logger.info("..........没有应用可以更新");
				return;
			}

			// 获取终端原始息屏状态，更新后要求恢复
			CommonHelper.getKeyPowerState(context);
			CommonHelper.setKeyPowerState(context, true);
			CommonHelper.getInstance().acquireWakeLock(context);

			// 有应用可以升级
			// 先排序

			Collections.sort(updateApps, new ComparatorStrategy());
			logger.info("更新任务:" + updateApps.size());

			CommonUtils.getCurrentDate("yyyyMMddHHmmss");

			onSysUpdateCallback.onProgressMessage("正在更新应用和驱动");
			boolean allUpdated = true;
			for (Strategy p : updateApps) { // 有应用升级
				try {
					// The first false stops the loop and reports F5 followed by
					// onEndUpdate(false). An exception from one strategy marks the run failed but
					// the loop continues, and no onEndUpdate is sent for that case.
					if (!updateApps(p)) {
						allUpdated = false;
						logger.error("升级失败！！！:" + p.getProgramid());
						onSysUpdateCallback.onError("F5", ResponseCodeConst.map.get("F5"));
						onSysUpdateCallback.onEndUpdate(false);
						break;
					}
				} catch (Exception e) {
					allUpdated = false;
					logger.error("应用id：" + p.getId() + "更新出现异常", e);
				}

			}
			if (allUpdated) {
				onSysUpdateCallback.onEndUpdate(true);
			}

			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

		} catch (Exception e) {
			logger.error("联机更新线程发生异常", e);
		} finally {

			// A successful K21 or OEM install requests a reboot; the thread then waits 30 s so it
			// does not go on while the device goes down.
			if (isNeedReboot) {
				PowerManagerUtils.reboot(context);
				try {
					Thread.sleep(1000 * 30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			CommonHelper.setKeyPowerState(context, CommonHelper.oldKeyPowerState);

			CommonHelper.getInstance().releaseWakeLock();
		}
	}

	/**
	 * 应用升级
	 * 
	 * @param p
	 *            策略信息
	 */
	private boolean updateApps(Strategy p) {
		// Only type "3" strategies are installed; any other type returns true at once, so it does
		// not stop the loop and its row is kept.
		boolean ret = false;

		if (p == null) {
			logger.info("策略对象是null");
			return false;
		}

		if ("3".equals(p.getType())) { // 中间层内置应用
		} else {
			return true;
		}

		String sbeginTime = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
		String sendTime = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
		boolean isSuccess = false;
		try {
			// A log is written before the install and written again after a success; because of
			// &&, a failed install skips the second write.
			saveUpdateResult(false, p);
			isSuccess = updateDriver(p);
		} catch (Exception e) {
			logger.error("UploadResultThread线程出现异常", e);
			return false;
		}
		try {
			sendTime = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
			ret = isSuccess && saveUpdateResult(isSuccess, p);
		} catch (Exception e) {
			logger.error("UploadResultThread线程出现异常", e);
			ret = isSuccess;
		}

		return ret;
	}

	/**
	 * 驱动更新
	 */
	private boolean updateDriver(Strategy strategy) {
		// Chooses the install by program id prefix. Success for K21 or OEM sets isNeedReboot,
		// records the version in AppInfo and deletes the strategy with its files. The ROM branch
		// leaves result false, so that bookkeeping does not run for ROM here; writeAppInfo removes
		// the ROM strategy once the installed ROM version matches it.
		boolean result = false;
		if (strategy == null) {
			logger.info("策略对象是null");
			return result;
		}
		try {
			logger.info("strategy.getFilename():" + strategy.getFilename());
			if (strategy.getProgramid().startsWith("K21APP")) {// K21应用更新
				// 将k21包传递
				// 操作K21
				onSysUpdateCallback.onProgressMessage("正在更新K21应用");
				logger.error("更新k21应用  驱动-----");
				result = doLoopUpdateK21(strategy.getSavepath());
				if (!result) {
					logger.error("升级K21应用失败");
					onSysUpdateCallback.onProgressMessage("升级K21应用失败");
				} else {
					isNeedReboot = true;
				}
			} else if (strategy.getProgramid().startsWith("K21SYS")) // 系统应用更新
			{
				// 将k21包传递
				// 操作K21
				onSysUpdateCallback.onProgressMessage("正在更新K21系统");
				logger.error("更新k21系统  驱动-----");
				result = doLoopUpdateK21(strategy.getSavepath());
				if (!result) {
					logger.error("升级K21系统失败");
					onSysUpdateCallback.onProgressMessage("升级K21系统失败");
				} else {
					isNeedReboot = true;
				}
			} else if (strategy.getProgramid().startsWith("ROM")) // ROM应用更新
			{
				onSysUpdateCallback.onProgressMessage("正在更新ROM驱动");
				logger.error("更新android rom 驱动-----");
				updateOTA(strategy.getSavepath());

			} else if (strategy.getProgramid().startsWith("OEM")) // OEM更新
			{
				onSysUpdateCallback.onProgressMessage("正在更新OEM驱动");
				logger.debug("更新OEM 驱动-----");
				result = updateOem(strategy.getSavepath(), apkVerifyService);
				if (!result) {
					logger.error("升级OEM失败");
					onSysUpdateCallback.onProgressMessage("OEM升级失败," + errorStr);
				} else {
					isNeedReboot = true;
				}
			} else {
				logger.error("未知驱动类型");
				return false;
			}

			if (result) {
				// 修改版本号或者添加应用
				this.updateOraddDriverInfo(strategy);
				// 删除已更新的驱动
				this.deleteTrash(strategy);
			}

		} catch (Exception e) {
			logger.error("更新中间层驱动出现异常", e);
		}
		logger.error("驱动更新结果-----:" + result);
		return result;
	}

	/**
	 * OEM包升级
	 */
	private boolean updateOem(String path, ApkVerifyService apkVerifyService) {
		// Maps the install code to a message through oemInstallErrCode; success is a code equal to
		// OemUpdateUtils.OK.
		OemUpdateUtils oem = new OemUpdateUtils(path);
		try {

			int installResult = oem.installOem(context, apkVerifyService);
			errorStr = oemInstallErrCode.get("" + installResult);
			return installResult == OemUpdateUtils.OK;

		} catch (Exception e) {
			e.printStackTrace();
			errorStr = "升级OEM出现未知异常";
			return false;
		} finally {
			// Runs on success and on failure alike, clearing the working files and command.xml on
			// external storage.
			FileOptUtil.deleteDirFile("/mnt/sdcard/mtms//files/", false);
			FileOptUtil.deleteFile("/mnt/sdcard/mtms//command.xml");
		}
	}

	/**
	 * 删除缓存和下载目录的文件
	 */
	private void deleteTrash(Strategy strategy) {
		// The files are removed only when the row deletion succeeded, and the directory cleared is
		// the parent of the save path.
		boolean bDelStrategy = strategyDao.delete(strategy);
		if (bDelStrategy) {
			FileOptUtil.deleteDirFile(new File(strategy.getSavepath()).getParent(), false);
		}
	}

	/**
	 * 更新版本号或者添加应用信息
	 */
	private boolean updateOraddDriverInfo(Strategy strategy) {
		// 更新数据库中中间层版本信息 如果K21刷写的版本信息，注意相关信息的录入和设置
		AppInfo driverInfo = null;
		// An existing row found by program id and type gets the new version, media version and
		// status; otherwise a new row is inserted without a media version. Always returns true.
		driverInfo = appInfoDao.getByProgramId(strategy.getProgramid(), strategy.getType());// 系统应用
		if (driverInfo != null) {
			driverInfo.setPkgname(strategy.getProgramid());
			driverInfo.setVersion(strategy.getVersion());
			driverInfo.setMediaVersion(strategy.getUpMediaVsn());
			driverInfo.setStatus(strategy.getStatus());
			appInfoDao.update(driverInfo);
		} else {
			AppInfo appInfo = new AppInfo();
			appInfo.setPkgname(strategy.getProgramid());
			appInfo.setVersion(strategy.getVersion());
			appInfo.setProgramid(strategy.getProgramid());
			appInfo.setType(strategy.getType());
			appInfo.setStatus(strategy.getStatus());
			appInfoDao.save(appInfo);
		}
		return true;
	}

	/**
	 * 本包更新
	 */
	private boolean updateOTA(String path) {

		// Copies the package to a constant path and hands it to the recovery system; updateDriver
		// does not use the return value, which is false on every path.
		logger.debug("begin to updateOTA() path:" + path);
		try {
			// The old copy is deleted first so copyFile writes a new file.
			new File("/storage/emulated/0/updateOTA.zip").delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		File srcFile = new File(path);
		File desFile = new File("/storage/emulated/0/updateOTA.zip");
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		logger.debug("copy start:" + format.format(new Date()));
		boolean result = FileOptUtil.copyFile(srcFile, desFile);
		logger.debug("copy end:" + format.format(new Date()));
		logger.debug("拷贝结果" + result + "    desFile:" + desFile);
		if (result) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				logger.debug("start install:" + format.format(new Date()));
				if (desFile.exists()) {
					logger.debug("desFile.exists():" + desFile.getAbsolutePath());
				} else {
					logger.error("xxxx  not esFile.exists()");
				}
				// RecoverySystem.installPackage writes the recovery command and reboots the device
				// to install the package; the 60 s wait below keeps this thread idle until that
				// happens.
				RecoverySystem.installPackage(context, desFile); // 调用OTA
				// 升级
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/** 升级K21 **/
	private boolean doLoopUpdateK21(String path) {
		// Tries the K21 install up to three times and stops at the first success.
		boolean result = false;

		for (int i = 0; i < 3; i++) {
			result = updateK21APPorSys(path);
			if (!result) {
				logger.info("update failed--one times  i:" + i);
			} else {
				break;
			}
		}

		logger.info("update result:" + result);
		return result;
	}

	/**** 升级K21应用 **********/
	private boolean updateK21APPorSys(String strFile) {
		// Steps in order: switch to the custom 1.5 M baud mode, reset, send "SUDO" fifteen times
		// 20 ms apart, wait 4 s, stream the file, wait for a callback, then check that the device
		// answers again.
		try {
			Transfer.getInstance().setCustomBaudrateModel();
			logger.info("设置为自定义波特率1.5M");
			SystemSettings.getInstance().resetSecIC();

			Transfer.getInstance().connect(1500000);
			for (int i = 0; i < 15; i++) {
				byte[] bytes = "SUDO".getBytes();
				try {
					Transfer.getInstance().write(bytes);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			logger.info("设置为升级模式成功");
			try {
				Thread.sleep(4 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			FileInputStream fis = null;
			try {
				// If the file cannot be opened the error is only logged and fis stays null when it
				// is passed to updateApp.
				fis = new FileInputStream(new File(strFile));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Both shared flags are reset before the transfer so values from an earlier attempt
			// cannot end the wait below.
			updating = true;
			updateResult = false;
			// Both final callbacks first call resetModel to return the link to normal baud, then
			// clear updating; only onEndUpdate marks success.
			TerminalManager.getInstance().updateApp(fis, new OnUpdateCallback() {

				@Override
				public void onProgress(int per) {
					logger.error("升级进度:" + per);
				}

				@Override
				public void onError(String errorinfo, String errorCode) {
					logger.error("升级应用出现错误");
					resetModel();

					updateResult = false;
					updating = false;
				}

				@Override
				public void onEndUpdate(boolean result) {
					resetModel();
					updateResult = true;
					updating = false;
					logger.error("升级成功");
				}
			});

			// Polls once a second and leaves as soon as a callback clears updating.
			while (updating) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				logger.info("updating。。。。。。。。。。");
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// 升级成功之后切换到后台可以获取的模式
			readK21Info();

			SystemSettings.getInstance().resetSecIC();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			logger.debug("xx:" + updateResult);

			return updateResult;
		} catch (Exception e) {
			logger.error("更新K21发生异常", e);
		}
		return false;
	}

	/**
	 * Up to three rounds of three echo checks, stopping at the first success. Each failure sleeps
	 * 10 s and each failed round adds 10 s more, so the worst case is 9 checks and 120 s of sleep.
	 */
	private void readK21Info() {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				boolean result = getDeviceInfo();
				Log.i("tag", "读取到K21信息:" + result + "   i:" + i + "  j:" + j);
				if (result) {
					Log.i("tag", "成功读取到k21信息");
					return;
				} else {
					try {
						Thread.sleep(1000 * 10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
			try {
				Thread.sleep(1000 * 10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取设备信息，验证联机
	 */
	private boolean getDeviceInfo() {
		// Switches back to the normal baud mode before the echo check, which returns whether the
		// device answered.
		Transfer.getInstance().setNormalBaudrateModel();
		boolean result = Transfer.getInstance().getDeviceInfoForTestEcho();
		if (result) {
			return true;
		}
		return false;
	}

	/**
	 * Leaves the custom baud mode, resets, reconnects at the rate OldCommandTransfer reports and
	 * waits 500 ms before the link is used again.
	 */
	private void resetModel() {
		Transfer.getInstance().setNormalBaudrateModel();
		SystemSettings.getInstance().resetSecIC();
		Transfer.getInstance().connect(OldCommandTransfer.getInstance().getBaudRate());
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * File logging at DEBUG, with org.apache loggers limited to ERROR, 5 MiB per file and five
	 * backups; the path returned is the same literal that is configured.
	 */
	private static String configLog4j() {
		final LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setFileName("/mnt/sdcard/mtms_log/mtms.log");
		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.setMaxFileSize(1024 * 1024 * 5);
		logConfigurator.setMaxBackupSize(5);
		logConfigurator.setUseFileAppender(true);
		logConfigurator.configure();

		String logPath = "/mnt/sdcard/mtms_log/mtms.log";
		return logPath;
	}

	/**
	 * 连接APP主机，上送终端信息请求语句 获取应答报文中的镜像点连接服务器，判断网络连通性
	 */
	private byte[] connectHeart() {
		/** 组织TLV格式 **/
		HashMap<String, Pair<Integer, byte[]>> mapProps = new HashMap<String, Pair<Integer, byte[]>>();

		// Same identifying tags as the upload request but with 9F30 set to "00" and without 9F1E
		// or the app list; download uses only whether the reply is null.
		String sn = DevFactory.getIBaseSysDev(context).getTmSerialNum(context);
		String pciNo = DevFactory.getIBaseSysDev(context).getBandNum();

		/** 终端信息上送请求格式 **/
		Tlv tag = new TagBinaryValue();
		String reqParams = "00";
		tag.setTag("9F30").setValue(BytesUtil.getBytes(reqParams)).put(mapProps);
		tag.setTag("9F3E").setValue(BytesUtil.getBytes(sn)).put(mapProps);
		tag.setTag("9F07").setValue(BytesUtil.getBytes(pciNo)).put(mapProps);
		String currTime = CommonUtils.getCurrentDate("yyyyMMddHHmmssSSS");
		tag.setTag("9F21").setValue(BytesUtil.getBytes(currTime)).put(mapProps);
		Tlv serialNo = new TagHexValue();
		serialNo.setTag("9F18").setValue((int) (1000)).put(mapProps);
		byte[] reqBytes = TlvUtil.encodingTLV(mapProps);
		logger.debug("testNet:" + BytesUtil.bcdToString(reqBytes));
		return baseConnect(context, reqBytes, "testNet");
	}
	
	/**
	 * Null until onServiceConnected runs after bindVerifyService, and set back to null by
	 * unbindVerifyService; updateOem passes whatever value it holds at that moment.
	 */
	private static ApkVerifyService apkVerifyService = null;
	/**
	 * A disconnect leaves apkVerifyService unchanged.
	 */
	ServiceConnection apkVerifyConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			apkVerifyService = ApkVerifyService.Stub.asInterface(service);
		}
	};
	
	/**
	 * Binds by explicit component with BIND_AUTO_CREATE; whether the bind started is only logged.
	 */
	private void bindVerifyService(){
		Intent i = new Intent();
		i.setComponent(new ComponentName("evretec.middleware.apkverifyservice", "evretec.middleware.apkverifyservice.ApkVerifyService"));
		boolean bind = context.bindService(i, apkVerifyConnection, Context.BIND_AUTO_CREATE);
		logger.debug("验签服务bind:" + bind);
	}
	
	/**
	 * Android's unbindService throws IllegalArgumentException when the connection is not bound, so
	 * this should follow a bindVerifyService call.
	 */
	public void unbindVerifyService(){
		context.unbindService(apkVerifyConnection);
		apkVerifyService = null;
	}
	
	/**
	 * Removes the copy left by updateOTA so a new run starts without it.
	 */
	private void delOTA(){
		File f = new File("/storage/emulated/0/updateOTA.zip");
		if(f.exists())
			f.delete();
	}
	
	/**
	 * Deletes only the names ending in ".zip" in /cache; list returns null when the directory
	 * cannot be read, and then nothing is deleted.
	 */
	private void delZipInCache(){
		File f = new File("/cache/");
		String[] list = f.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".zip"); 
			}
		});
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.length; i++) {
			new File("/cache/"+list[i]).delete();
		}
	}

}
