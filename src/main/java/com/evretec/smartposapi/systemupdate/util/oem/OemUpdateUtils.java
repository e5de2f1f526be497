package com.evretec.smartposapi.systemupdate.util.oem;

import android.content.Context;

import com.evretec.smartposapi.systemupdate.DevFactory;
import com.evretec.smartposapi.systemupdate.util.FileOptUtil;
import com.evretec.smartposapi.systemupdate.util.RedFileXMLUtil;
import com.evretec.smartposapi.systemupdate.util.oem.bean.XmlFiles;
import com.evretec.utils.ZipUtils;
import com.evretec.utils.shell.ShellCmdHelper;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;

import evretec.middleware.apkverify.ApkVerifyService;

/**
 * Installs an OEM update package: a zip unpacked into /mnt/sdcard/mtms/ holding command.xml, which
 * lists each file under files/ with its type and where it goes: "app" APKs are installed, "sysapp"
 * APKs, "so" libraries and other files are copied to their destination.
 */
public class OemUpdateUtils {

    /**
     * Shared by every package and never cleared here, so files from an earlier package stay unless
     * overwritten.
     */
    public static final String OEM_DIR = "/mnt/sdcard/mtms/";
    public static final String COMMAND_FILE = "command.xml";

    public static final String TYPE_APP = "app";
    public static final String TYPE_SYSAPP = "sysapp";
    public static final String TYPE_SO = "so";

    /** installOem results, as the update managers' table names them. */
    public static final int OK = 0;
    /**
     * All errors are negative, so OK (0) is the only success.
     */
    public static final int ERR_PARSE = -1;
    public static final int ERR_FILE = -2;
    public static final int ERR_INSTALL = -3;
    public static final int ERR_COPY = -4;
    public static final int ERR_APP_SIGN = -5;
    public static final int ERR_SYSAPP_SIGN = -6;
    public static final int ERR_SO = -7;
    public static final int ERR_NO_VERIFIER = -8;
    public static final int ERR_EXCEPTION = -99;

    private final Logger logger = Logger.getLogger(OemUpdateUtils.class);

    private final String packagePath;

    public OemUpdateUtils(String packagePath) {
        this.packagePath = packagePath;
    }

    /**
     * Installs the package without signature checks, the apps through the terminal's silent
     * install; true when every file went in.
     */
    public boolean installOem(Context context) throws IOException {
        // An IOException here goes to the caller; the other overload reports it as ERR_FILE
        // instead.
        ZipUtils.unzip(packagePath, OEM_DIR);
        List<XmlFiles> files = new RedFileXMLUtil().getFiles(OEM_DIR + COMMAND_FILE, context);
        // An empty list is taken as a parse failure, and nothing is installed.
        if (files.isEmpty()) {
            logger.error("OEM包配置文件解析失败");
            return false;
        }
        // Files go in list order, and the first failure stops the rest. Files already installed or
        // copied stay in place.
        for (XmlFiles file : files) {
            String path = new File(OEM_DIR, file.getPath()).getPath();
            // In this overload every type but "app", "sysapp" included, is copied without a
            // signature check.
            boolean done = TYPE_APP.equals(file.getType())
                    ? DevFactory.getIBaseSysDev(context).installApk(context, path)
                    : copy(path, file.getDestPath(), TYPE_SO.equals(file.getType()));
            if (!done) {
                logger.error("OEM文件安装失败:" + file.getPath());
                return false;
            }
        }
        return true;
    }

    /**
     * Installs the package with every APK checked by the verification service first.
     *
     * @return OK, or one of the ERR_ codes
     */
    public int installOem(Context context, ApkVerifyService verifier) {
        // Checked before unpacking, so without a verifier nothing on disk is touched.
        if (verifier == null) {
            return ERR_NO_VERIFIER;
        }
        try {
            try {
                ZipUtils.unzip(packagePath, OEM_DIR);
            } catch (IOException e) {
                logger.error("OEM包解压失败", e);
                return ERR_FILE;
            }
            List<XmlFiles> files = new RedFileXMLUtil().getFiles(OEM_DIR + COMMAND_FILE, context);
            if (files.isEmpty()) {
                return ERR_PARSE;
            }
            for (XmlFiles file : files) {
                String path = new File(OEM_DIR, file.getPath()).getPath();
                // Each APK is verified before it is installed or copied, so a bad signature stops
                // it before it reaches the system.
                if (TYPE_APP.equals(file.getType())) {
                    if (!verifier.verifyApk(path)) {
                        return ERR_APP_SIGN;
                    }
                    if (!verifier.installApk(path)) {
                        return ERR_INSTALL;
                    }
                } else if (TYPE_SYSAPP.equals(file.getType())) {
                    if (!verifier.verifyApk(path)) {
                        return ERR_SYSAPP_SIGN;
                    }
                    if (!copy(path, file.getDestPath(), false)) {
                        return ERR_COPY;
                    }
                } else if (TYPE_SO.equals(file.getType())) {
                    if (!copy(path, file.getDestPath(), true)) {
                        return ERR_SO;
                    }
                } else if (!copy(path, file.getDestPath(), false)) {
                    return ERR_COPY;
                }
            }
            return OK;
        } catch (Exception e) {
            logger.error("更新OEM出现异常", e);
            return ERR_EXCEPTION;
        }
    }

    /** Copies a package file to its destination; a library is then made readable to all. */
    private boolean copy(String path, String destPath, boolean library) {
        File dest = new File(destPath);
        File dir = dest.getParentFile();
        // dir is null when destPath has no parent directory. When mkdirs fails, the copy is not
        // attempted.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        if (!FileOptUtil.copyFile(new File(path), dest)) {
            return false;
        }
        // A library counts as done only when chmod777 answers "success"; other files need no mode
        // change.
        return !library || "success".equals(ShellCmdHelper.getInstance().chmod777(destPath));
    }
}
