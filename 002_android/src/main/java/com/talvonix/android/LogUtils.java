/*
 * Static logging front end: i, v, d, w and e each map to a level and pass through writeLogs.
 * writeLogs prints to logcat under a "TalvoNix - " tag prefix and can also append a timestamped
 * line to TalvoNixLogs.txt. Nothing is output until init has stored a Context. Logcat output needs
 * Config.debugEnabled or the TalvoNixLogLevel tag, and file output also needs the TalvoNixLogWrite
 * tag.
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

class LogUtils {
    static void init(Context contextvar) {
        context = contextvar;
    }

    /**
     * Set only by init; getApplicationContext returns this value as given, and while it is null
     * every log call is dropped.
     */
    public static Context context = null;

    private static Context getApplicationContext() { return context;}
    /**
     * These levels use this class's own numbering, not Android's priorities; writeLogs maps each
     * one to a Log priority for the isLoggable check.
     */
    public static final int LOG_LEVEL_NONE = -1;
    public static final int LOG_LEVEL_ERROR = 0;
    public static final int LOG_LEVEL_INFO = 1;
	public static final int LOG_LEVEL_DEBUG = 2;
    public static final int LOG_LEVEL_VERBOSE = 3;
	public static final int LOG_LEVEL_WARN = 4;
	private static final String ShPrefLogLevelTag = "LogLevel";
    private static final String ShPrefWriteLogTag = "WriteLof";
    private static final int ShPrefLogLevelDefaultVal = -1;
    private static final boolean ShPrefWriteLogDefaultVal = false;
	private static final String TALVONIX_LOG_LEVEL_TAG = "TalvoNixLogLevel";
	private static final String TALVONIX_WRITE_LOG_TAG = "TalvoNixLogWrite";

    private static void writeLogs(String tag, String logStr, int logLevel) {
		if (getApplicationContext() != null) {
			tag = "TalvoNix - "+tag;
			// Output needs either debugEnabled in Config or the TalvoNixLogLevel tag to be loggable
			// at the Android priority of this level.
			if (!Config.getInstance().debugEnabled && !Log.isLoggable(TALVONIX_LOG_LEVEL_TAG, logLevel == LOG_LEVEL_ERROR ? Log.ERROR : logLevel == LOG_LEVEL_WARN ? Log.WARN : logLevel == LOG_LEVEL_INFO ? Log.INFO : logLevel == LOG_LEVEL_DEBUG ? Log.DEBUG : Log.VERBOSE)) {
				return;
			}
			String type = "";
			// Only ERROR, INFO, DEBUG and VERBOSE have cases; any other level prints nothing to
			// logcat and leaves type empty for the file line.
			switch (logLevel) {
				case LOG_LEVEL_ERROR: {
					type = "Error";
					Log.e(tag, logStr);
				}
				break;
				case LOG_LEVEL_INFO: {
					type = "Info";
					Log.i(tag, logStr);
				}
				break;

				case LOG_LEVEL_DEBUG: {
					type = "Debug";
					Log.d(tag, logStr);
				}
				break;

				case LOG_LEVEL_VERBOSE: {
					type = "Verbos";
					Log.v(tag, logStr);
				}
				break;
			}
			// File output has its own switch: the TalvoNixLogWrite tag must be loggable at VERBOSE,
			// for example set through the log.tag system property.
			if (Log.isLoggable(TALVONIX_WRITE_LOG_TAG, Log.VERBOSE)) {
				try {
					String dir = null;
					String fileName = null;
					// From API 23 (M) the app-specific external files directory is used; older
					// releases use a folder named after the package under the external storage
					// root.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						dir = getApplicationContext().getExternalFilesDir(null).toString();
					} else {
						dir = Environment.getExternalStorageDirectory() + "/" + getApplicationContext().getPackageName();
					}
					fileName = dir + "/TalvoNixLogs.txt";
					FileOutputStream out = null;
					File _dir = new File(dir);
					File _fileName = new File(fileName);
					try {
						try {
							// mkdir creates only the last directory level, so if its parent is
							// missing the file creation below throws and the inner catch logs it.
							if (!_dir.exists())
								_dir.mkdir();

							if(!_fileName.exists())
								_fileName.createNewFile();

							// Opened in append mode, so each call adds one line to the file
							// instead of overwriting it.
							out = new FileOutputStream(_fileName, true);

							String currentDateAndTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
							// Each line holds the local date and time, the type, the prefixed tag
							// and the message, separated by tabs.
							logStr = currentDateAndTime + "\t" + type + "\t" + tag + "\t" + logStr + "\n";
							out.write(logStr.getBytes());
						} catch (Exception ex) {
							Log.e(tag, "Exception in writing log: [dir] " + dir + " [error] " + ex.getMessage());
						}
					} finally {
						// Closing happens in finally, so the stream is released even when the
						// write fails.
						try {
							if (out != null) {
								out.close();
							}
						} catch (Exception ex) {

						}
					}
				} catch (Exception ex) {
					// Catches failures while building the path, such as getExternalFilesDir
					// returning null when external storage is unavailable.
					Log.e(tag, "Exception in writing log: [dir]  [error] " + ex.getMessage());
				}
			}
		}
    }

    public static void i(String TAG, String _data) {
        writeLogs(TAG, _data, LOG_LEVEL_INFO);
    }

    public static void v(String TAG, String _data) {
        writeLogs(TAG, _data, LOG_LEVEL_VERBOSE);
    }

    public static void d(String TAG, String _data) {
        writeLogs(TAG, _data, LOG_LEVEL_DEBUG);
    }

    public static void e(String TAG, String _data) {
        writeLogs(TAG, _data, LOG_LEVEL_ERROR);
    }

    public static void w(String TAG, String _data) {
        writeLogs(TAG, _data, LOG_LEVEL_WARN);
    }

    public static void e(String TAG, String _data, Throwable e) {
        // The stack trace follows the message after a newline and is logged at ERROR.
        writeLogs(TAG, _data + "\n" + Log.getStackTraceString(e), LOG_LEVEL_ERROR);
    }
}
