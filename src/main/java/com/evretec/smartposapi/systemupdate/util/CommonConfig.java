/*
 * Holds terminal-management settings in static fields, and seeds, reads and post-processes the
 * stored parameter and config tables. On startup, refresh(Context) fills empty parameter and
 * config tables from the two built-in text blocks at the end of the class, which readConfigFile
 * parses. refresh(Context, String) then sets the server address, reads the port from the parameter
 * table, fixes the timing values and adds a preset client app record. Methods that reach storage
 * or recovery use the static context, so setContext or a refresh must run before
 * saveMtmsAppVersion, mtmsInited or updateOTA. After a reboot flagged by the config key
 * updateapprestart, mtmsInited records the ROM update result and removes leftover package files
 * and tasks.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.os.RecoverySystem;
import android.util.Log;

import com.evretec.smartposapi.systemupdate.SystemUpdateListener;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置
 *
 */
public class CommonConfig {
    private static final Logger logger = Logger.getLogger(CommonConfig.class);
    /**
     * Shared by every method here that opens a DAO or calls RecoverySystem without taking a
     * context argument; setContext and both refresh overloads set it, and it stays null until one
     * of them runs.
     */
    private static Context context = null;

    private static String admPswd; // 终端管理员密码
    private static String mapPswd; // 运维密码

    private static String mtmsServAddr; // 服务器IP地址
    private static int mtmsServPort; // 服务器端口

    /**
     * Milliseconds; refresh(Context, String) sets 60 * 1000 = 60000, one minute.
     */
    private static int htIntvl; // 心跳时间

    /**
     * refresh(Context, String) sets 60 * 1000 = 60000, one minute.
     */
    private static int upInfoIntvl; // 上传信息间隔时间（毫秒）

    private static int upReNum; // 上传重连次数

    /**
     * Milliseconds: refresh(Context, String) turns the literal 20 into 20 * 1000 = 20000.
     */
    private static int upTimeout; // 上传连接超时时间

    private static int reDownNum; // 文件重新下载次数

    /**
     * Milliseconds: refresh(Context, String) computes 1 * 30 * 1000 = 30000, thirty seconds.
     */
    private static int reDownIntvl; // 文件重新下载间隔

    // 广告更新检测间隔
    private static int adCheckIntvl;

    // IC卡参数更新检测间隔
    private static int icCheckIntvl;

    // 流量统计上送间隔
    private static int upTrafficStatsIntvl;

    // 状态检测间隔 分钟
    private static int statusCheckIntvl;


    //   屏幕操作超时时间 分钟
    private static int screenOperationTimeout;

    // 日志上送端口号
    private static int uploadPort = 0;

    // 开机标志
    public static boolean powerOnFlag = false;

    /**
     * Stores the context without reading any table; the storage methods below use whichever
     * context was set last.
     */
    public static void setContext(Context context) {
        CommonConfig.context = context;
    }

    // 刷新
    public static boolean refresh(Context context, String mtmsServAddr) {
        // Only the port comes from the parameter table; the other timing fields take fixed values
        // here, not the parameter table's htIntvl, upInfoIntvl and similar entries. The context is
        // stored first because saveMtmsAppVersion, called at the end, reads it.
        Log.d("tag", "refresh--------");
        CommonConfig.context = context;
        CommonConfig.mtmsServAddr = mtmsServAddr;

        // 设备端口号
        try {
            // The port is the mtmsServPort setting; 7080 when it is unset or not a number.
            mtmsServPort = Integer.parseInt(new MtmsParamDaoImpl(context).get().get("mtmsServPort"));
        } catch (Exception e) {
            // A missing table (null map), a missing key (parseInt of null) and a non-numeric value
            // all end up here.
            mtmsServPort = 7080;
            logger.error("端口转换失败");
        }

        // 设备心跳周期
        try {
            htIntvl = 60 * 1000;
        } catch (Exception e) {
            htIntvl = 10 * 60 * 1000;
            logger.error("心跳包间隔时间转换失败");
        }

        // 设备信息上送
        try {
            upInfoIntvl = 60 * 1000;
        } catch (Exception e) {
            upInfoIntvl = 30 * 60 * 1000;
            logger.error("终端信息上送间隔时间转换失败");
        }

        // 设备连接情况
        // 主动连接服务器时,握手失败后重连次数
        try {
            upReNum = Integer.valueOf("3");
        } catch (Exception e) {
            upReNum = 3;
            logger.error("网络连接重连次数转换失败");
        }

        // 主动连接服务器时,设置测试连接超时时间
        try {
            upTimeout = Integer.valueOf("20") * 1000;
        } catch (Exception e) {
            upTimeout = 60 * 1000;
            logger.error("连接超时时限转换失败");
        }

        // 设备定时重试机制
        // 设置文件下载失败时,重新下载次数
        try {
            reDownNum = Integer.valueOf("2");
        } catch (Exception e) {
            reDownNum = 3;
            logger.error("文件下载重试次数转换失败");
        }

        // 设置文件下载失败时,重新下载间隔时间
        try {
            reDownIntvl = Integer.valueOf("1") * 30 * 1000;
        } catch (Exception e) {
            reDownIntvl = 60 * 1000;
            logger.error("文件下载重试间隔转换失败");
        }

        // 添加预装客户端应用版本信息到数据库中
        saveMtmsAppVersion();

        // Returns true whatever the port parse or the app-record insert did; failures show only in
        // the log.
        return true;
    }

    /**
     * 数据库中没有客户端应用时添加预装版本信息
     */
    public static boolean saveMtmsAppVersion() {
        // Inserts the preset record only when none with program id mtms exists, so a second call
        // finds it and returns true without saving. False means the save failed or a DAO call
        // threw.
        try {
            // Uses the static context, which must already be set.
            AppInfoDao appInfoDao = new AppInfoDaoImpl(context);
            AppInfo appInfo = appInfoDao.getByProgramId("mtms");
            if (appInfo != null) {
                return true;
            } else {
                logger.info("在数据库中添加客户端应用");
                appInfo = new AppInfo();
                appInfo.setPkgname("com.evretec.mtms");
                appInfo.setProgramid("mtms");
                appInfo.setType("0");
                appInfo.setVersion("1234565");
                appInfo.setMediaVersion("");
                appInfo.setParamVersion("12345657890");
                appInfo.setStatus("1");
                appInfo.setVsn("");
                return appInfoDao.save(appInfo) ? true : false;
            }
        } catch (Exception e) {
            logger.error("预装客户端应用版本入库异常", e);
            return false;
        }
    }

    /**
     * 检测其它必要启动项
     *
     */
    public static boolean mtmsInited() {

        // 检测升级后,是否需要删除升级包
        updateOTALog();

        // Always true; errors inside updateOTALog are caught and logged there and never reach the
        // caller.
        return true;
    }

    /**
     * 检测升级rom日志
     */
    private static void updateOTALog() {
        // When updateapprestart is 1, the recovery result file decides whether the first ROM entry
        // in the result log gets result 4. Then ROM download files, the external package copy and
        // cache zips are removed, and all strategy rows are deleted.
        try {
            logger.debug("updateOTALog()---");
            MtmsConfigDao mtmsConfigDao = new MtmsConfigDaoImpl(context);
            String ota_tag = mtmsConfigDao.get("updateapprestart");
            logger.info("x ota_tag:" + ota_tag);
            // 是否因更新ROM而重启
            if ("1".equals(ota_tag)) {
                // The file needs at least two lines; the second line, trimmed, is compared with 1
                // as the success marker.
                List<String> listOTAres = FileUtilComm.read("/cache/recovery/", "last_install");
                if (listOTAres != null && listOTAres.size() >= 2) {
                    ResultLogDao resultLogDao = new ResultLogDaoImpl(context);
                    List<ResultLog> listRelog = resultLogDao.getAll();
                    ResultLog fRelog = null;
                    if (listRelog != null && listRelog.size() > 0) {
                        for (int i = 0; i < listRelog.size(); i++) {
                            logger.debug("find log:" + listRelog.get(i).getProgramid());
                            // Takes the first log whose program id starts with ROM, in the order
                            // getAll returns them.
                            if (listRelog.get(i).getProgramid().startsWith("ROM")) {
                                logger.info("找到rom驱动更新日志");
                                fRelog = listRelog.get(i);
                                break;

                            }
                        }
                    }
                    if (fRelog != null) {
                        String res = listOTAres.get(1).trim();
                        if ("1".equals(res)) {
                            logger.info("ota升级结果文件为:" + res + "，升级成功");
                            // ota升级之前存储的待升级任务信息
                            Strategy strategy = new Strategy();
                            strategy.setProgramid(fRelog.getProgramid());
                            strategy.setType(fRelog.getType());
                            strategy.setVersion(fRelog.getVersion());
                            // 更新日志
                            fRelog.setResult("4");
                            logger.error("upre:" + resultLogDao.update(fRelog));

                        } else {
                            logger.error("更新失败Programid:" + fRelog.getProgramid());
                        }
                    } else {
                        logger.info("没有日志表中没有日志信息，无需更新");

                    }
                } else {
                    logger.info("ota升级结果文件为空或者文件内容行数小于2");
                }

                // 删除下载文件
                StrategyDao strategyDao = new StrategyDaoImpl(context);
                List<Strategy> strategys = strategyDao.get();
                // Every strategy row is dropped by strategyDao.delete() after this loop, whether
                // or not a ROM task was found. A null list would throw here, and the catch below
                // would then skip the flag reset.
                for (int i = 0; i < strategys.size(); i++) {
                    if (strategys.get(i).getProgramid().startsWith("ROM")) {
                        // 清除当前待升级文件
                        logger.debug("将要删除rom更新的临时文件路径:" + strategys.get(i).getSavepath());
                        // Passes the parent directory of the saved package path, not the package
                        // file itself.
                        FileOptUtil.deleteDirFile(new File(strategys.get(i).getSavepath()).getParent(), false);

                        // Clears both places updateOTA can stage its copy: the external-storage
                        // file here and cache zips in the next call, whichever one the ROM version
                        // chose.
                        FileOptUtil.deleteDirFile("/storage/emulated/0/updateOTA.zip", false);

                        // 删除掉cache目录下留下的zip文件
                        delZipInCache();
                        logger.info("ota rom升级删除文件成功" + strategys.get(i).getSavepath() + "   desFile:"
                                + "/storage/emulated/0/updateOTA.zip");
                    }
                }
                // 删除所有任务
                strategyDao.delete();
                logger.info("ota升级删除所有任务");

            }

            // Resets the flag on every pass that reaches this line, including when it was not 1.
            // Because the reset sits inside the try, an exception during the cleanup leaves the
            // flag at 1, so the next startup repeats the check.
            mtmsConfigDao.update("updateapprestart", "0");
            // Read back only for logging.
            String autoupd = mtmsConfigDao.get("updateapprestart");
            logger.info("xxx回复后状态为:" + autoupd);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }

    }

    /**
     * 删除掉cache目录下留下的zip文件
     */
    private static void delZipInCache() {
        // Matches only top-level names ending in .zip. File.list returns null when the directory
        // is missing or unreadable, and that case is handled below.
        File file = new File("/cache/");
        String[] filelist = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".zip");
            }
        });
        if (filelist == null) {
            return;
        }

        // Delete results are ignored, so a file that cannot be removed stays without any log
        // entry.
        for (int i = 0; i < filelist.length; i++) {
            File tmpFile = new File("/cache/" + filelist[i]);
            tmpFile.delete();
        }
    }

    /**
     * 初始化参数表
     *
     */
    public static boolean initParamTable(Context context, MtmsParamDao mtmsParamDao) {
        // Parses the built-in paramStr text; a null or empty result means there is nothing to
        // save.
        List<MtmsParam> mtmsParamList = CommonConfig.getDefaultParam(context);
        if (mtmsParamList == null || mtmsParamList.size() < 1) {
            logger.error("从参数文件获取参数失败");
            return false;
        }
        // Allows one retry: after a failed save the table is cleared and saved again. If that also
        // fails, it is cleared once more so no partial set remains, and false is returned.
        if (!mtmsParamDao.save(mtmsParamList)) {
            mtmsParamDao.delete();
            if (!mtmsParamDao.save(mtmsParamList)) {
                mtmsParamDao.delete();
                return false;
            }
        }
        return true;

    }

    /**
     * Same save, clear and retry-once flow as initParamTable, using the key/value pairs from
     * configStr.
     */
    public static boolean initConfigTable(Context context, MtmsConfigDao mtmsConfigDao) {
        Map<String, String> configMap = CommonConfig.getDefaultConfig(context);
        if (configMap == null || configMap.size() < 1) {
            logger.error("从配置文件获取参数失败");
            return false;
        }
        if (!mtmsConfigDao.save(configMap)) {
            mtmsConfigDao.delete();
            if (!mtmsConfigDao.save(configMap)) {
                mtmsConfigDao.delete();
                return false;
            }
        }
        return true;

    }

    // 刷新
    public static boolean refresh(Context context) {
        // Seeds each table only when it comes back null or empty, so existing rows are kept; no
        // static field other than the context is set.
        com.evretec.utils.Log.d("tag", "refresh--------");
        CommonConfig.context = context;

        // 获取参数表
        MtmsParamDao mtmsParamDao = new MtmsParamDaoImpl(context);
        Map<String, String> paramMap = mtmsParamDao.get();
        if (paramMap == null || paramMap.size() < 1) {
            if (!CommonConfig.initParamTable(context, mtmsParamDao)) {
                logger.error("初始化参数表失败");
            }
        }

        MtmsConfigDao mtmsConfigDao = new MtmsConfigDaoImpl(context);
        Map<String, String> configMap = mtmsConfigDao.get();
        if (configMap == null || configMap.size() < 1) {
            if (!CommonConfig.initConfigTable(context, mtmsConfigDao)) {
                logger.error("初始化配置表失败");
            }
        }
        // Re-reads both tables to confirm the seeding worked; the outcome is only logged, and the
        // method returns true in every case.
        paramMap = mtmsParamDao.get();
        configMap = mtmsConfigDao.get();
        if (paramMap == null || paramMap.size() < 1 || configMap == null || configMap.size() < 1) {
            logger.error("重新获取参数失败");
        }

        return true;
    }

    // 从配置文件中获取配置默认配置
    public static List<MtmsParam> getDefaultParam(Context context) {
        // Each line of paramStr must split into at least three fields (name, value and remark), or
        // the indexing below throws ArrayIndexOutOfBoundsException. Example: mtmsServPort=7080
        // followed by =remark gives the fields mtmsServPort, 7080 and the remark.
        List<String[]> paramStrList = readConfigFile(paramStr);
        if (paramStrList == null || paramStrList.size() < 1) {
            return null;
        }
        List<MtmsParam> mtmsParamList = new ArrayList<MtmsParam>();
        for (String[] params : paramStrList) {
            MtmsParam mtmsParamTmp = new MtmsParam();
            mtmsParamTmp.setTagname(params[0]);
            mtmsParamTmp.setTagval(params[1]);
            mtmsParamTmp.setRemark(params[2]);
            mtmsParamList.add(mtmsParamTmp);
        }
        return mtmsParamList;
    }

    /**
     * Splits on newline, skips lines starting with #, and splits the rest on every =, so a value
     * or remark that itself contains = is cut into extra fields. A blank line is not skipped and
     * becomes a one-element array. The returned list is never null, though it can be empty.
     */
    private static List<String[]> readConfigFile(String str) {

        List<String[]> paramStrList = new ArrayList<String[]>();
        String[] paramAllStrList = str.split("\n");
        for (int i = 0; i < paramAllStrList.length; i++) {
            if (paramAllStrList[i].startsWith("#")) {
                continue;
            }
            String[] paramStrTmpList = paramAllStrList[i].split("=");
            paramStrList.add(paramStrTmpList);
        }
        return paramStrList;
    }

    public static Map<String, String> getDefaultConfig(Context context) {
        // Uses the first two fields of each line as key and value; a repeated key keeps its last
        // value, since HashMap.put overwrites. Example: updateapprestart=0 maps updateapprestart
        // to 0, the value updateOTALog later reads.
        List<String[]> strList = readConfigFile(configStr);
        if (strList == null || strList.size() < 1) {
            return null;

        }
        Map<String, String> configMap = new HashMap<String, String>();
        for (String[] params : strList) {

            configMap.put(params[0], params[1]);
        }
        return configMap;
    }

    /**
     * 升级ota
     */
    public static boolean updateOTA(String path, boolean isAutoDir, SystemUpdateListener l) {
        // Copies the package at path to a temporary location, then hands it to
        // RecoverySystem.installPackage, which restarts the device into recovery. The update
        // result is read after the restart by updateOTALog rather than returned, and false is
        // returned on every path. The static context must be set. isAutoDir is only logged.
        logger.debug("begin to updateOTA() path--:" + path + "  needToUnzip:" + isAutoDir);
        String tmpPath;
        String romVer = CommonHelper.getprop("ro.build.display.id", "");
        logger.debug("romVerStr:" + romVer);
        // Builds older than the threshold version in the literal stage the package on /cache;
        // equal or newer builds use external storage. The comparison is on whatever getRomVer
        // extracts from both strings.
        if (CommonUtils.cmpVersion(CommonHelper.getRomVer(romVer), CommonHelper.getRomVer("V1.1.1.201710201556 UMS")) < 0) {
            // 低于临界版本号则使用cache目录，否则使用sdcard
            logger.debug("当前版本低于 201710201556，使用cache目录升级");
            tmpPath = "/cache/updateOTA.zip";
        } else {
            tmpPath = "/storage/emulated/0/updateOTA.zip";
        }
        logger.debug("升级的临时目录文件为:" + tmpPath);
        try {
            // Removes any earlier copy before copying; deleteDir below is also called on the same
            // path.
            new File(tmpPath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        File oriFile = new File(path);
        File desFile = new File(tmpPath);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        logger.debug("copy start:" + simpleDateFormat.format(new Date()));
        boolean delres = FileOptUtil.deleteDir(desFile);
        logger.error("delres:" + delres);
        // If the copy fails, nothing is installed and the listener is not called.
        boolean resCpy = FileOptUtil.copyFile(oriFile, desFile);
        logger.debug("copy end:" + simpleDateFormat.format(new Date()));
        logger.debug("拷贝结果--:" + resCpy + "          oriFile:" + oriFile + "     desFile:"
                + desFile);
        if (resCpy) {
            if (l != null) {
                // The listener is told before installation because a successful install restarts
                // the device.
                l.onWaitResult("需要重启后才能去获得更新结果");
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                logger.debug("start install:" + simpleDateFormat.format(new Date()));
                if (desFile.exists()) {
                    logger.debug("desFile.exists():" + desFile.getAbsolutePath());
                } else {
                    logger.error("xxxx  not esFile.exists()");
                }
                // installPackage throws IOException when the package cannot be handed to recovery;
                // that is caught below and only printed. On success the device restarts, normally
                // during the following one-minute sleep.
                RecoverySystem.installPackage(context, desFile);
                try {
                    Thread.sleep(60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        return false;
    }

    /**
     * Returns an empty string instead of null when no value has been set; getMapPswd and
     * getMtmsServAddr work the same way.
     */
    public static String getAdmPswd() {
        if (CommonConfig.admPswd == null) {
            return "";
        }
        return CommonConfig.admPswd;
    }

    public static String getMapPswd() {
        if (CommonConfig.mapPswd == null) {
            return "";
        }
        return CommonConfig.mapPswd;
    }

    public static String getMtmsServAddr() {
        if (CommonConfig.mtmsServAddr == null) {
            return "";
        }
        return CommonConfig.mtmsServAddr;
    }

    /**
     * Zero until refresh(Context, String) has run; the other timing getters below also return 0
     * before then.
     */
    public static int getMtmsServPort() {
        return CommonConfig.mtmsServPort;
    }

    public static int getHtIntvl() {
        return CommonConfig.htIntvl;
    }

    public static int getUpInfoIntvl() {
        return CommonConfig.upInfoIntvl;
    }

    public static int getUpReNum() {
        return CommonConfig.upReNum;
    }

    public static int getUpTimeout() {
        return CommonConfig.upTimeout;
    }

    public static int getReDownNum() {
        return CommonConfig.reDownNum;
    }

    public static int getReDownIntvl() {
        return CommonConfig.reDownIntvl;
    }

    public static void setTmSerialNum(String str) {
        if (str != null) {
            str.trim();
        }
    }

    /**
     * In this class these check intervals change only through their setters and otherwise start at
     * 0.
     */
    public static int getAdCheckIntvl() {
        return CommonConfig.adCheckIntvl;
    }

    public static void setAdCheckIntvl(int adCheckIntvl) {
        CommonConfig.adCheckIntvl = adCheckIntvl;
    }

    public static int getIcCheckIntvl() {
        return CommonConfig.icCheckIntvl;
    }

    public static void setIcCheckIntvl(int icCheckIntvl) {
        CommonConfig.icCheckIntvl = icCheckIntvl;
    }

    public static int getUpTrafficStatsIntvl() {
        return upTrafficStatsIntvl;
    }

    public static void setUpTrafficStatsIntvl(int upTrafficStatsIntvl) {
        CommonConfig.upTrafficStatsIntvl = upTrafficStatsIntvl;
    }

    public static int getStatusCheckIntvl() {
        return statusCheckIntvl;
    }

    public static void setStatusCheckIntvl(int statusCheckIntvl) {
        CommonConfig.statusCheckIntvl = statusCheckIntvl;
    }


    public static int getScreenOperationTimeout() {
        return screenOperationTimeout;
    }

    public static void setScreenOperationTimeout(int screenOperationTimeout) {
        CommonConfig.screenOperationTimeout = screenOperationTimeout;
    }

    /**
     * Starts at 0 until setUploadPort is called.
     */
    public static int getUploadPort() {
        return uploadPort;
    }

    public static void setUploadPort(int uploadPort) {
        CommonConfig.uploadPort = uploadPort;
    }

    /**
     * Default config table text: lines starting with # are descriptions and are skipped, and the
     * rest are key=value pairs. The last line has no trailing newline, which the newline split
     * handles the same way.
     */
    private static String configStr = "#proc 代表项目标识 （projA:示例银行甲，projB：示例公司乙）可以在这配置不同项目通用项目common\n"
            + "proc=common\n"
            + "#MTMS参数版本号\n"
            + "mtmsParamVsn=00000000000000\n"
            + "#MTMS应用版本号\n"
            + "mtmsApkVsn=00000000000000\n"
            + "#在开机时会同步系统时间（如果当前时间小于关机时间时，把关机时间作为当前时间，这个时间更接近于服务器时间）\n"
            + "shutdownTime=20140101000000\n"
            + "#是否是更新ROM应用而重启终端(1:是更新ROM而重启  0：不是)\n"
            + "updateapprestart=0\n"
            + "#是否是更新除了ROM的其他应用而重启终端(1:是更新应用而重启  0：不是)\n"
            + "updateapp2restart=0\n"
            + "#是否有ota升级bp\n"
            + "updatebpota=0\n"
            + "#工厂模式升级ota bp的结果（0失败；1成功）\n"
            + "updatebpproductresult=1\n"
            + "#ota升级bp。升级保存的文件名\n"
            + "updatebpotaname=-1\n"
            + "#是否开启线程开关（0：不开启  1：开启，默认不开启）\n"
            + "threadSwitch=0\n"
            + "#终端参数版本号，默认00000000000000\n"
            + "tm_param_version=00000000000000\n"
            + "#应用黑名单列表\n"
            + "black_app_table=-1\n"
            + "#下次提醒时间\n"
            + "nextRemindTime=-1\n"
            + "#预留1--应用错误列表\n"
            + "reserve1=-1\n"
            + "#预留2--下一次下载检查时间\n"
            + "reserve2=-1\n"
            + "#预留3--更新成功失败列表，用于重启后的提示" + "\n"
            + "reserve3=-1\n"
            + "#预留4--更新文件路径，用于升级后删除" + "\n"
            + "reserve4=-1\n"
            + "#预留5" + "\n"
            + "reserve5=-1\n"
            + "#预留6" + "\n"
            + "reserve6=0\n"
            + "#预留7" + "\n"
            + "reserve7=-1\n"
            + "#预留8" + "\n"
            + "reserve8=-1";

    /**
     * Default parameter table text in name=value=remark form, one entry per line with no # lines.
     * The port entry is the one refresh(Context, String) later parses.
     */
    private static String paramStr = "admPswd=PASSWORD_HASH_PLACEHOLDER"
            + "=终端管理员密码" + "\n"
            + "mapPswd=PASSWORD_HASH_PLACEHOLDER"
            + "=运维人员密码" + "\n"

            + "mtmsServAddr=203.0.113.10"
            + "=服务器IP地址203.0.113.10" + "\n"

            + "mtmsServAddrDomain=mtms-server.example"
            + "=domainNname" + "\n"

            + "mtmsServPort=7080"
            + "=服务器端口" + "\n"

            + "htIntvl=1"
            + "=心跳包间隔时间(分)" + "\n"

            + "upInfoIntvl=10"
            + "=终端信息上送的时间间隔(分)" + "\n"

            + "upTimeout=10"
            + "=连接超时时限(秒)" + "\n"

            + "upReNum=1"
            + "=上送的重连次数" + "\n"

            + "reDownNum=1"
            + "=文件下载重试次数" + "\n"

            + "reDownIntvl=0"
            + "=文件重新下载的时间间隔 (分)" + "\n"
            + "adCheckIntvl=1"
            + "=广告更新检测时间间隔（分）" + "\n"
            + "icCheckIntvl=1"
            + "=IC卡参数更新检测时间间隔（分）" + "\n"
            + "launcherTimeout=30"
            + "=桌面超时时限（秒）" + "\n"
            + "statusCheckIntvl=1"
            + "=终端状态检测间隔（分）" + "\n"
            + "screenOperationTimeout=1"
            + "=屏幕操作超时时限（分）" + "\n"
            + "uploadPort=7081"
            + "=日志上送端口号";


}
