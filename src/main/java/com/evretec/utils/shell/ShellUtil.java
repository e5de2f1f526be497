package com.evretec.utils.shell;

import com.evretec.utils.CloseUtils;
import com.evretec.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs shell commands in one shell process (sh, or sosu for root) and hands back the exit code
 * with the output and error text.
 */
public class ShellUtil {

    private static final String TAG = "ShellUtil";

    private static final String SHELL = "sh";
    private static final String ROOT_SHELL = "sosu";

    /**
     * Exit code and output of one execCommand call.
     */
    public static class CommandResult {
        /** Exit code of the shell, 0 on success, -1 when it could not be run. */
        public int result;
        /** Standard output, when asked for. */
        public String successMsg;
        /** Standard error, or the reason the shell could not be run, when asked for. */
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    /**
     * Runs one command (several lines allowed) in a shell, collecting its output and error text.
     *
     * @param command the command line(s)
     * @param isRoot  run it as root (through sosu)
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        return execCommand(new String[]{command}, isRoot, true, true);
    }

    /**
     * Runs the commands one after the other in a single shell.
     *
     * @param commands        the command lines
     * @param isRoot          run them as root (through sosu)
     * @param isNeedResultMsg collect standard output into successMsg
     * @param isNeedErrorMsg  collect standard error into errorMsg
     */
    public static CommandResult execCommand(String[] commands, boolean isRoot,
                                            boolean isNeedResultMsg, boolean isNeedErrorMsg) {
        if (commands == null || commands.length == 0) {
            // An empty command list never starts a shell. It reports -1, like a shell that could
            // not be run.
            return new CommandResult(-1, null, isNeedErrorMsg ? "no command" : null);
        }
        StringBuilder script = new StringBuilder();
        for (String command : commands) {
            // Null lines are dropped. Every line ends with a newline so that the single -c script
            // runs the lines in order.
            if (command != null) {
                script.append(command).append('\n');
            }
        }

        Process process = null;
        try {
            process = new ProcessBuilder(isRoot ? ROOT_SHELL : SHELL, "-c", script.toString()).start();
            // Closing stdin gives the shell end of input at once, so a command that reads input
            // does not wait for it.
            process.getOutputStream().close();
            // Standard error is drained on its own thread so a full pipe cannot block the shell.
            StreamReader errReader = new StreamReader(process.getErrorStream());
            errReader.start();
            // Reads stdout on this thread until the shell closes it. Stderr is read in parallel by
            // errReader.
            String out = readAll(process.getInputStream());
            int result = process.waitFor();
            // Joining after waitFor makes errReader.text complete and visible to this thread
            // before it is used.
            errReader.join();
            Log.d(TAG, "exec result=" + result + " for " + script.toString().trim());
            return new CommandResult(result, isNeedResultMsg ? out : null,
                    isNeedErrorMsg ? errReader.text : null);
        } catch (IOException e) {
            Log.e(TAG, "exec failed: " + e);
            return new CommandResult(-1, null, isNeedErrorMsg ? e.toString() : null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see the interruption.
            Thread.currentThread().interrupt();
            return new CommandResult(-1, null, isNeedErrorMsg ? e.toString() : null);
        } finally {
            if (process != null) {
                // Ends a shell left running when an exception cut the exchange short.
                process.destroy();
            }
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        StringBuilder text = new StringBuilder();
        // Decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with \n and get no trailing newline, so "a\nb\n" reads as
                // "a\nb".
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(line);
            }
        } finally {
            CloseUtils.closeIO(reader);
        }
        return text.toString();
    }

    private static class StreamReader extends Thread {
        private final InputStream stream;
        /**
         * Starts as "" so that a silent stderr gives empty text, not null.
         */
        private String text = "";

        StreamReader(InputStream stream) {
            this.stream = stream;
        }

        @Override
        public void run() {
            try {
                text = readAll(stream);
            } catch (IOException e) {
                // A failed read puts the exception's text in place of the error output.
                text = e.toString();
            }
        }
    }
}
