/*
 * Writes SDK log lines to logcat at four levels (error, info, debug and verbose) and can also
 * append them to a text file. Every call is dropped until setContext has stored a Context. System
 * log-level checks gate both the logcat output and the file copy.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;

class TalvoNixLogger {
    /**
     * Static and shared by all callers; the last call to setContext wins.
     */
    static public android.content.Context context;

    static void setContext(android.content.Context context) {
        TalvoNixLogger.context = context;
    }

    static private Context getContext() {
        return context;
    }

    // level: 0 error, 1 info, 2 debug, 3 verbose
    static private void log(final String tag, final String msg, final int level) {
        if (getContext() != null) {
            // Every logcat tag gets the "TalvoNix - " prefix; for example, the tag "Upload"
            // becomes "TalvoNix - Upload".
            String TAG = "TalvoNix - " + tag;
            // Output is on when AppConfig's debugEnabled flag is set, or when the "TalvoNixLogLevel" tag
            // is loggable at the Android priority of the level passed in.
            if (AppConfig.getInstance().debugEnabled || Log.isLoggable("TalvoNixLogLevel", level == 0 ? Log.ERROR : level == 1 ? Log.INFO : level == 2 ? Log.DEBUG : Log.VERBOSE)) {
                String title = "";

                // Levels outside 0 to 3 log nothing to logcat and leave the title empty, but they
                // can still reach the file copy.
                switch (level) {
                    case 0:
                        title = "Error";
                        Log.e(TAG, msg);
                        break;
                    case 1:
                        title = "Info";
                        Log.i(TAG, msg);
                        break;
                    case 2:
                        title = "Debug";
                        Log.d(TAG, msg);
                        break;
                    case 3:
                        title = "Verbos";
                        Log.v(TAG, msg);
                        break;
                }

                // The file copy is reached only after the logcat gate has passed. It is added when
                // the "TalvoNixLogWrite" tag is loggable at VERBOSE.
                if (Log.isLoggable("TalvoNixLogWrite", Log.VERBOSE)) {
                    // save the file
                    String logDir = "";
                    try {

                        // From API 23 the app-specific external directory is used; older versions
                        // use a folder named after the package at the root of external storage.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // If getExternalFilesDir returns null, toString throws and the outer
                            // catch logs the error with an empty directory.
                            logDir = getContext().getExternalFilesDir(null).toString();
                        } else {
                            logDir = Environment.getExternalStorageDirectory() + "/" + getContext().getPackageName();
                        }

                        String logPath = logDir + "/TalvoNixLogs.txt";
                        FileOutputStream fos = null;
                        File dir = new File(logDir);
                        File file = new File(logPath);

                        // create log files for dir and  create file
                        try {
                            if (!dir.exists()) {
                                dir.mkdir();
                            }
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            // The file is opened in append mode, so each call adds one line and
                            // earlier lines stay.
                            fos = new FileOutputStream(file, true);

                            String time;

                            time = DateFormat.getDateTimeInstance().format(
                                    Calendar.getInstance().getTime());

                            // Each line is tab-separated: the local date and time, the level
                            // title, the prefixed tag and the message, for example the time, then
                            // "Error", then "TalvoNix - X", then the text.
                            fos.write((time + "\t" + title + "\t" + TAG + "\t"
                                    + msg + "\n").getBytes());
                        } catch (Exception ex) {
                            Log.e(TAG,
                                    "Exception in writing log: [dir] " + logDir
                                            + " [error] " + ex.getMessage());
                        } finally {
                            // The stream is closed even after a write failure, and errors from
                            // close are ignored.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (Exception ex) {
                                }
                            }
                        }

                    } catch (Exception ex) {
                        Log.e(TAG,
                                "Exception in writing log: [dir]  [error] " + ex.getMessage());
                    }
                }

            }
        }
    }

    static public void verbose(final String tag, final String msg) {
        log(tag, msg, 3);
    }

    static public void debug(final String tag, final String msg) {
        log(tag, msg, 2);
    }

    static public void debug(final String tag, final String msg, final Throwable e) {
        // The throwable is appended through its toString after a space, without a stack trace.
        log(tag, msg + " " + e, 2);
    }

    static public void error(final String tag, final String msg) {
        log(tag, msg, 0);
    }

    static public void logException(final String tag, final String msg, final Throwable e) {
        // Logs at error level, with the full stack trace on the lines after the message.
        log(tag, msg + "\n" + Log.getStackTraceString(e), 0);
    }
}
