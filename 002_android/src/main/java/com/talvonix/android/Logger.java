package com.talvonix.android;

import android.util.Log;

/**
 * PEPPER LOG
 */

class Logger {

    /**
     * Do Nothing
     */
    static void noop() {

    }

    /**
     * LOG DEBUG IF DEBUG MODE ENABLED
     *
     * @param message MESSAGE DEBUG
     */
    static void logDebug(String message) {
        // Debug messages are written only while debugEnabled is true.
        if (SdkConfig.getInstance().debugEnabled) {
            Log.d("Pepper", message);
        }
    }

    /**
     * LOG ERROR
     *
     * @param message MESSAGE ERROR
     */
    static void logError(String message) {
        // Errors and exceptions are always logged, under the tag "Pepper".
        Log.e("Pepper", message);
    }

    /**
     * LOG EXCEPTION
     *
     * @param message MESSAGE ERROR
     * @param e       EXCEPTION
     */
    static void logException(String message, Throwable e) {
        Log.e("Pepper", message, e);
    }
}
