/*
 * Each message or throwable is appended to the one file chosen by setLogPath, which is reopened in
 * append mode for every write and prefixed with a local timestamp to the millisecond.
 */
package com.rd.recorder.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 录制日志: appends timestamped lines to recorder.log under the log folder. Before a folder is
 * set nothing is written.
 */
public final class RecorderLog {
    private static File logFile;

    public static synchronized void setLogPath(String folder) {
        logFile = new File(folder, "recorder.log");
    }

    public static void writeLog(String msg) {
        write(msg, null);
    }

    public static void writeThrowable(Throwable t) {
        write(null, t);
    }

    /**
     * Synchronized so that lines from different threads do not interleave; a failed open or write
     * is swallowed and that line is lost.
     */
    private static synchronized void write(String msg, Throwable t) {
        if (logFile == null) {
            return;
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            out.print(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " ");
            if (t != null) {
                // A throwable's stack trace follows the timestamp on the same line; the message is
                // null in that case and is not printed.
                t.printStackTrace(out);
            } else {
                out.println(msg);
            }
        } catch (IOException e) {
        }
    }
}
