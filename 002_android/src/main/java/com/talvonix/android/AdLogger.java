/*
 * A static logger for the app, holding a shared Context that setContext must supply first, because
 * every call made before then produces no output. The public level methods all pass to writeLog.
 * It prefixes the tag and then checks two gates: the app config debug flag, or the
 * "TalvoNixLogLevel" property for that level. A message that passes goes to Logcat. A separate
 * "TalvoNixLogWrite" check can also append it as a timestamped line to a text file in external
 * storage.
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

class AdLogger {
    public static Context context;

//    This is to set the App Context
    static void setContext(Context ctx) {
        // All callers share this one field, and a null value silences every log call.
        context = ctx;
    }

    private static Context getContext() {
        return context;
    }

//    This is the core logging method. Logs go to Logcat when enabled and can also be appended to a log file.
//    Level codes: 0 = error, 1 = info, 2 = debug, 3 = verbose
    private static void writeLog(String TAG, String messages, int code) {
        if (getContext() == null) {
            return;
        }
        TAG = "TalvoNix - " + TAG;
        // Maps the code to the matching Log priority, and any code outside 0–2 is checked as
        // verbose; for example, code 2 asks whether "TalvoNixLogLevel" is loggable at DEBUG.
        boolean l = Log.isLoggable("TalvoNixLogLevel", code == 0 ? Log.ERROR : code == 1 ? Log.INFO : code == 2 ? Log.DEBUG : Log.VERBOSE);

        // A message continues if either the config debug flag is on or the property allows this
        // level.
        if (!AppConfig.getInstance().debugEnabled && !l) {
            return;
        }

        String level = "";
        // A code other than 0–3 prints nothing to Logcat and leaves level empty, yet it can still
        // reach the file below.
        switch (code) {
            case 0:
                level = "Error";
                Log.e(TAG, messages);
                break;
            case 1:
                level = "Info";
                Log.i(TAG, messages);
                break;
            case 2:
                level = "Debug";
                Log.d(TAG, messages);
                break;
            case 3:
                level = "Verbos";
                Log.v(TAG, messages);
                break;
        }

        // File output has its own switch and does not depend on the debug flag.
        if(Log.isLoggable("TalvoNixLogWrite", 2)) {
            String fileName = "";
            FileOutputStream out = null;

            try {
                String directory;
                // From M onward the log goes in the app-specific external files directory; older
                // versions use a folder named after the package on shared external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    directory = getContext().getExternalFilesDir(null).toString();
                } else {
                    directory = Environment.getExternalStorageDirectory() + "/" + getContext().getPackageName();
                }
                fileName = directory + "/TalvoNixLogs.txt";

                File dir = new File(directory);
                File file = new File(fileName);

                try {
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }


                    // Append mode means each call adds one tab-separated line: timestamp, level,
                    // prefixed tag and message.
                    out = new FileOutputStream(file, true);
                    String timeStamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                    out.write((timeStamp + "\t" + level + "\t" + TAG + "\t" + messages + "\n").getBytes());


                } catch (Exception ex) {
                    Log.e(TAG, "Exception in writing log: [dir] " + directory + " [error] " + ex.getMessage());
                } finally {
                    // Closing in finally releases the stream even when the write fails, and errors
                    // from close are dropped.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception ex) {
                // Catches failures that happen before the inner block, such as a failed directory
                // lookup, in which case fileName may still be empty.
                Log.e(TAG, "Exception in writing log: [dir] " + fileName + " [error] " + ex.getMessage());
            }

        }

    }
    public static void verbose(String tag, String message) {
        writeLog(tag, message, 3);
    }
    public static void debug(String tag, String message) {
        writeLog(tag, message, 2);
    }

    public static void error(String tag, String message) {
        writeLog(tag, message, 0);
    }

    public static void logException(String tag, String messages, Throwable ex) {
        // Appends the stack trace after a newline and logs the whole text at error level.
        writeLog(tag, messages + "\n" + Log.getStackTraceString(ex), 0);
    }
}
