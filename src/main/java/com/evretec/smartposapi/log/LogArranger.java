/*
 * Builds one merged file at tmpLogFile holding the log lines between two eight-character date
 * strings (year, month, day). The work runs on a background thread and reports through
 * ArrangeCallback. Files in logDir are copied to a scratch directory and sorted by name, and the
 * date at characters 10 to 17 of each name locates two files. The head is the last file dated on
 * or before the start date, and the tail is the last one on or before the end date. Head and tail
 * are filtered line by line into head.txt and tail.txt, files between them are taken whole, and
 * the list is merged into the target. All steps share fixed device paths, and getInstance lazily
 * creates one shared instance.
 */
package com.evretec.smartposapi.log;

import com.evretec.smartposapi.systemupdate.util.FileOptUtil;
import com.evretec.smartposapi.systemupdate.util.FileUtilComm;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;
import com.evretec.utils.shell.ShellCmdHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

public class LogArranger {

    public interface ArrangeCallback {
        void onResult(boolean isSuccess, String filePath);
    }

    public static LogArranger instance;
    private final static String TAG = "ArrangeLog";

    private final String logDir = "/sdcard/intllog/log/";        // 实时日志文件路径
    private final String tmpLogFile = "/tmp/appLog.txt";        // 最终日志文件路径
    private final String mtmsDir = "/sdcard/mtms_log/";       // 临时文件目录路径
    private final String mtmsLogDir = mtmsDir + "log/";   // 临时文件日志目录路径
    private final String headFile = mtmsDir + "/head.txt";      // 临时头部匹配文件路径
    private final String tailFile = mtmsDir + "/tail.txt";                      // 临时尾部匹配文件路径

    public static LogArranger getInstance() {
        if (instance == null) {
            instance = new LogArranger();
        }
        return instance;
    }

    /**
     * Returns false only for a null callback; otherwise the result arrives later on the new worker
     * thread, with tmpLogFile as the path on success and an empty string on failure.
     */
    public boolean collectLogsAsync(final String startDate, final String endDate, final ArrangeCallback callback) {
        if (callback == null) {
            return false;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                boolean success = collectLogsByDate(startDate, endDate);
                callback.onResult(success, success ? tmpLogFile : "");
            }
        };
        thread.start();
        return true;
    }

    private boolean collectLogsByDate(String startDate, String endDate) {

        Log.d(TAG, "getLogsByDate   startDate:" + startDate + "  endDate:"
                + endDate);
        try {

            if (StringUtil.isEmpty(startDate)
                    || StringUtil.isEmpty(endDate)) {
                Log.e(TAG, "startDate or endDate is null");
                return false;
            }

            // Length is the only format check; characters 4-5 and 6-7 are later joined into the
            // "MM-dd" prefix that log lines are compared against.
            if (startDate.length() != 8 || endDate.length() != 8) {
                Log.e(TAG, "startDate or endDate format is incorrect");
                return false;
            }

            File dirFile = new File(logDir);
            File[] files = dirFile.listFiles();

            // No log files counts as success, and the callback then still receives tmpLogFile even
            // though this call did not rebuild it.
            if (files == null || files.length == 0) {
                Log.d(TAG,
                        "no log files in " + logDir);
                return true;
            }

            File targetFile = new File(tmpLogFile);// 生成的日志文件全路径
            // The target's parent directory is never created here and must already exist; chmod777
            // runs through the shell helper on both that directory and the target path.
            if (!targetFile.getParentFile().exists()) {
                Log.e(TAG, "targetFile no exist:"
                        + targetFile.getParentFile().getAbsolutePath());
                return false;
            } else {
                ShellCmdHelper shell = ShellCmdHelper.getInstance();
                Log.d(TAG, "chmod777 res:" + shell.chmod777(new File(tmpLogFile).getParentFile().getAbsolutePath())
                        + "   " + shell.chmod777(tmpLogFile));
            }

            File headFileDir = new File(headFile);
            if (!headFileDir.getParentFile().exists()) {
                if (!headFileDir.getParentFile().exists()
                        && !headFileDir.getParentFile().mkdirs()) {
                    Log.e("LOG",
                            "创建临时目录失败，目录：" + headFileDir.getParent());
                    return false;
                }
            }

            // 创建日志临时目录
            File mtmsLogDirFile = new File(mtmsLogDir);
            // An existing scratch log directory is emptied so the copy below starts from an empty
            // directory.
            if (!mtmsLogDirFile.exists()) {
                if (!mtmsLogDirFile.mkdirs()) {
                    Log.e("LOG", "创建临时目录失败，目录：" + mtmsLogDir);
                    return false;
                }
            } else {
                FileOptUtil.deleteDirFile(mtmsLogDirFile, false);
            }

            // 拷贝目录
            FileOptUtil.copyDir(logDir, mtmsLogDir);
            // 处理文件
            // 1:重新生成目标文件

            recreateFile(targetFile.getAbsolutePath());

            // 2、开始进行排序，排序为顺序排序

            File[] afterSort = sortFiles(files, "asc");

            //  读取headFile 与 tailFile
            Log.d(TAG, "升序排序完成后，文件列表如下:");
            for (File tmpFile : afterSort) {
                Log.d(TAG, tmpFile.getName());
            }

            // Both indices point into the ascending list, and -1 means every file is dated after
            // the bound. The head file is the one that can hold the start date's lines, and the
            // tail file the one that can hold the end date's.
            int headIndex = findHeadIndex(afterSort, startDate);
            int tailIndex = findTailIndex(afterSort, endDate);

            String headFileStr = "";
            String tailFileStr = "";
            if (headIndex != -1) {
                headFileStr = afterSort[headIndex].getName();
            }
            if (tailIndex != -1) {
                tailFileStr = afterSort[tailIndex].getName();
            }

            Log.d(TAG, "headFileStr:" + headFileStr);
            Log.d(TAG, "tailFileStr:" + tailFileStr);

            // When both dates fall in the same file, only the head filter runs, so that file keeps
            // every line from the start date to its own end.
            if (headFileStr.equals(tailFileStr)) {
                tailFileStr = "";
            }
            if (StringUtil.isEmpty(headFileStr)
                    && StringUtil.isEmpty(tailFileStr)) {
                Log.d(TAG, "headFile、tailFile都为空，因此最终为空");
            }

            // 获取到headIndex与tailIndex的值以后，进行数组复制
            int fileNum = tailIndex - (headIndex == -1 ? 0 : headIndex) + 1;// 终数据长度
            Log.d(TAG, "最终fileNum数量:" + fileNum);
            // The slot count is the tail index, minus the head index (or 0 with no head), plus
            // one. Head 1 and tail 3 give 3 slots: head.txt, file 2 whole, and tail.txt. No head
            // and tail 2 give 3 slots: files 0 and 1 whole, then tail.txt. Both -1 give 0 slots,
            // so nothing is merged.
            String[] filePaths = new String[fileNum];
            //判断headFileStr和tailFileStr是否为空
            boolean filterRes = true;
            // arrayCounts is the last filled slot; it stays -1 without a head so the middle loop
            // starts writing at slot 0.
            int arrayCounts = -1;
            if (!StringUtil.isEmpty(headFileStr)) {
                // filterLogFile appends, so head.txt is emptied first or lines from an earlier run
                // would stay in it.
                recreateFile(headFile);
                // first,recreate headFile,and filter logs which date is > request,write into headFile;
                boolean headFiltered = filterLogFile(mtmsLogDir + "/" + headFileStr,
                        headFile, startDate.substring(4, 6) + "-"
                                + startDate.substring(6, 8), 1);
                Log.d(TAG, "head 文件处理结果:" + headFiltered);
                filterRes = filterRes && headFiltered;
                filePaths[0] = headFile;
                arrayCounts = 0;
            }// 有头文件
            // When no file is on or before the end date, the middle loop takes no file.
            int tailIndexTmp = tailIndex == -1 ? 0 : tailIndex;

            // second,拷贝中间完整的日志文件，实际只拷贝中间文件的引用
            for (int i = headIndex + 1; i < tailIndexTmp; i++) {
                // Middle files are referenced in logDir itself, not in the scratch copy that head
                // and tail are read from.
                arrayCounts++;
                filePaths[arrayCounts] = afterSort[i].getAbsolutePath();
            }

            if (!StringUtil.isEmpty(tailFileStr)) {
                // Emptied first for the same reason as head.txt, since the filter appends.
                recreateFile(tailFile);
                // third,recreate tailFile,filter logs before requestDate to tailFile
                boolean tailFiltered = filterLogFile(mtmsLogDir + "/" + tailFileStr,
                        tailFile, endDate.substring(4, 6) + "-"
                                + endDate.substring(6, 8), 0);
                Log.d(TAG, "tail 文件处理结果:" + tailFiltered);
                filterRes = filterRes && tailFiltered;
                // The tail goes right after the last filled slot, which is always the final slot
                // of filePaths. For example, head 1 and tail 3 leave arrayCounts at 1, so the tail
                // goes in slot 2.
                filePaths[arrayCounts + 1] = tailFile;
            }
            // 参数为需要合并的目标文件的绝对路径以及需要合并的文件路径的集合
            boolean mergeRes = FileUtilComm.mergeFiles(tmpLogFile, filePaths);
            Log.d(TAG, "mergeRes:" + mergeRes);
            Log.d(TAG, "文件生产结束，请到" + tmpLogFile + " 查看");

            // delete the dir
            FileOptUtil.deleteDirFile(mtmsLogDirFile, false);

            // Success needs both the merge and every filter that ran; an exception skips the
            // scratch cleanup and returns false below.
            return mergeRes && filterRes;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "未知异常:" + e.toString());
        }
        return false;
    }

    private void recreateFile(String path) {
        try {
            File f = new File(path);
            // Leaves an empty file at the path; a failed delete or create is only printed.
            f.delete();
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines must start with "MM-dd"; condition 1 keeps lines on or after the date, otherwise lines
     * are copied until the first one after the date. A line shorter than 5 characters is compared
     * as it is, so it sorts before the date.
     */
    private boolean filterLogFile(String sourceFile, String targetFile,
                                  String date, int condition) {
        Log.d(TAG,
                "filterLogFile-----sourceFile:" + sourceFile
                        + "  targetFile:" + targetFile + "  date:" + date
                        + "  condition:" + condition);
        try {

            File file = new File(sourceFile);
            if (!file.exists()) {
                Log.e(TAG, "source no exists!");
                return false;
            }

            File target = new File(targetFile);
            if (!target.exists()) {
                target.createNewFile();
            }
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(bis, "utf-8"));
            String line = null;
            // The target is opened for appending, which is why callers recreate it before each
            // run.
            FileOutputStream fout = new FileOutputStream(target, true);
            // condition 1为 大于，其余为小于
            if (condition == 1) {
                while ((line = reader.readLine()) != null) {
                    Log.d(TAG, "all:" + line);
                    // Plain string order on the first five characters, so the "MM-dd" prefix sorts
                    // correctly only with two-digit month and day.
                    if (date.compareTo(line.substring(0, Math.min(5, line.length()))) <= 0) {
                        Log.d(TAG, "filterLogFile  write:" + line);
                        fout.write((line + "\n").getBytes("utf-8"));
                    }
                }
            } else {
                while ((line = reader.readLine()) != null) {
                    Log.d(TAG, "all:" + line);
                    // Copying stops at the first line dated after the bound, so any later line
                    // with an earlier prefix is left out as well.
                    if (date.compareTo(line.substring(0, Math.min(5, line.length()))) < 0) {
                        Log.d(TAG, "tail 超过了日期:" + line);
                        break;
                    } else {
                        Log.d(TAG, "filterLogFile  write:" + line);
                        fout.write((line + "\n").getBytes("utf-8"));
                    }
                }
            }

            // True even when no line matched, which leaves the target empty.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private File[] sortFiles(File[] sourceFiles, String order) {
        if (!order.equalsIgnoreCase("asc") && order.equalsIgnoreCase("desc")) {
            return sourceFiles;
        }

        // Sorts the given array in place and returns it. findHeadIndex and findTailIndex depend on
        // this ascending name order, since each stops at the first file dated after its bound.
        Arrays.sort(sourceFiles, new Comparator() {
            @Override
            public int compare(Object o, Object t1) {
                return compareFiles((File) o, (File) t1);
            }

            public int compareFiles(File file, File t) {
                String aFileName = file.getName().trim();
                String bFileName = t.getName().trim();
                if (order == null || order.length() < 1
                        || order.equalsIgnoreCase("asc")) {
                    return aFileName.compareTo(bFileName);
                } else {
                    return bFileName.compareTo(aFileName);
                }
            }
        });
        return sourceFiles;
    }

    private String extractDate(String fileName) {
        String fileDate = "";
        try {
            // A name shorter than 18 characters throws here and yields an empty date. Since
            // startDate.compareTo("") is 8, such a file counts as on or before both bounds.
            fileDate = fileName.substring(10, 18);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileDate;
    }

    private int findHeadIndex(File[] afterSort, String startDate) {
        int tmpIndex = -1;
        for (int i = 0; i < afterSort.length; i++) {
            // Example: with file dates D1 < D2 < D3 and D2 <= startDate < D3, the result is index
            // 1. A startDate before D1 gives -1.
            if (startDate.compareTo(extractDate(afterSort[i].getName())) >= 0) {
                tmpIndex = i;
            } else {
                break;
            }
        }
        Log.d(TAG, "  得到headFile索引:" + tmpIndex);
        return tmpIndex;
    }

    private int findTailIndex(File[] afterSort, String endDate) {
        int tmpIndex = -1;
        for (int i = 0; i < afterSort.length; i++) {
            // Same scan as findHeadIndex but with the end date, so an end date equal to a file's
            // date selects that file.
            if (endDate.compareTo(extractDate(afterSort[i].getName())) >= 0) {
                tmpIndex = i;
            } else {
                break;
            }
        }
        Log.d(TAG, "  得到tailFile索引:" + tmpIndex);
        return tmpIndex;
    }
}
