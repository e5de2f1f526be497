/*
 * Drives an offline firmware update from a single package zip, and after a restart checks whether
 * the update took effect. updateSystem validates its inputs, then on a background thread unpacks
 * the package into /mnt/sdcard/mtms/ and turns each inner zip's softwares.xml into a Strategy. It
 * passes that list to mtmsUpdate, which runs updateApps and updateDriver for each entry in sorted
 * order and may reboot the device. Progress and the final outcome go to the static
 * SystemUpdateListener, while pid, package path, result lists and restart flags are stored under
 * MtmsConfigDaoImpl keys so that getUpdateSystemResult can compare logged versions with the
 * running ones after a restart. getInstance must run first, because it sets the shared Context and
 * builds the DAOs every other method uses.
 */
package com.evretec.smartposapi.systemupdate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.evretec.command.OldCommandTransfer;
import com.evretec.command.Transfer;
import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.system.SystemSettings;
import com.evretec.smartposapi.systemupdate.util.AppInfo;
import com.evretec.smartposapi.systemupdate.util.AppInfoDao;
import com.evretec.smartposapi.systemupdate.util.AppInfoDaoImpl;
import com.evretec.smartposapi.systemupdate.util.CommonConfig;
import com.evretec.smartposapi.systemupdate.util.CommonConst;
import com.evretec.smartposapi.systemupdate.util.CommonHelper;
import com.evretec.smartposapi.systemupdate.util.CommonUtils;
import com.evretec.smartposapi.systemupdate.util.ComparatorStrategy;
import com.evretec.smartposapi.systemupdate.util.FileOptUtil;
import com.evretec.smartposapi.systemupdate.util.FileUtilComm;
import com.evretec.smartposapi.systemupdate.util.MtmsConfigDaoImpl;
import com.evretec.smartposapi.systemupdate.util.PowerManagerUtils;
import com.evretec.smartposapi.systemupdate.util.RandomAccessFileMd5;
import com.evretec.smartposapi.systemupdate.util.ResultLog;
import com.evretec.smartposapi.systemupdate.util.ResultLogDao;
import com.evretec.smartposapi.systemupdate.util.ResultLogDaoImpl;
import com.evretec.smartposapi.systemupdate.util.Strategy;
import com.evretec.smartposapi.systemupdate.util.StrategyDao;
import com.evretec.smartposapi.systemupdate.util.StrategyDaoImpl;
import com.evretec.smartposapi.systemupdate.util.UpdatePackageXMLParse;
import com.evretec.smartposapi.systemupdate.util.oem.OemUpdateUtils;
import com.evretec.smartposapi.terminal.OnUpdateCallback;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;
import com.evretec.utils.ZipUtils;
import org.apache.log4j.Level;
import de.mindpipe.android.logging.log4j.LogConfigurator;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evretec.middleware.apkverify.ApkVerifyService;

/**
 * Singleton whose instance fields carry the state of one update run; the DAOs, Context, listener,
 * verification service and running flag are static and shared by every caller.
 */
public class SystemUpdateManager extends BaseThread {


    /**
     * Polled once a second by updateK21APPorSys; it is set true before streaming and cleared by
     * either OnUpdateCallback outcome.
     */
    private boolean updating = true;    //K21是否正在更新
    /**
     * Set by the same callbacks; it stays false unless onEndUpdate arrives.
     */
    private boolean updateResult = false;   //更新K21的结果
    /**
     * Becomes true after a successful K21 or OEM step; mtmsUpdate reboots once all steps have run
     * if it is set.
     */
    private boolean needRestart = false;    //是否需要重启
    private Map<String, String> terminalAppInfoMap = new HashMap<String, String>();
    /**
     * Last failure message, overwritten by each step and passed to doUpdateFail when mtmsUpdate
     * returns false.
     */
    private String errorStr = "未知更新异常";
    private static final String TAG = "SystemUpdateManager";
    private static SystemUpdateManager self;

    /**
     * Replaced on every updateSystem call, so all progress and end messages go to whichever
     * listener was set last.
     */
    private static SystemUpdateListener mSysUpdateCallback;   //系统升级回调
    /**
     * Built from pieces of the form "name |"; saveAppSucAndFailList trims the final separator
     * before storing the list.
     */
    private String tempSuccessApps = ""; //成功
    private String tempErrorApps = "";  //失败

    /**
     * The caller's pid for the current run; updateDriver writes it to "reserve5" before each step.
     */
    private String pid = "";
    /**
     * Snapshot of installed versions keyed by program id such as "ROM", "K21APP", "K21SYS" or
     * "OEM", taken when the worker thread starts and read by updateDriver.
     */
    private Map<String, String> appInfoMap = new HashMap<String, String>();
    private static Context mContext;
    private static final Logger logger = Logger.getLogger(SystemUpdateManager.class);

    private static AppInfoDao appInfoDao;
    private static StrategyDao strategyDao;
    private static ResultLogDao resultLogDao;
    private static MtmsConfigDaoImpl configDao;

    /**
     * Set by the worker thread before it unpacks and cleared in its finally block, so only one run
     * proceeds at a time.
     */
    private static boolean isRunning = false;

    /**
     * Filled asynchronously by apkVerifyConnection and cleared by unbindVerifyService; updateOem
     * passes whatever this field holds at that moment.
     */
    private static ApkVerifyService apkVerifyService = null;

    /**
     * Maps each integer result of OemUpdateUtils.installOem, turned into a string, to the message
     * stored in errorStr; a code absent from the map yields null.
     */
    private final Map<String, String> oemInstallErrCode = new HashMap<String, String>() {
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
     * Returns null for a null context. Otherwise the singleton is created once, and leftover zips
     * are cleared only on that first creation. Every call, including later ones, swaps in the new
     * Context, reconfigures log4j, initialises DeviceMaster and rebuilds the DAOs through init(),
     * so the Context from the most recent call is the one all later work uses.
     */
    public static SystemUpdateManager getInstance(Context context)  {
        if (context == null) {         //context 为null,不合法
            return null;
        }
        if (self == null) {
            self = new SystemUpdateManager();
            deleteTempData();
        }

        mContext = context;
        String logFilePath = configLog4j();
        logger.debug("日志路径:" + logFilePath);
        boolean binderRes = DeviceMaster.getInstance().init(context);

        Log.d(TAG, "======SystemUpdateManager init binderRes:" + binderRes);
        init();
        return self;
    }

    /**
     * Exceptions from either cleanup step are printed and swallowed, so a failed delete never
     * stops getInstance.
     */
    private static void deleteTempData() {
        try {
            //  1. 删除cache目录下所有的zip文件
            delZipInCache();
            // 2. 删除/storage/emulated/0 文件夹下updateOTA.zip文件
            delOTA();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新初始化
     */
    private static void init() {
        try {
            // The DAOs are recreated on each call, replacing any that were built from an earlier
            // Context.
            appInfoDao = new AppInfoDaoImpl(mContext);
            strategyDao = new StrategyDaoImpl(mContext);
            resultLogDao = new ResultLogDaoImpl(mContext);
            configDao = new MtmsConfigDaoImpl(mContext);

            //首次创建数据库时，刷新配置文件数据
            String pid = configDao.get("reserve5");
            if (StringUtil.isEmpty(pid)) {
                Log.d(TAG, "yx--首次创建数据库时，刷新配置文件数据");
                CommonConfig.refresh(mContext);
                Log.d(TAG, "yx---");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }


    /**
     * Returns false at once, with no callback, when there is no Context or no listener. An empty
     * path, an empty pid or a missing file each report through onEndUpdate(false, ...) and also
     * return false. A true return only means the worker thread was started: the real outcome
     * arrives later through the listener.
     */
    public boolean updateSystem(final String filePath, final String pid, SystemUpdateListener systemUpdateListener) {
        logger.debug("updateSystem  filePath:" + filePath + "   pid:" + pid + "   systemUpdateListener:" + systemUpdateListener);
        Log.d(TAG, "-updateSystem  filePath:" + filePath + "   pid:" + pid + "   systemUpdateListener:" + systemUpdateListener);
        if (mContext == null || systemUpdateListener == null) {
            logger.error("systemUpdateListener is null");
            return false;
        } else {
            mSysUpdateCallback = systemUpdateListener;
            //传入文件路径为空：
            if (StringUtil.isEmpty(filePath)) {
                logger.error("filePath: null");
                mSysUpdateCallback.onEndUpdate(false, "传入的更新路径为空");
                return false;
            }
            if (StringUtil.isEmpty(pid)) {
                logger.error("pid: null");
                // This is the only rejection that deletes the supplied package before reporting.
                FileOptUtil.deleteFile(filePath);
                mSysUpdateCallback.onEndUpdate(false, "传入的pid为空");
                return false;
            }
            this.pid = pid;
            //更新文件包不存在，更新失败
            File checkFile = new File(filePath);
            if (!checkFile.exists()) {
                logger.debug("升级文件包不存在");
                mSysUpdateCallback.onEndUpdate(false, "升级文件包不存在");
                return false;
            }

            // Binding finishes asynchronously; apkVerifyService stays null until
            // onServiceConnected runs.
            if(apkVerifyService == null)
                bindVerifyService();

            new Thread() {
                public void run() {
                    logger.debug("downloadAndUpdate isRunning:" + isRunning);
                    // If a run is already active, the new thread returns here without any
                    // callback, even though updateSystem has already returned true to its caller.
                    if (isRunning) {
                        logger.error("后台正在运行");
                        return;
                    }

                    isRunning = true;
                    try {
                        final SimpleDateFormat simpledateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
                        logger.debug("unzip start----------:" + simpledateFormat.format(new Date()));
                        // Empties the shared extraction root so that entries left by an earlier
                        // run cannot be parsed as part of this package.
                        FileOptUtil.deleteDirFile("/mnt/sdcard/mtms/", false);
                        // "reserve4" keeps the package path across a reboot, so delExtraFile and
                        // getUpdateSystemResult can delete the file later.
                        configDao.update("reserve4", filePath);
                        logger.debug("saved path reserve4:" + filePath);

                        // Versions are captured before any step runs, so updateDriver compares
                        // each package against what was installed at the start.
                        appInfoMap = CommonHelper.getFixAppVersion();
                        // Clearing the result log means getUpdateSystemResult later sees only rows
                        // written by this run.
                        resultLogDao.delete();
                        configDao.update("reserve3", "");   //清空APP，OTA更新结果

                        mSysUpdateCallback.onProgressMessage("正在更新驱动...");
                        List<Strategy> stgList = new ArrayList<Strategy>();

                        try {
                            logger.debug("unzip start----------:" + simpledateFormat.format(new Date()));
                            ZipUtils.unzip(filePath, "/mnt/sdcard/mtms/");
                            File dirFile = new File("/mnt/sdcard/mtms/");
                            File[] fileList = dirFile.listFiles();
                            // Only direct children of the root are examined. Each entry ending in
                            // ".zip" is unpacked into a folder named after it without the
                            // extension, so "k21.zip" becomes /mnt/sdcard/mtms/k21/, and its
                            // softwares.xml supplies the program id, file name and version.
                            // Entries with other suffixes are skipped.
                            for (int i = 0; i < fileList.length; i++) {
                                File file = fileList[i];
                                String softZipName = file.getName().substring(0, file.getName().lastIndexOf("."));
                                Strategy stg = new Strategy();
                                if (file.getName().endsWith(".zip")) {
                                    File outFile = new File("/mnt/sdcard/mtms//" + softZipName + "/");
                                    ZipUtils.unzip(file.getAbsolutePath(), outFile.getAbsolutePath());
                                    File xmlFile = new File(outFile.getAbsolutePath() + "/softwares.xml");
                                    UpdatePackageXMLParse parseXmlInfo = UpdatePackageXMLParse.getInstance();
                                    UpdatePackageXMLParse.UpdateSoftware software = parseXmlInfo.parseXml(xmlFile);
                                    String programid = software.getName();
                                    logger.debug("解析出包中有programid:" + programid);

                                    // Any program id outside these four aborts the whole update
                                    // before anything is installed.
                                    if (programid.equals("K21APP") || programid.equals("K21SYS") || programid.equals("OEM") || programid.equals("ROM")) {
                                        // Rejecting a file path that resolves outside the inner
                                        // folder keeps every savepath inside the extraction tree.
                                        if (!isInsideDir(outFile, software.getFile())) {
                                            logger.error("升级文件路径不在解压目录内:" + software.getFile());
                                            doUpdateFail(filePath, "更新文件出现异常");
                                            return;
                                        }
                                        stg.setProgramid(programid);
                                        stg.setSavepath(outFile.getAbsolutePath() + "/" + software.getFile());
                                        stg.setVersion(software.getVersion());
                                        stgList.add(stg);
                                    } else {
                                        doUpdateFail(filePath, "更新包中出现未知驱动异常");
                                        return;
                                    }

                                } else {
                                    logger.debug("压缩文件中 非zip后缀文件 不考虑:" + file.getName());
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            doUpdateFail(filePath, "更新文件出现异常");
                            return;
                        }

                        // A package that contains no inner zips fails here.
                        if (stgList.size() < 1) {
                            logger.info("..........没有应用可以更新");
                            doUpdateFail(filePath, "没有应用可以更新");
                            return;
                        }

                        // mtmsUpdate may reboot the device before it returns. If it returns true,
                        // the package is deleted and "reserve6" is set to "1", the value
                        // getUpdateSystemResult returns when no restart flag is pending.
                        boolean flag = mtmsUpdate(stgList);
                        if (flag) {
                            mSysUpdateCallback.onProgressMessage("升级结束");
                            FileOptUtil.deleteFile(filePath);		//删除升级包

                            configDao.update("reserve6", "1");
                            mSysUpdateCallback.onEndUpdate(true, "");
                        } else {
                            logger.debug("更新出现错误，更新失败");
                            doUpdateFail(filePath, errorStr);
                        }

                        // Reached after either outcome of mtmsUpdate; the early returns above
                        // clean up through doUpdateFail instead.
                        FileOptUtil.deleteDirFile(new File("/mnt/sdcard/mtms/"), false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Unexpected errors outside the unpack block report a generic message; the
                        // finally block clears isRunning on every path, including the early
                        // returns.
                        doUpdateFail(filePath, "更新驱动出现异常");
                    } finally {
                        isRunning = false;
                    }
                }
            }.start();
        }

        return true;
    }

    /**
     * Canonicalises both paths, which resolves ".." and symbolic links, and accepts name only if
     * the result starts with the base plus a separator. Example: base /mnt/sdcard/mtms/k21 with
     * "a.bin" gives /mnt/sdcard/mtms/k21/a.bin and passes, while "../other/a.bin" resolves to
     * /mnt/sdcard/mtms/other/a.bin and fails. The trailing separator also rejects a sibling folder
     * such as k21x. A null name becomes the literal "null" through String.valueOf.
     */
    private static boolean isInsideDir(File baseDir, String name) throws IOException {
        String base = baseDir.getCanonicalPath() + File.separator;
        String target = new File(baseDir, String.valueOf(name)).getCanonicalPath();
        return target.startsWith(base);
    }

    /**
     * Removes the extraction root and the package before reporting, so a failed run leaves neither
     * behind; mSysUpdateCallback must already be set.
     */
    private void doUpdateFail(String zipPath, String errorCause) {
        FileOptUtil.deleteDirFile(new File("/mnt/sdcard/mtms/"), false);
        FileOptUtil.deleteFile(zipPath);

        logger.debug("mSysUpdateCallback.onEndUpdate-- false  failStr:" + errorCause);
        mSysUpdateCallback.onEndUpdate(false, errorCause);

    }

    /**
     * Upserts the result log row keyed by program id, type and version: an existing row is
     * overwritten, otherwise a new one is saved. The result column copies the strategy's
     * downloaded marker, and begin and end time both get the same 14-digit timestamp. Returns
     * false only when an exception is caught.
     */
    private boolean saveUpdateResult(final boolean flag, final Strategy stg) {

        try {
            ResultLogDao rld = new ResultLogDaoImpl(mContext);
            ResultLog resultLog = rld.getFirstLogByProAndType(stg.getProgramid(), stg.getType(), stg.getVersion());
            String time = CommonUtils.getCurrentDate("yyyyMMddHHmmss");

            if (resultLog != null) {
                resultLog.setJobid(stg.getJobid());
                resultLog.setProgramid(stg.getProgramid());
                resultLog.setType(stg.getType());
                resultLog.setVersion(stg.getVersion());
                logger.info("saveUpdateResult:" + stg.getVersion() + " " + stg.getSavepath());
                resultLog.setResult(stg.getDownloaded()); 	// 0成功 1失败
                resultLog.setBegintime(time);
                resultLog.setEndtime(time);
                resultLog.setSavePath(stg.getSavepath());
                rld.update(resultLog);
            } else {
                ResultLog rl = new ResultLog();
                rl.setJobid(stg.getJobid());
                rl.setProgramid(stg.getProgramid());
                rl.setType(stg.getType());
                rl.setVersion(stg.getVersion());
                logger.info("saveUpdateResult:" + stg.getVersion() + " " + stg.getSavepath());
                rl.setResult(stg.getDownloaded()); 	// 0成功 1失败
                rl.setBegintime(time);
                rl.setEndtime(time);
                rl.setSavePath(stg.getSavepath());
                rld.save(rl);
            }
            logger.info("保存或更新结果日志成功");
            return true;
        } catch (Exception e) {
            logger.error("联机更新线程记录更新结果发生异常", e);
            return false;
        }
    }

    /**
     * Handles a download outcome in which ret "0" means the file arrived, so its MD5 must then
     * equal the strategy's. On a mismatch the package's parent folder is deleted, with one retry,
     * and the log is saved with result "1". On a match the strategy records path, file type and
     * downloaded "0", the log is saved only if that strategy update succeeds, and true is returned
     * either way. Any other ret, or an exception, goes to downFail.
     */
    private boolean saveDownloadResult(ResultLog resultLog, String ret, String saveFilePath,
                                       Strategy strategy) {
        try {
            if ("0".equals(ret)) {
                String currentMd5 = RandomAccessFileMd5.getFileMd5((new File(
                        saveFilePath)));
                if (CommonUtils.isEmptyString(currentMd5) || !currentMd5.equals(strategy.getMd5())) {
                    logger.info("MD5校验证错误");
                    mSysUpdateCallback.onProgressMessage("应用" + strategy.getProgramid() + "md5检验错");
                    if (!FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath(strategy)).getParentFile())) {
                        FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath(strategy)).getParentFile());
                    }
                    logger.info("下载文件：" + saveFilePath);
                    logger.info("更新策略的MD5值：" + strategy.getMd5());
                    logger.info("下载文件的MD5值：" + (currentMd5 == null ? "null" : currentMd5));
                    logger.info("MtmsDownloadThread校验下载文件失败");
                    logger.info("删除策略，ID：" + strategy.getId());
                    resultLog.setResult("1"); 				// 下载结果0成功 1失败
                    return resultLogDao.save(resultLog);
                } else {
                    logger.info("MtmsDownloadThread校验下载文件的Md5值通过");
                    strategy.setSavepath(saveFilePath);
                    strategy.setFilename(resultLog.getFileType());
                    strategy.setDownloaded("0");
                    if (strategyDao.update(strategy)) {
                        resultLogDao.save(resultLog);
                    }
                    return true;
                }
            } else { 								//下载失败
                return downFail(resultLog, strategy);
            }
        } catch (Exception e) { 					// 发生异常，删除策略,标记为失败状态
            logger.error("保存下载结果发生异常，删除任务--" + e.toString());
            return downFail(resultLog, strategy);
        }
    }

    /**
     * Deletes the strategy with one retry, then stamps the end time and saves the log; the return
     * value is the result of saving the log.
     */
    private boolean downFail(ResultLog resultLog, Strategy strategy) {
        logger.info("应用下载失败，删除任务");
        if (!strategyDao.delete(strategy)) {
            strategyDao.delete(strategy);
        }
        resultLog.setEndtime(CommonUtils.getCurrentDate("yyyyMMddHHmmss"));
        return resultLogDao.save(resultLog);
    }

    /**
     * ComparatorStrategy fixes the execution order. The first step whose updateApps returns false
     * stops the loop, so the strategies after it are not run. The wake lock and key power setting
     * are held for the whole loop, and the finally block restores the key power state to
     * CommonHelper.oldKeyPowerState and releases the wake lock on every path.
     */
    private boolean mtmsUpdate(List<Strategy> stgList) {
        try {
            CommonHelper.getKeyPowerState(mContext);
            CommonHelper.setKeyPowerState(mContext, true);
            CommonHelper.getInstance().acquireWakeLock(mContext);
            Collections.sort(stgList, new ComparatorStrategy());// 根据优先级排序
            logger.info("更新任务:" + stgList.size());
            CommonUtils.getCurrentDate("yyyyMMddHHmmss");
            for (final Strategy stg : stgList) {

                if (!updateApps(stg)) {
                    logger.error("升级失败！！！");
                    return false;
                }
            }

            // A reboot is requested only after every step has succeeded, and the listener is told
            // to fetch the result after the restart. If the 30-second sleep ends and the method is
            // still running, it returns true and the caller reports success.
            if (needRestart) {
                mSysUpdateCallback.onWaitResult("需要重启后才能去获得更新结果");
                PowerManagerUtils.reboot(mContext);// 重启

                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            logger.error("联机更新线程发生异常", e);
            errorStr = "更新出现未知异常";
            return false;
        } finally {
            CommonHelper.setKeyPowerState(mContext, CommonHelper.oldKeyPowerState);
            CommonHelper.getInstance().releaseWakeLock();
        }

        return true;
    }


    /**
     * Writes the log row before the step, so a record exists even if the step fails or the device
     * reboots. On success the row is written again, and a failed second write turns the result
     * into false. An exception is logged, and the flag is returned as it stood at that point.
     */
    private boolean updateApps(Strategy stg) {

        boolean flag = false;

        if (stg == null) {
            logger.info("策略对象是null");
            return flag;
        }
        CommonUtils.getCurrentDate("yyyyMMddHHmmss");
        CommonUtils.getCurrentDate("yyyyMMddHHmmss");

        try {
            boolean saveFlag = saveUpdateResult(flag, stg); // 保存更新结果

            //普通文件更新
            flag = updateDriver(stg);
            CommonUtils.getCurrentDate("yyyyMMddHHmmss");
            if (flag) { // 更新成功，保存更新结果
                saveFlag = saveUpdateResult(flag, stg);
                if (!saveFlag) {
                    return false;
                }
            }


        } catch (Exception e) {
            logger.error("updateApps出现异常", e);
        }

        return flag;

    }

    /**
     * Chooses the install path by program id prefix. For each type, the installed version and the
     * package version are reduced by the matching CommonHelper extractor, and equal versions skip
     * the install while flag stays true, so a part that is already current counts as success.
     * Example: if appInfoMap holds the same K21SYS version as the package, nothing is sent, and
     * true is returned after the lists are saved.
     */
    private boolean updateDriver(Strategy strategy) {

        boolean flag = false;

        if (strategy == null) {
            logger.info("策略对象是null");
            return flag;
        }

        //立刻写入当前pid 到config表中
        configDao.update("reserve5", pid);
        String confSetPid = configDao.get("reserve5");
        logger.debug("set pid:" + confSetPid);

        logger.debug("updateDriver()----Programid:" + strategy.getProgramid() + "savepath:" + strategy.getSavepath());
        try {
            flag = true;
            mSysUpdateCallback.onProgressMessage("正在更新" + strategy.getProgramid());
            logger.info("updateDriver  Programid:" + strategy.getProgramid() + "     strategy.getFilename():" + strategy.getFilename());
            String terminalVer = appInfoMap.get(strategy.getProgramid());
            logger.debug("terminalVer:" + terminalVer);
            if (strategy.getProgramid().startsWith("K21APP")) {
                logger.debug("更新k21应用  驱动-----");

                terminalVer = CommonHelper.getK21AppVer(terminalVer);
                String packageVer = CommonHelper.getK21AppVer(strategy.getVersion());
                logger.debug("terminalVer:" + terminalVer + "  packageVer:" + packageVer);
                if (terminalVer.equals(packageVer)) {
                    logger.debug(strategy.getProgramid() + "版本一致，不更新");
                    mSysUpdateCallback.onProgressMessage(strategy.getProgramid() + "版本一致，不更新");
                } else {
                    // Up to three attempts are made; success marks a restart as needed.
                    flag = doLoopUpdateK21(strategy.getSavepath());
                    if (flag) {
                        needRestart = true;
                        tempSuccessApps += " k21应用 |";
                    } else {
                        tempErrorApps += " k21应用 ###" + errorStr + "|";
                        errorStr = "更新k21应用，与k21通信失败";
                    }
                }

            } else if (strategy.getProgramid().startsWith("K21SYS")) {
                logger.debug("更新k21系统  驱动-----");

                terminalVer = CommonHelper.getK21SysVer(terminalVer);
                String packageVer = CommonHelper.getK21SysVer(strategy.getVersion());
                logger.debug("terminalVer:" + terminalVer + "  packageVer:" + packageVer);
                if (terminalVer.equals(packageVer)) {
                    logger.debug(strategy.getProgramid() + "版本一致，不更新");
                    mSysUpdateCallback.onProgressMessage(strategy.getProgramid() + "版本一致，不更新");
                } else {
                    flag = doLoopUpdateK21(strategy.getSavepath());
                    if (flag) {
                        needRestart = true;
                        tempSuccessApps += " k21系统 |";
                    } else {
                        tempErrorApps += " k21系统 ###" + errorStr + "|";
                        errorStr = "更新k21系统，与k21通信失败";
                    }
                }
            } else if (strategy.getProgramid().startsWith("ROM")) {
                logger.debug("更新android rom 驱动-----");
                terminalVer = CommonHelper.getRomVer(terminalVer);
                String packageVer = CommonHelper.getRomVer(strategy.getVersion());
                logger.debug("terminalVer:" + terminalVer + "  packageVer:" + packageVer);


                // The verification service is released before the ROM step, whatever the version
                // comparison shows.
                try {
                    if(apkVerifyConnection != null)
                        unbindVerifyService();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (terminalVer.equals(packageVer)) {
                    logger.debug(strategy.getProgramid() + "版本一致，不更新");
                    mSysUpdateCallback.onProgressMessage(strategy.getProgramid() + "版本一致，不更新");
                } else {
                    // The package is applied only when cmpVersion ranks its version equal to or
                    // above the installed one; otherwise the step is skipped and counts as
                    // success.
                    if (CommonUtils.cmpVersion(packageVer, terminalVer) >= 0) {

                        String before = configDao.get("updateapprestart");
                        Log.d(TAG, "before update otaTag:" + before);
                        // Setting "updateapprestart" to "1" tells getUpdateSystemResult, after the
                        // restart, to check the recovery log for the ROM result.
                        configDao.update("updateapprestart", "1");
                        String now = configDao.get("updateapprestart");
                        Log.d(TAG, "after update otaTag:" + now);

                        CommonConfig.setContext(mContext);
                        if (!CommonConfig.updateOTA(strategy.getSavepath(), false, mSysUpdateCallback)) {
                            errorStr = "更新rom出现异常";
                        }
                        // flag is false whatever updateOTA returned, so this strategy ends the
                        // mtmsUpdate loop and the caller reports failure with the current
                        // errorStr.
                        flag = false;
                    } else {
                        logger.debug("要升级的" + strategy.getProgramid() + "版本低于终端现有版本，不更新");
                        mSysUpdateCallback.onProgressMessage("要升级的" + strategy.getProgramid() + "版本低于终端现有版本，不更新");
                    }
                }

            } else if (strategy.getProgramid().startsWith("OEM")) {
                logger.debug("更新OEM 驱动-----");
                terminalVer = CommonHelper.getOemVer(terminalVer);

                String packageVer = CommonHelper.getOemVer(strategy.getVersion());
                logger.debug("terminalVer:" + terminalVer + "  packageVer:" + packageVer);
                if (terminalVer.equals(packageVer)) {
                    logger.debug(strategy.getProgramid() + "版本一致，不更新");
                    mSysUpdateCallback.onProgressMessage(strategy.getProgramid() + "版本一致，不更新");
                } else {
                    // Preset so that a failure still carries a message; updateOem overwrites it
                    // with the text mapped from its result code.
                    errorStr = "无法操作文件";
                    flag = updateOem(strategy.getSavepath(), apkVerifyService);
                    if (flag) {
                        needRestart = true;
                        tempSuccessApps += "OEM|";
                    } else {
                        tempErrorApps += "OEM###" + errorStr + "|";
                        errorStr = "更新OEM，" + errorStr;
                    }
                }

            } else {
                logger.error("未知驱动类型------" + strategy.getProgramid() + "  strategy:" + strategy.getFilename());
                flag = false;
            }

        } catch (Exception e) {
            // An exception here returns at once, which skips the result-list save and the trash
            // removal below.
            logger.error("更新中间层驱动出现异常", e);
            errorStr = "更新驱动出现异常";
            flag = false;
            logger.debug(strategy.getProgramid() + "更新结果---------------------------:" + flag);
            return flag;
        }

        try {
            // Runs after every handled branch, including skipped and failed ones, so "reserve3"
            // and the restart tag are written for each step. deleteTrash removes the step's
            // extraction folder, and a false flag returns only after this cleanup.
            saveAppSucAndFailList();//存储APP，OTA更新结果
            deleteTrash(strategy);
            if (!flag) {
                return false;
            }
        } catch (Exception e) {
            logger.error("更新中间层驱动出现异常", e);
            errorStr = "更新驱动出现异常";
        }

        logger.debug(strategy.getProgramid() + "更新结果---------------------------:" + flag);
        return flag;
    }


    /**
     * ret stays -99 if installOem throws, so only a returned OemUpdateUtils.OK yields true. The
     * finally block removes files/ and command.xml from the extraction root whatever the outcome.
     */
    private boolean updateOem(final String zipFile,  ApkVerifyService apkVerifyService) {
        int ret = -99;
        OemUpdateUtils oemUpdate = new OemUpdateUtils(zipFile);
        try {
            ret = oemUpdate.installOem(mContext, apkVerifyService);
            errorStr = oemInstallErrCode.get("" + ret);
        } catch (Exception e) {
            e.printStackTrace();
            errorStr = "升级OEM出现未知异常";
        } finally {
            FileOptUtil.deleteDirFile("/mnt/sdcard/mtms//files/", false);
            FileOptUtil.deleteFile("/mnt/sdcard/mtms//command.xml");
        }

        return ret == OemUpdateUtils.OK;
    }

    /**
     * The folder that holds savepath is deleted only when deleting the strategy row reports
     * success.
     */
    private void deleteTrash(Strategy strategy) {
        if (strategyDao.delete(strategy)) {
            FileOptUtil.deleteDirFile(new File(strategy.getSavepath()).getParent(), false);
        }
    }

    /**
     * Updates the stored AppInfo for this program id and type, or saves a new one when none
     * exists; it returns true in every case because flag never changes.
     */
    private boolean updateOraddDriverInfo(Strategy strategy) {
        boolean flag = true;
        AppInfo appInfo = appInfoDao.getByProgramId(strategy.getProgramid(), strategy.getType());
        if (appInfo != null) {
            appInfo.setPkgname(strategy.getProgramid());
            appInfo.setVersion(strategy.getVersion());
            appInfo.setMediaVersion(strategy.getUpMediaVsn());
            appInfo.setStatus(strategy.getStatus());
            appInfoDao.update(appInfo);
        } else {
            appInfo = new AppInfo();
            appInfo.setPkgname(strategy.getProgramid());
            appInfo.setVersion(strategy.getVersion());
            appInfo.setProgramid(strategy.getProgramid());
            appInfo.setType(strategy.getType());
            appInfo.setStatus(strategy.getStatus());
            appInfoDao.save(appInfo);
        }
        return flag;
    }

    /**
     * Trims the final "|" from each list, or uses a single space when a list is empty, and stores
     * "success&&errors" under "reserve3". Example: a success list of " k21应用 |" with no errors
     * becomes " k21应用 " plus "&&" plus " ", giving " k21应用 && ".
     */
    private void saveAppSucAndFailList() {
        if (!StringUtil.isEmpty(tempSuccessApps)) {
            tempSuccessApps = tempSuccessApps.substring(0, tempSuccessApps.length() - 1);
        } else {
            tempSuccessApps = " ";
        }

        if (!StringUtil.isEmpty(tempErrorApps)) {
            tempErrorApps = tempErrorApps.substring(0, tempErrorApps.length() - 1);
        } else {
            tempErrorApps = " ";
        }

        configDao.update("reserve3", tempSuccessApps + "&&" + tempErrorApps);
        String mtmString = configDao.get("reserve3");
        logger.debug("mtmString:" + mtmString);

        setAPPUpdateTag();
    }

    /**
     * Uses save when the key reads empty and update otherwise, leaving "updateapp2restart" at "1"
     * so getUpdateSystemResult checks the driver logs after the restart.
     */
    private void setAPPUpdateTag() {
        String before = configDao.get("updateapp2restart");
        Log.d(TAG, "before update updateapp2:" + before);
        if (StringUtil.isEmpty(before)) {
            configDao.save("updateapp2restart", "1");
        } else {
            configDao.update("updateapp2restart", "1");
        }
        String now = configDao.get("updateapp2restart");
        Log.d(TAG, "after update otaTag2:" + now);
        logger.debug("needRestart:" + needRestart);
    }

    /*
     最多尝试三次更新K21
     */
    private boolean doLoopUpdateK21(String path) {
        // Each attempt runs the full updateK21APPorSys sequence, including all of its waits, and
        // the loop stops at the first success.
        int loopTimes = 3;
        boolean ret = false;

        for (int i = 0; i < loopTimes; i++) {
            if (updateK21APPorSys(path)) {
                ret = true;
                break;
            } else {
                logger.info("update failed--one times  i:" + i);
            }
        }

        logger.info("update result:" + ret);
        return ret;
    }

    private boolean updateK21APPorSys(String path) {
        // Switches the link to the custom 1.5 Mbaud mode, resets through resetSecIC and connects,
        // then writes "SUDO" 15 times 20 ms apart, about 300 ms in all, before a 4-second wait.
        // The file is streamed through TerminalManager.updateApp while this thread polls every
        // second until a callback clears updating. It then waits another second, runs readK21Info,
        // resets again, sleeps 2 s and returns whatever updateResult the callbacks set.
        byte[] data = "SUDO".getBytes();
        int loop = 15;
        boolean res = false;

        try {
            Transfer.getInstance().setCustomBaudrateModel();
            logger.info("设置为自定义波特率1.5M");
            SystemSettings.getInstance().resetSecIC();
            Transfer.getInstance().connect(1500000);

            for (int i = 0; i < loop; i++) {
                try {
                    // Write failures inside the burst are printed and ignored, so all 15 writes
                    // are attempted.
                    Transfer.getInstance().write(data);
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
                Thread.sleep(4000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            FileInputStream inputStream = null;

            try {
                inputStream = new FileInputStream(new File(path));
            } catch (IOException e) {
                e.printStackTrace();
            }

            updating = true;
            updateResult = false;
            // Both callbacks call resetModel before clearing updating, so the polling loop only
            // ends once the link is back on the normal baud rate.
            TerminalManager.getInstance().updateApp(inputStream, new OnUpdateCallback() {

                @Override
                public void onProgress(int progress) {
                    logger.error("升级进度:" + progress);

                }

                @Override
                public void onError(String errCode, String errDesc) {
                    logger.error("升级应用出现错误");
                    resetModel();
                    updateResult = false;
                    updating = false;

                }

                @Override
                public void onEndUpdate(boolean flag) {
                    resetModel();
                    updateResult = true;
                    updating = false;

                    logger.error("升级成功");
                }

            });

            // Polls once per second; the loop ends only when a callback sets updating to false.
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

            //读取K21 信息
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
            // An exception during setup or polling ends the attempt with false.
            logger.error("更新K21发生异常", e);
        }

        return res;
    }


    /**
     * Probes up to 9 times, in three rounds of three. Each failed probe sleeps 10 s and each
     * finished round adds another 10 s, so a device that never answers costs 3 × (3 × 10 + 10) =
     * 120 s. It returns at the first successful probe, and a failure is only logged.
     */
    private void readK21Info() {

        int maxLoop = 3;

        for (int i = 0; i < maxLoop; i++) {
            for (int j = 0; j < maxLoop; j++) {
                boolean ret = getDeviceInfo();
                Log.i("tag", "读取到K21信息:" + ret + "   i:" + i + "  j:" + j);
                if (ret) {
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

    private boolean getDeviceInfo() {
        // Switching to normal baud mode before the echo probe means each probe also restores the
        // default mode.
        Transfer.getInstance().setNormalBaudrateModel();
        boolean ret = Transfer.getInstance().getDeviceInfoForTestEcho();
        return ret;
    }


    private void resetModel() {
        // Called from both update callbacks; the reconnect uses the baud rate held by
        // OldCommandTransfer, followed by a 500 ms pause.
        SystemSettings.getInstance().resetSecIC();
        Transfer.getInstance().setNormalBaudrateModel();
        Transfer.getInstance().connect(OldCommandTransfer.getInstance().getBaudRate());

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 配置日志
    private static String configLog4j() {
        // Writes to a fixed file at DEBUG level, with org.apache loggers limited to ERROR, rolling
        // over at 5 MB (1024 × 1024 × 5 bytes) and keeping up to five backups. It runs on every
        // getInstance call, so the configuration is applied again each time.
        LogConfigurator logConfigurator = new LogConfigurator();
        // 日志文件路径
        String logFilePath = "/mnt/sdcard/mtms_log/mtms.log";
        logConfigurator.setFileName(logFilePath);
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setLevel("org.apache", Level.ERROR);
        logConfigurator.setMaxFileSize(1024 * 1024 * 5);
        logConfigurator.setMaxBackupSize(5);		//备份几份
        logConfigurator.setUseFileAppender(true);
        logConfigurator.configure();
        return logFilePath;
    }

    /**
     * 绑定app验签服务
     */
    ServiceConnection apkVerifyConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is the only place apkVerifyService is set; onServiceDisconnected leaves the old
            // reference in place.
            apkVerifyService = ApkVerifyService.Stub.asInterface(service);
            logger.debug("onServiceConnected apkVerifyService:" + apkVerifyService);
        }
    };

    /**
     * 绑定验签服务
     */
    private void bindVerifyService() {
        try {
            // Binds by explicit component with BIND_AUTO_CREATE; the result is only logged, and
            // any exception is printed.
            Intent apkVerifyIntent = new Intent();
            apkVerifyIntent.setComponent(new ComponentName(
                    "evretec.middleware.apkverifyservice",
                    "evretec.middleware.apkverifyservice.ApkVerifyService"));

            boolean res = mContext.bindService(apkVerifyIntent,	apkVerifyConnection, Context.BIND_AUTO_CREATE);
            logger.debug("验签服务bind:" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消验证服务绑定
     */
    private void unbindVerifyService() {
        // Clearing the reference makes the next updateSystem call bind again.
        mContext.unbindService(apkVerifyConnection);
        apkVerifyService = null;
    }

    /**
     * 删除 cache文件下面所有的zip 后缀文件
     */
    private static void delZipInCache(){
        // File.list returns null when the directory is missing or unreadable, and the null check
        // skips that case; only names ending in ".zip" are removed, and delete results are
        // ignored.
        String rootPath = "/cache/";
        File dirFile = new File(rootPath);
        String[] zips = dirFile.list(new FilenameFilter() {
            @Override public boolean accept(File dir, String filename) {
                return filename.endsWith(".zip");
            }
        });
        Log.d(TAG,"zips:"+zips);
        if(zips != null){
            for(int i=0; i<zips.length; i++){
                File zipFile = new File(rootPath+zips[i]);
                zipFile.delete();
            }
        }
    }

    /**
     * 删除 /storage/emulated/0 下面 updateOTA.zip
     */
    private static void delOTA() {
        // Removes the fixed-name OTA file if it is present; a failed delete is ignored.
        String rootPath = "/storage/emulated/0/updateOTA.zip";
        File zipFile = new File(rootPath);
        if(zipFile.exists()){
            zipFile.delete();
        }

    }

    /**
     * Builds "model@tag@ROM@K21APP@K21SYS@OEM" from Build.MODEL, getProjectTag and the current
     * version map, and a missing map entry appears as "null". Example: with model M and tag T the
     * string starts "M@T@" and has five "@" separators in all. If an exception occurs, whatever
     * was built up to that point is returned.
     */
    public String getTerminalInfo() {

        logger.debug("getTerminalInfo()--@");
        Log.d("getTerminalInfo()---@");
        String verStr = "";
        try {
            String devModel = Build.MODEL;
            Map<String, String> verMap = CommonHelper.getFixAppVersion();

            verStr = devModel + "@";
            String projectTag = getProjectTag();
            verStr = verStr + projectTag + "@";

            verStr = verStr + verMap.get("ROM") + "@";
            verStr = verStr + verMap.get("K21APP") + "@";
            verStr = verStr + verMap.get("K21SYS") + "@";
            verStr = verStr + verMap.get("OEM");

            logger.debug("getTerminalInfo() verStr:" + verStr);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        Log.d(TAG, "verStr:" + verStr);
        return verStr;
    }

    /**
     * Defaults to "UMS", and two hard-coded display ids map to "JSUMS". Otherwise a non-empty
     * display id is replaced by the ro.build.umsbranch.id property when that is set, or else by
     * its second space-separated token. Example: display id "V2.0 ABC" with no branch property
     * gives "ABC". An id with no space makes index 1 throw, and the catch keeps "UMS".
     */
    private String getProjectTag() {
        String tag = "UMS";

        String displayId = "";
        String displayOld = "V1.1.1.201806011031 UMS";
        String display06 = "V1.1.1.201806060904 UMS";
        try {
            displayId = CommonHelper.getprop("ro.build.display.id", "");
            if (displayOld.equalsIgnoreCase(displayId) || display06.equalsIgnoreCase(displayId)) {
                tag = "JSUMS";
            } else {
                if (!StringUtil.isEmpty(displayId)) {
                    String tmp = CommonHelper.getprop("ro.build.umsbranch.id", "");
                    logger.debug("从rom获得的property：" + tmp);
                    if (StringUtil.isEmpty(tmp)) {
                        String[] splitTmp = displayId.split(" ");
                        if (splitTmp == null || splitTmp.length == 0) {
                            splitTmp = displayId.split("_");
                        }
                        displayId = splitTmp[1];
                    } else {
                        displayId = tmp;
                    }
                    tag = displayId;//project tag
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.debug("getProjectTag()=" + tag);
        return tag;
    }


    /**
     * After-restart check that first deletes the leftover package and then reads the two restart
     * flags. If neither flag is "1", the method returns the stored "reserve6" result, but only
     * when "reserve5" is non-empty, is not "-1" and matches pid ignoring case. Otherwise it checks
     * the logged driver versions and the ROM result separately, resets both flags, stores the
     * combined outcome in "reserve6", deletes the package, and returns that outcome only if the
     * stored pid matches.
     */
    public boolean getUpdateSystemResult(String pid) {
        boolean driverFlag = false; //普通驱动升级标记
        boolean romFlag = false;    //rom升级标记

        logger.debug("getUpdateSystemResult()----pid:" + pid);

        Log.d("getUpdateSystemResult()-----pid:" + pid);

        //若存在更新残留，直接删除
        delExtraFile();

        String otaState = configDao.get("updateapp2restart");
        String otaTag = configDao.get("updateapprestart");
        Map<String, String> real = CommonHelper.getFixAppVersion();

        try {
            if (!otaTag.equals("1") && !otaState.equals("1")) { // 没有驱动更新，取最近一次结果
                logger.debug("刚才没有驱动更新，准备取最近一次结果");
                String configpid = configDao.get("reserve5");
                logger.debug("get configpid:" + configpid);
                if(StringUtil.isEmpty(configpid) || "-1".equals(configpid)){
                    logger.debug("configpid 为空");
                    return false;
                }else{
                    if(!configpid.equalsIgnoreCase(pid)){
                        logger.debug("pid 不一致，获取结果失败，configPid:"+configpid+"  pid:"+pid);
                        return false;
                    }
                    if("1".equals(configDao.get("reserve6"))){
                        romFlag = true;
                    }else{
                        romFlag = false;
                    }
                }

                logger.debug("---最近一次的更新结果为:" + romFlag);
                return romFlag;
            }

            logger.debug( "app update ota_tag2:" + otaState);
            if ("1".equals(otaState)) {
                logger.debug( "有重启类的app任务（k21应用、k21系统、oem） 需要处理");
                // A mismatch on any K21APP, K21SYS or OEM row sets false and stops the scan. Each
                // ROM, K21APP, K21SYS or OEM row that passes sets true, other program ids are
                // skipped, and an empty or null list counts as failure. Example: K21APP and OEM
                // rows that both match give true, while a K21SYS row whose version differs gives
                // false whatever the earlier rows showed.
                List<ResultLog> logList = resultLogDao.getAll();
                if (logList != null) {
                    if (logList.size() > 0) {
                        for (int i = 0; i < logList.size(); i++) {
                            ResultLog rl = logList.get(i);

                            logger.debug("检查" + rl.getProgramid() + "更新结果");
                            if (rl.getProgramid().equals("ROM")) {
                                logger.debug("rom先不检查更新结果");
                            } else if (rl.getProgramid().equals("K21APP")) {
                                String rlProgramVer = CommonHelper.getK21AppVer(rl.getVersion());
                                String realProgramVer = CommonHelper.getK21AppVer(real.get("K21APP"));
                                if (rlProgramVer.equalsIgnoreCase(realProgramVer)) {
                                    logger.debug("版本对比成功，该驱动升级ok");
                                } else {
                                    logger.error("更新结果中，发现版本不一致，更新失败：ver:" + rlProgramVer + "   now realVer:" + realProgramVer);
                                    driverFlag = false;
                                    break;
                                }
                            } else if (rl.getProgramid().equals("K21SYS")) {
                                String rlProgramVer = CommonHelper.getK21SysVer(rl.getVersion());
                                String realProgramVer = CommonHelper.getK21SysVer(real.get("K21SYS"));
                                if (rlProgramVer.equalsIgnoreCase(realProgramVer)) {
                                    logger.debug("版本对比成功，该驱动升级ok");
                                } else {
                                    logger.error("更新结果中，发现版本不一致，更新失败：ver:" + rlProgramVer + "   now realVer:" + realProgramVer);
                                    driverFlag = false;
                                    break;
                                }
                            } else if (rl.getProgramid().equals("OEM")) {
                                String rlProgramVer = CommonHelper.getOemVer(rl.getVersion());
                                String realProgramVer = CommonHelper.getOemVer(real.get("OEM"));
                                if (rlProgramVer.equalsIgnoreCase(realProgramVer)) {
                                    logger.debug("版本对比成功，该驱动升级ok");
                                } else {
                                    logger.error("更新结果中，发现版本不一致，更新失败：ver:" + rlProgramVer + "   now realVer:" + realProgramVer);
                                    driverFlag = false;
                                    break;
                                }
                            } else {
                                continue;
                            }
                            driverFlag = true;
                        }
                    } else {
                        driverFlag = false;
                    }
                } else {
                    driverFlag = false;
                }

                FileOptUtil.deleteDirFile(new File("/mnt/sdcard/mtms/"), false);
                // Resetting the flag here, and in the catch below, keeps a later call from
                // checking the same logs again.
                configDao.update("updateapp2restart","0");
            } else {
                logger.debug("无普通驱动更新");
                // With no driver flag pending, only the ROM check decides the outcome.
                driverFlag = true;
            }

        } catch (Exception ex) {
            configDao.update("updateapp2restart","0");
            ex.printStackTrace();
        }

        logger.debug("commDriUpdateResult;" + driverFlag);

        try {
            //rom update last result
            logger.debug("app update ota_tag:" + otaTag);
            if ("1".equals(otaTag)) {

                // The recovery file must have at least two lines, and the first ROM-prefixed log
                // row supplies the wanted version. Equal versions, or a negative cmpVersion result
                // for wanted against current, count as success, and anything else fails. With no
                // ROM row, or a missing or short file, the ROM result is false.
                List<String> content = FileUtilComm.read("/cache/recovery/", "last_install");
                if (content != null && content.size() >= 2) {
                    List<ResultLog> logList = resultLogDao.getAll();
                    ResultLog theRomLog = null;
                    if (logList != null) {
                        if (logList.size() > 0) {
                            for (int i = 0; i < logList.size(); i++) {
                                if (logList.get(i).getProgramid().startsWith("ROM")) {
                                    logger.info("找到rom驱动更新日志");
                                    theRomLog = logList.get(i);
                                    break;
                                }
                            }
                        }
                    }
                    if (theRomLog != null) {
                        content.get(1).trim();
                        String want = CommonHelper.getRomVer(theRomLog.getVersion());
                        String now = CommonHelper.getRomVer(real.get("ROM"));
                        if (want.equalsIgnoreCase(now)) {
                            logger.debug("rom版本对比成功---");
                            romFlag = true;
                        } else if (CommonUtils.cmpVersion(want, now) < 0) { //want ver low than now ,update reassess as ok.
                            logger.debug("要更新的rom版本比终端实际版本低，归更新成功---");
                            romFlag = true;
                        } else {
                            logger.error("更新结果中，发现ROM版本不一致，更新失败：ver:" + want + "   now realVer:" + now);
                            romFlag = false;
                        }
                    } else {
                        logger.info("没有日志表中没有日志信息，无需更新");
                        romFlag = false;
                    }
                } else {
                    logger.info("ota升级结果文件为空或者文件内容行数小于2");
                    romFlag = false;
                }
            } else {
                logger.debug("无rom更新");
                romFlag = true;
            }

            //重置rom标记位并删除更新目录
            configDao.update("updateapprestart","0");

            // The ROM flag is reset on both branches, and the extraction root is cleared as well.
            FileOptUtil.deleteDirFile(new File("/mnt/sdcard/mtms/"), false);
            String tmp = configDao.get("updateapprestart");
            logger.debug("恢复后状态为:" + tmp);

        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }

        logger.debug("romUpdateResult;" + romFlag);

        boolean result = false;
        // Success requires both parts, the driver check and the ROM check.
        if (driverFlag && romFlag) {
            result = true;
        } else {
            result = false;
        }
        logger.debug("updateResult;" + result);

        //删除升级文件包
        String updatePackagePath = configDao.get("reserve4");
        logger.debug("删除升级文件 updatePackagePath:" + updatePackagePath);
        // The package named in "reserve4" is deleted here, but the key itself is left unchanged.
        if(!StringUtil.isEmpty(updatePackagePath)){
            File updateZipFile = new File(updatePackagePath);
            if (updateZipFile.exists()) {
                boolean flag = FileOptUtil.deleteFile(updateZipFile);	//删除升级文件
                logger.debug("delete file:"+updateZipFile+"  res:"+flag);
            }
        }

        logger.debug("set UPDATE_LAST_RESULT:" + (result?"1":"0"));
        // "reserve6" now holds this outcome, which the no-restart branch returns on later calls.
        configDao.update("reserve6",(result?"1":"0"));

        String configpid = configDao.get("reserve5");
        logger.debug("get configpid:" + configpid);
        // The stored pid is compared only after the flags and files have been reset, so a mismatch
        // still uses up the pending result.
        if(!configpid.equalsIgnoreCase(pid)){
            logger.debug("pid 不一致configPid:"+configpid+"  pid:"+pid);

            return false;
        }

        return result;
    }

    private static void delExtraFile(){
        // Calls init() first so the DAOs exist before "reserve4" is read. The named file is
        // deleted, and the key cleared, only if the file exists; an empty key is only logged.
        logger.debug("准备删除上一次更新时产生的文件 delExtraFile()--");
        init();
        String updatePackagePath = configDao.get("reserve4");
        logger.debug("delExtraFile() updatePackagePath:" + updatePackagePath);
        if(!StringUtil.isEmpty(updatePackagePath)){
            File updateZipFile = new File(updatePackagePath);
            if (updateZipFile.exists()) {
                boolean flag = FileOptUtil.deleteFile(updateZipFile);	//删除升级文件
                logger.debug("delete file:"+updateZipFile+"  res:"+flag);
                configDao.update("reserve4","");
            }
        }else{
            logger.debug("delExtraFile() updatePackagePath is empty");
        }
    }
}
