/*
 * Backs up and restores the private data directories of installed apps under /data/data, zipping
 * them into one archive or unzipping an archive back in place. Both public entry points follow the
 * same order: validate and filter the package names to installed apps, record each app's UID, set
 * the persist.sys.root_access property to 1, and recursively chown the directories to
 * system:system. They then run the zip or unzip step, and in a finally block chown each directory
 * back to its recorded UID and reset the property to 0. Restore learns which packages an archive
 * holds from its entry paths rather than from a caller-supplied list.
 */
package com.evretec.smartposapi.system;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.evretec.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SynchronizationUtil {


    /**
     * Return codes of backup and restore: zero is success and every failure is negative; restore's
     * Javadoc gives its own meaning to each negative value.
     */
    public static final int ERRCODE_ARGUMENT_ERROR = -1;
    public static final int ERRCODE_AUTHOR_UID2SYS = -2;
    public static final int ERRCODE_AUTHOR_SYS2UID = -3;
    public static final int ERRCODE_EXCEPTION = -4;
    public static final int CODE_INSTALL_FAILED = -5;
    public static final int CODE_SUCCESS = 0;
    private static final String TAG = "SynchronizationUtil";
    private Context context;
    /**
     * Package names are appended straight onto this prefix, so the trailing slash is required; it
     * is also the unzip target in restore.
     */
    private String dataPath = "/data/data/";

    public SynchronizationUtil(Context context) {
        this.context = context;
    }

    /**
     * @param packageNames 应用包名
     * @param path         想要保存的路径
     * @return 0：成功
     * -1：入参不合法
     * -3：将系统权限还原为uid时出现异常
     * -4：备份过程中出现异常
     */
    public int backup(List<String> packageNames, String path) {
        if (packageNames == null || packageNames.size() < 1) {
            return ERRCODE_ARGUMENT_ERROR;
        }
        // Drops names the PackageManager does not know, so an input made only of unknown packages
        // fails the same way as an empty list.
        packageNames = deleteNonentityPackname(packageNames);
        if (packageNames == null || packageNames.size() < 1) {
            return ERRCODE_ARGUMENT_ERROR;
        }
        if (TextUtils.isEmpty(path)) {
            return ERRCODE_ARGUMENT_ERROR;
        }
        // UIDs must be captured before ownership is changed to system, because the finally block
        // uses them to hand the files back.
        List<Integer> Uids = getAppUids(packageNames);
        int picodeCode = CODE_SUCCESS;

        Log.d(TAG, "备份时:\n路径:" + path + "\n包名:" + packageNames.toString() + "Uids：" + Uids);
        // Set before any chown and always reset to 0 in the finally block, so the property is
        // cleared even if zipping throws.
        SystemProperties.set("persist.sys.root_access", "1");
        Log.d(TAG, "开启系统授权,将uid改为sys");
        UidsToSys(packageNames);
        Log.d(TAG, "将包名转换为文件");
        ArrayList<File> listFiles = new ArrayList<File>();
        for (int i = 0; i < packageNames.size(); i++) {
            String subpath = dataPath + packageNames.get(i);
            Log.d(TAG, subpath);
            listFiles.add(new File(subpath));
        }
        Log.d(TAG, "开始备份文件");
        try {
            ZipUtils.zipFiles(listFiles, new File(path));
            Log.d(TAG, "备份结束");
        } catch (Exception e) {
            // An exception whose message is exactly "No entries" leaves the success code in place;
            // any other exception yields -4.
            if (!"No entries".equals(e.getMessage()))
                picodeCode = ERRCODE_EXCEPTION;
            e.printStackTrace();
        } finally {
            Log.d(TAG, "还原uid");
            // A failed chown back overrides whatever code the zip step produced.
            if (!sysToUids(Uids, packageNames)) {
                picodeCode = ERRCODE_AUTHOR_SYS2UID; //将系统权限还原为uid时出现异常
            }
            Log.d(TAG, "还原权限");
            SystemProperties.set("persist.sys.root_access", "0");
        }
        return picodeCode;
    }

    /**
     * Pairs Uids and packageNames by index and runs "chown uid:uid /data/data/<pkg> -R" for each;
     * the returned flag is the result of the last command only.
     */
    private boolean sysToUids(List<Integer> Uids, List<String> packageNames) {
        boolean isSuccess = false;
        for (int i = 0; i < Uids.size(); i++) {
            isSuccess = ShellMonitor.executeCmd("chown " + Uids.get(i) + ":" + Uids.get(i) + " "
                    + dataPath + packageNames.get(i) + " -R");
            Log.d(TAG, "还原uid:" + Uids.get(i) + "packagename" + packageNames.get(i) + (isSuccess ? "成功" : "失败"));
        }

        return isSuccess;
    }

    private boolean sysToUids(Integer Uid, String path) {
        boolean isSuccess = false;
        isSuccess = ShellMonitor.executeCmd("chown " + Uid + ":" + Uid + " "
                + path + " -R");
        Log.d(TAG, "还原uid:" + Uid + "     path:" + path + (isSuccess ? "成功" : "失败"));

        return isSuccess;
    }

    /**
     * The result is the last package's chown outcome; earlier failures are only logged.
     */
    private boolean UidsToSys(List<String> packageNames) {
        boolean isSuccess = false;
        for (int i = 0; i < packageNames.size(); i++) {
            isSuccess = ShellMonitor.executeCmd("chown system:system "
                    + dataPath + packageNames.get(i) + " -R");
            Log.d(TAG, "packagename:" + packageNames.get(i) + "开启" + (isSuccess ? "成功" : "失败"));
        }

        return isSuccess;
    }

    private boolean UidsToSys(String path) {
        boolean isSuccess = false;
        isSuccess = ShellMonitor.executeCmd("chown system:system "
                + path + " -R");
        com.evretec.utils.Log.d(TAG, "path:" + path + "   开启" + (isSuccess ? "成功" : "失败"));

        return isSuccess;
    }

    /**
     * @param path 待还原文件路径
     * @return -1：入参不合法
     * -2: 从压缩文件取包名时出现异常
     * -3：将uid更改为系统权限时出现异常
     * -4：将uid更改为应用时出现异常
     */
    public int restore(String path) {
        if (TextUtils.isEmpty(path)) {
            return ERRCODE_ARGUMENT_ERROR;
        }
        // Starts as -1 and only becomes 0 once unzipping completes without an IOException.
        int picodeCode = ERRCODE_ARGUMENT_ERROR;
        SystemProperties.set("persist.sys.root_access", "1");
        Log.d(TAG, "开启系统权限,通过压缩文件取包名");
        List<String> packageNames = null;
        try {
            // An IOException here, including a rejected entry path, leaves packageNames null and
            // leads to the -2 branch below.
            packageNames = getPacknames(new File(path), dataPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (packageNames != null && packageNames.size() > 0) {
            Log.d(TAG, "包名为" + packageNames.toString());

            Log.d(TAG, "删除不存在应用包名备份");
            packageNames = deleteNonentityPackname(packageNames);
            Log.d(TAG, "删除后包名为" + packageNames.toString());
            Log.d(TAG, "将包名转为uids");
            List<Integer> Uids = getAppUids(packageNames);
            Log.d(TAG, "Uids:" + Uids.toString() + "\n将uid转为sys");
            if (!UidsToSys(packageNames)) {
                picodeCode = ERRCODE_AUTHOR_SYS2UID;
            }
            Log.d(TAG, "开始还原文件");
            try {
                // Extracts the archive directly under /data/data, so entry paths are expected to
                // begin with the package directory name.
                ZipUtils.upZipFile(new File(path), dataPath, context);
                Log.d(TAG, "还原完成");
                picodeCode = CODE_SUCCESS;


            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Log.d(TAG, "还原uid");
                // Runs even when unzipping failed; a failed chown back replaces the result with
                // -4.
                if (!sysToUids(Uids, packageNames))
                    picodeCode = ERRCODE_EXCEPTION;
                Log.d(TAG, "还原权限");
                SystemProperties.set("persist.sys.root_access", "0");
            }
        } else {
            picodeCode = ERRCODE_AUTHOR_UID2SYS;
            Log.d(TAG, "通过压缩文件取包名出现错误");
            // The property is reset here too, because this branch skips the try/finally that
            // resets it otherwise.
            SystemProperties.set("persist.sys.root_access", "0");
        }
        return picodeCode;
    }


    /**
     * 删除不是存在的应用包
     */
    private List<String> deleteNonentityPackname(List<String> packagenames) {
        // Builds a new list that keeps the input order and leaves the caller's list untouched.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < packagenames.size(); i++) {
            String packageName = packagenames.get(i);
            if (checkApkExist(context, packagenames.get(i))) {
                list.add(packageName);
            }
        }
        return list;
    }

    /**
     * Reads entry names only; nothing is extracted, though descDir is created if missing. The zip
     * is closed and an IOException thrown at the first entry whose name fails isRelativeEntryName.
     * Directory entries are skipped and duplicate package names are kept once.
     */
    private List<String> getPacknames(File zipFile, String descDir) throws IOException {
        List<String> list = new ArrayList<>();
        File pathFile = new File(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        ZipFile zip = new ZipFile(zipFile);
        for (Enumeration entries = zip.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            if (!isRelativeEntryName(entry.getName())) {
                zip.close();
                throw new IOException("Invalid zip entry: " + entry.getName());
            }
            if (entry.isDirectory()) {
                continue;
            }
            String zipEntryName = entry.getName();
            String outPath = descDir + zipEntryName;
            String packagename = pathToPackagenames(new String(outPath.getBytes(), "utf-8"));
            if (!list.contains(packagename))
                list.add(packagename);
        }
        zip.close();
        return list;
    }

    private boolean isRelativeEntryName(String name) {
        // Rejects absolute names, names starting with a backslash, and any name containing a
        // colon.
        if (name == null || name.startsWith("/") || name.startsWith("\\") || name.contains(":")) {
            return false;
        }
        // Splits on both slash kinds so that "a/../b" and "a\..\b" are each rejected for their
        // ".." segment.
        for (String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the text from the first "com." up to the next slash. For example,
     * "/data/data/com.demo.app/files/x" gives "com.demo.app". Without "com.", it starts after the
     * /data/data/ prefix, so "/data/data/org.foo/x" gives "org.foo". If no slash follows, the rest
     * of the string is returned.
     */
    private String pathToPackagenames(String s) {
        int index = s.indexOf("com.");
        if (index < 0) {
            index = s.startsWith(dataPath) ? dataPath.length() : 0;
        }
        int firstindex = index;
        for (; index < s.length(); index++) {
            if (s.charAt(index) == '/') {
                return s.substring(firstindex, index);
            }
        }
        return s.substring(firstindex, index);
    }

    /**
     * Names the PackageManager cannot resolve are skipped, so the returned list can be shorter
     * than the input.
     */
    private List<Integer> getAppUids(List<String> packagepath) {
        List<Integer> Uids = new ArrayList<>(packagepath.size());
        PackageManager pm = context.getPackageManager();
        if (packagepath != null) {
            for (int i = 0; i < packagepath.size(); i++) {
                try {
                    Uids.add(pm.getApplicationInfo(packagepath.get(i), PackageManager.GET_UNINSTALLED_PACKAGES).uid);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(TAG, "");
                    e.printStackTrace();
                }
            }
        }
        return Uids;
    }

    private Integer getAppUid(String packagepath) {
        PackageManager pm = context.getPackageManager();
        Integer Uid = 0;
        if (packagepath != null) {
            try {
                pm.getApplicationInfo(packagepath, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "");
                e.printStackTrace();
            }
        }
        Log.d(TAG, "get uid:" + Uid);
        return Uid;
    }

    /**
     * Public and static; returns true when the PackageManager resolves the name with
     * GET_UNINSTALLED_PACKAGES, which also matches packages uninstalled while keeping their data,
     * and false for empty or unknown names.
     */
    public static boolean checkApkExist(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
