/*
 * Runs a single command line through the "sosu" program with "-c" and judges the outcome from the
 * text it prints. executeCmd reports a boolean and executeCmdArr returns the captured output or
 * null. Both follow the same path: launch the process, drain standard output and then standard
 * error through getInfo, wait for exit, and decide by whether the error text is empty; the exit
 * code is never examined. Their finally blocks close the streams and destroy the process even
 * after a normal exit.
 */
package com.evretec.smartposapi.system;

import android.text.TextUtils;
import android.util.Log;

import com.evretec.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShellMonitor {

    private static final String TAG = "ShellMonitor";

    /**
     * 通过 sosu 执行shell命令
     *
     * @param cmd 要执行的命令
     * @return true 执行成功, false 执行失败.
     */
    public static boolean executeCmd(String cmd){
        Log.i(TAG,"cmd#"+cmd);
        boolean success = false;
        InputStream inputStream = null;
        Process process = null;
        InputStream errorStream = null;
        try {
            // Passing an array keeps cmd as one argument after "-c", so Runtime.exec does not
            // split it on spaces.
            String[] command = { "sosu","-c", cmd };
            process = Runtime.getRuntime().exec(command);
            if (process != null) {
                // the output is read before waiting, so a full pipe cannot stall the command
                inputStream = process.getInputStream();
                String output = getInfo(inputStream);
                errorStream = process.getErrorStream();
                String data = getInfo(errorStream);
                process.waitFor();
                // Only empty error text counts as success. For example, a command that prints "ok"
                // and nothing on stderr returns true. A single stderr line "warn" arrives as
                // "warn\n" and returns false, whatever the exit status.
                if (TextUtils.isEmpty(data)) {
                    success = true;
                    // data is reused only so the standard output gets logged.
                    data = output;
                    Log.i(TAG,data+"");
                } else {
                    Log.e(TAG,data+"");
                    success = false;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Execute error", e);
            success = false;
        } catch (InterruptedException e) {
            Log.e(TAG, "Execute error", e);
            success = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close input stream", e);
                }
            }
            if (errorStream != null) {
                try {
                    errorStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close error stream", e);
                }
            }
            // The process's input pipe is closed and the process destroyed in every path that
            // created it, including after waitFor has returned.
            if(null != process) {
                if (process.getOutputStream() != null) {
                    try {
                        process.getOutputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                process.destroy();
            }
        }
        return success;
    }

    /**
     * Returns null when cmd is rejected by StringUtil.isEmpty, when anything was written to
     * stderr, or on an exception. Otherwise it returns the full standard output, which is "" if
     * the command printed nothing.
     */
    public static String executeCmdArr(String cmd) {
        String result = null;
        if (StringUtil.isEmpty(cmd)) {
            com.evretec.utils.Log.e(TAG,"cmd  param error");
            return result;
        }
        InputStream inputStream = null;
        Process process = null;
        InputStream errorStream = null;
        try {
            String[] command = new String[]{"sosu", "-c", cmd};
            int length = command.length;
            // Logs each of the three array elements separately, so the exact argument list is
            // visible.
            for (int i = 0; i < length; i++) {
                com.evretec.utils.Log.d(TAG,"finalcmd--:"+command[i]);
            }
            process = Runtime.getRuntime().exec(command);
            if (process != null) {
                // the output is read before waiting, so a full pipe cannot stall the command
                inputStream = process.getInputStream();
                String output = getInfo(inputStream);
                errorStream = process.getErrorStream();
                String data = getInfo(errorStream);
                process.waitFor();
                // Uses the same empty-stderr rule as executeCmd, so output is returned only when
                // the error text is empty.
                if (TextUtils.isEmpty(data)) {
                    result = output;
                    com.evretec.utils.Log.i(TAG,result+"");
                } else {
                    com.evretec.utils.Log.e(TAG,data+"");
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Execute error", e);
        } catch (java.io.IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Execute error"+e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close input stream", e);
                }
            }
            if (errorStream != null) {
                try {
                    errorStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close error stream", e);
                }
            }
            if(null != process) {
                if (process.getOutputStream() != null) {
                    try {
                        process.getOutputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                process.destroy();
            }
        }
        return result;
    }

    /**
     * Reads the stream to its end, line by line, using the platform default charset. Each line
     * gets "\n" appended, so lines "a" and "b" give "a\nb\n" and no lines give "". A null stream
     * yields null. A read error returns whatever was collected before it.
     */
    private static String getInfo(InputStream stream) {
        if (stream == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the reader also closes the wrapped stream, so the callers' later close
                // calls act on an already closed stream.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer.toString();
    }


}
