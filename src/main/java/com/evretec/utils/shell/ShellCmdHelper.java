package com.evretec.utils.shell;

import com.evretec.utils.Log;

/**
 * The few root shell jobs the SDK needs: open a file's permissions, reboot the terminal, flush
 * file buffers to storage.
 */
public class ShellCmdHelper {

    private static final String TAG = "ShellCmdHelper";

    private static ShellCmdHelper self;

    private ShellCmdHelper() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ShellCmdHelper getInstance() {
        if (self == null) {
            self = new ShellCmdHelper();
        }
        return self;
    }

    /**
     * Gives everyone read, write and execute rights on a file or directory.
     *
     * @return "success", or the failure with the shell's exit code and error text
     */
    public String chmod777(String path) {
        ShellUtil.CommandResult res = ShellUtil.execCommand(
                new String[]{"chmod 777 " + quote(path)}, true, false, true);
        if (res.result == 0) {
            return "success";
        }
        return "fail(" + res.result + "): " + res.errorMsg;
    }

    /**
     * Reboots the terminal.
     *
     * @return false when the reboot command could not be run
     */
    public boolean reboot() {
        ShellUtil.CommandResult res = ShellUtil.execCommand(new String[]{"reboot"}, true, false, true);
        if (res.result != 0) {
            Log.e(TAG, "reboot failed: " + res.errorMsg);
        }
        return res.result == 0;
    }

    /**
     * Writes cached file data to storage.
     */
    public boolean sync() {
        // Unlike chmod777 and reboot, sync runs in the plain shell, without root.
        ShellUtil.CommandResult res = ShellUtil.execCommand(new String[]{"sync"}, false, false, true);
        if (res.result != 0) {
            Log.e(TAG, "sync failed: " + res.errorMsg);
        }
        return res.result == 0;
    }

    /** Single-quotes a path for the shell. */
    private static String quote(String path) {
        // A quote inside is closed, escaped and reopened: it's becomes 'it'\''s'. A null path
        // becomes the text null.
        return "'" + String.valueOf(path).replace("'", "'\\''") + "'";
    }
}
