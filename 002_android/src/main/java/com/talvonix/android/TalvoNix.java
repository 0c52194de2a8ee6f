/*
 * Static entry point of an Android analytics SDK: init loads the persisted settings into the
 * shared AppConfig singleton, queues registration actions on a TransactionManager and may start an
 * upload. Each event method builds a LogEvent with name, timestamps, count, a type code and
 * optional key/value params, saves AppConfig and hands the record to AgentDatabase; some of them
 * then call flush. flush is throttled through checkIfToFlush and only uploads once init has set
 * appContext, and every event path is gated on AppConfig.sdkShutdown not being "1". Attribution
 * getters read values stored in AppConfig, while the deep link, age, gender, phone and email
 * helpers turn intents or stored campaign and partner values into ordinary events. Shared state is
 * AppConfig, the _AppKey string that init and TalvonixGetKey write, and the transactionManager
 * that init stores for the screen methods.
 */
package com.talvonix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TalvoNix {
    /**
     * These three codes match the literals setGender switches on. The fields are public and not
     * final, so other code can reassign them, and setGender compares against its own literal
     * strings, not these fields.
     */
    public static String M = "M";
    public static String F = "F";
    public static String O = "O";
    /**
     * Assigned only by the init overloads, and only when sdkShutdown is not "1"; until then
     * setCurrentScreen and removeCurrentScreen just log an error.
     */
    private static TransactionManager transactionManager;
    /**
     * _AppKey is shared mutable state, set by both init overloads and by TalvonixGetKey.
     */
    public static String _AppKey = "";
    /**
     * Minimum gap, in seconds, that flush passes to checkIfToFlush as flush_time.
     */
    private static int USER_FLUSH_TIME = 60;
    private static String TAG = "TalvoNix";
    PrefsReader readPref;

    /**
     * The token is stored and persisted with uninstallFlag set, and a later foreground init sends it
     * through FIIDService.
     */
    public static void onTokenRefresh(String token) {
        try {
            AppConfig.getInstance().fcmToken = token;
            AppConfig.getInstance().uninstallFlag = true;
            AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
        } catch (Exception e) {
            TalvoNixLogger.debug(TAG, "Exception thrown in pagent onTokenRefresh()", e);
        }
    }

    /**
     * Both Longs are unboxed, so a null argument throws NullPointerException. The result is
     * negative when en is earlier than st, and checkIfToFlush treats a negative gap as too soon.
     */
    public static Long diffTime(Long en, Long st) {
        return en - st;
    }

    /**
     * This is not a pure check. When it returns true it also moves lastFlushTime to cTime, so the
     * next window starts from this call. cTime and flush_time must use the same unit as
     * lastFlushTime, which is seconds in flush().
     */
    public static boolean checkIfToFlush(Long cTime, int flush_time) {
        // The test uses >=, so a gap exactly equal to flush_time already passes. With flush_time
        // 60, a gap of 60 flushes and a gap of 59 does not.
        if (diffTime(cTime, AppConfig.getInstance().lastFlushTime) >= flush_time) {
            AppConfig.getInstance().lastFlushTime = cTime;
            return true;
        }
        return false;
    }

    /*
     * Returns the SDK version
     */
    public static String getVersion() {
        // Returns a fixed string. init logs a longer build tag that starts with the same number,
        // and that tag is written out separately in both init overloads.
        return "4.1.13";
    }

    public static void setDebugEnabled(boolean enabled) {
        // Only stores the flag in the shared AppConfig; whatever reads debugEnabled decides its
        // effect.
        AppConfig.getInstance().debugEnabled = enabled;
    }

    public static void setReportLocationEnabled(boolean enabled) {
        // Only stores the flag. setLocation does not read it and stores coordinates whatever its
        // value.
        AppConfig.getInstance().reportLocationEnabled = enabled;
    }

    public static void setLocation(long latitude, long longitude) {
        // Writes both coordinates into the shared AppConfig without checking ranges; nothing is
        // saved to the database here.
        AppConfig.getInstance().longitude = longitude;
        AppConfig.getInstance().latitude = latitude;
    }

    public static void setSessionTimeout(int seconds) {
        // Stored as given with no range check, so zero or negative values reach AppConfig
        // unchanged.
        AppConfig.getInstance().sessionTimeout = seconds;
    }

    /**
     * Initializes the TalvoNix.
     *
     * @param context           application context
     * @param appKey            app key
     * @param channel           channel
     */

    public static void init(Context context, String appKey, String channel) {
        // A null context only logs. appContext keeps whatever an earlier init set, so flush still
        // depends on that earlier value.
        if (context != null) {
            try {
                TalvoNixLogger.setContext(context);
                // Cleared first on every init, including inits that stop on an empty key.
                SdkUtils.isRegistering = false;
                // Checked before clearAllData, so an empty or null key leaves stored data and
                // config as they were.
                if (TextUtils.isEmpty(appKey)) {
                    TalvoNixLogger.error(TAG, "AppKey can't be empty");
                    return;
                }
                // clearAllData runs before loadConfig. Anything it removes is gone before the
                // saved config is read back.
                SdkUtils.clearAllData(context);
                InstallReferrerHelper.getInstance().trackInstallReferrer(context);
                AppConfig.getInstance().appKey = appKey;
                AppConfig.getInstance().channel = channel;
                // The event methods compare _AppKey with tertiaryAppId to decide on name
                // normalization, and the flush decision below compares it with the primary and
                // secondary ids.
                _AppKey = appKey;
                TalvoNixLogger.verbose(TAG, "init, agentVersion="
                        + "4.1.13_10May21"
                        + " appkey=" + _AppKey + ", channel="
                        + channel);
                SdkUtils.refreshAdvertisingId(context);
                // flush skips the upload while appContext is null, so this has to be set before
                // the flush call at the end of init.
                AppConfig.getInstance().appContext = context;
                // The config is loaded into the singleton after appKey, channel and appContext are
                // assigned. The flags tested below (sdkShutdown, fcmTokenSent, uninstallFlag, the
                // app ids, isFirstLaunch, userId) are read after this load.
                AgentDatabase.getInstance().loadConfig(AppConfig.getInstance());
                SdkUtils.fillInstallInfo(context);
                SdkUtils.recordOpenTime(context);
                SdkUtils.fetchAdvertisingId(context);
                // sdkShutdown "1" turns off init's registration and upload steps, and every
                // event entry point checks the same gate. sdkShutdown must be non-null here.
                if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
                    // The stored token is sent only while fcmTokenSent is false, so once a send
                    // has been marked the flag stops repeats.
                    if ((!AppConfig.getInstance().fcmTokenSent)  && AppConfig.getInstance().uninstallFlag) {
                        // onTokenRefresh sets uninstallFlag, so a foreground init after a token refresh
                        // resends the stored token.
                        FIIDService.sendRegistrationToServer(AppConfig.getInstance().fcmToken);
                    }
                    // init must run before getInstance. The transactionManager stored here is what
                    // setCurrentScreen and removeCurrentScreen require to be non-null.
                    TransactionManager.init(context, 10);
                    transactionManager = TransactionManager.getInstance(context, 10);
                    // The lifecycle action is queued before the user action. Both go to the
                    // instance returned by getInstance with the same arguments.
                    transactionManager.handleAction("com.pepper.android.ACTION_REGISTER_LIFECYCLE");
                    TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
                    // Upload when the key matches neither the primary nor the secondary id, or on
                    // first launch with a non-empty userId. Example: key equals primaryAppId,
                    // isFirstLaunch true, userId "" gives no flush; the same with userId "u1"
                    // flushes. Even then flush is still throttled by checkIfToFlush.
                    if (!(_AppKey.equals(AppConfig.getInstance().primaryAppId) ||
                            _AppKey.equals(AppConfig.getInstance().secondaryAppId))
                            || (AppConfig.getInstance().isFirstLaunch &&
                            !TextUtils.isEmpty(AppConfig.getInstance().userId))) {
                        flush();
                    } else {
                        TalvoNixLogger.verbose(TAG, "Flush Not Called");
                    }
                }
            } catch (Exception e) {
                // An exception in any step skips the remaining steps and only its message is
                // logged. For example, a failure in loadConfig leaves transactionManager unset and
                // no registration actions queued.
                TalvoNixLogger.error(TAG, "Exception in init " + e.getMessage());
            }
        } else {
            // This branch only logs; the try guards against the logger itself throwing.
            try {
                TalvoNixLogger.error(TAG, "Context Null");
            } catch (Exception e2) {
                TalvoNixLogger.error(TAG, "Exception in init " + e2.getMessage());
            }
        }
    }

    /**
     * This does the same steps as the three-argument init, but takes the key from the manifest
     * meta-data "appkey". TalvonixGetKey also sets _AppKey and appKey itself.
     */
    public static void init(Context context, String channel) {
        if (context != null) {
            try {
                TalvoNixLogger.setContext(context);
                SdkUtils.isRegistering = false;
                // TalvonixGetKey returns "" when the package info or its metaData cannot be read,
                // and that empty key stops init on the next check.
                _AppKey = TalvonixGetKey(context);
                // As in the other overload, this runs before any stored data is cleared.
                if (TextUtils.isEmpty(_AppKey)) {
                    TalvoNixLogger.error(TAG, "Appkey can't be empty");
                    return;
                }
                SdkUtils.clearAllData(context);
                InstallReferrerHelper.getInstance().trackInstallReferrer(context);
                AppConfig.getInstance().appKey = _AppKey;
                AppConfig.getInstance().channel = channel;
                TalvoNixLogger.verbose(TAG, "init, agentVersion="
                        + "4.1.13_10May21"
                        + " appkey=" + _AppKey + ", channel="
                        + channel);
                SdkUtils.refreshAdvertisingId(context);
                AppConfig.getInstance().appContext = context;
                AgentDatabase.getInstance().loadConfig(AppConfig.getInstance());
                SdkUtils.fillInstallInfo(context);
                SdkUtils.recordOpenTime(context);
                SdkUtils.fetchAdvertisingId(context);
                // Same shutdown gate, token resend and registration order as the three-argument
                // init.
                if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
                    if ((!AppConfig.getInstance().fcmTokenSent) && AppConfig.getInstance().uninstallFlag) {
                        FIIDService.sendRegistrationToServer(AppConfig.getInstance().fcmToken);
                    }
                    TransactionManager.init(context, 10);
                    transactionManager = TransactionManager.getInstance(context, 10);
                    transactionManager.handleAction("com.pepper.android.ACTION_REGISTER_LIFECYCLE");
                    TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
                    // Same flush decision as the other overload, applied to the key read from the
                    // manifest.
                    if (!(_AppKey.equals(AppConfig.getInstance().primaryAppId) ||
                            _AppKey.equals(AppConfig.getInstance().secondaryAppId))
                            || (AppConfig.getInstance().isFirstLaunch &&
                            !TextUtils.isEmpty(AppConfig.getInstance().userId))) {
                        flush();
                    } else {
                        TalvoNixLogger.verbose(TAG, "Flush not called");
                    }
                }
            } catch (Exception e) {
                // Any failure ends init at that step. The log prefix here differs from the other
                // overload's, which helps tell the two apart in logs.
                TalvoNixLogger.error(TAG, "init exception " + e.getMessage());
            }
        } else {
            try {
                TalvoNixLogger.error(TAG, "Context Null");
            } catch (Exception e2) {
                TalvoNixLogger.error(TAG, "init exception " + e2.getMessage());
            }
        }
    }

    /**
     * Can be called when your activity is not in foreground
     * Called in onPause() callback method.
     *
     * @param activity Your Activity
     */
    public static void onPause(Context activity) {
        // Unlike the event methods this has no sdkShutdown check and no try block, so exceptions
        // from getActivityName or the database reach the caller.
        if (activity != null) {
            // The short class name is the key that links this pause to the window record onResume
            // added for the same activity.
            String activityName = getActivityName(activity);
            // The end time is in milliseconds, the same unit as the startTime onResume records.
            AgentDatabase.getInstance().updateWindow(activityName, System.currentTimeMillis());
            TalvoNixLogger.verbose(TAG, activityName + " onPause...");
        } else {
            TalvoNixLogger.error(TAG, "Agent Not initialized...");
        }

    }

    /**
     * Can be called When your Activity is in foreground
     * Called in onResume() callback method of your Activity.
     *
     * @param activity Your Activity
     */
    public static void onResume(Context activity) {
        if (activity != null) {
            String activityName = getActivityName(activity);
            // Each onResume adds a new window record holding the start time in milliseconds plus
            // the date and hour strings from SdkUtils.
            TimingInfo t = new TimingInfo();
            t.name = activityName;
            t.startTime = System.currentTimeMillis();
            t.date = SdkUtils.getCurrentDate();
            t.hour = SdkUtils.getCurrentTime();
            AgentDatabase.getInstance().addWindow(t);
            TalvoNixLogger.verbose(TAG, activityName + " onResume...");
        } else {
            TalvoNixLogger.error(TAG, "onResume Agent not initialized");
        }

    }

    /**
     * This can be used for single Events
     *
     * @param event Event
     */
    public static void onEvent(String event) {
        // Failures anywhere below are caught and logged, so the caller never sees an exception
        // from this method.
        try {
            if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
                String eventName;
                // Names are normalized only when the current key equals tertiaryAppId; otherwise
                // they are stored exactly as passed.
                if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId))
                    eventName = SdkUtils.normalizeKey(event);
                else
                    eventName = event;
    
                LogEvent log = new LogEvent();
                log.eventName = eventName;
                log.startTime = System.currentTimeMillis();
                log.eventDate = SdkUtils.getCurrentDate();
                log.eventTime = SdkUtils.getCurrentTime();
                // endTime is written as 1 here. onEventEnd later passes the real end time in
                // milliseconds to updateEvent.
                log.endTime = 1;
                // The count is looked up with the raw event name, even when the stored eventName
                // has been normalized.
                log.count = SdkUtils.getEventCount(event);
                // eventEpoch is parsed back from the same date and time strings, read again here
                // rather than reused from the fields above.
                log.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
                log.eventType = "se";
    
                // AppConfig is saved on every event before the row is added. If saveConfig throws,
                // the event is not stored.
                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                AgentDatabase.getInstance().addEvent(log);
                TalvoNixLogger.debug(TAG, "onEvent=" + eventName);
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "onEvent Exception " + e.getMessage());
        }
    }

    /**
     * Can be called when we don't have key value pair
     * internally calls onEvent() and flush() function
     *
     * @param event Event Name
     */
    public static void onSimpleEvent(String event) {
        // Unlike onEvent, this has no try block, so a failure reading sdkShutdown propagates to
        // the caller.
        if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
            // With the tertiary key the name goes through normalizeKey here and again inside
            // onEvent.
            if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId))
                onEvent(SdkUtils.normalizeKey(event));
            else
                onEvent(event);
            // The event row is already stored, so a throttled flush only delays its upload.
            flush();
        }
    }

    /**
     * Same as the single-event overload, but the params are stored as the JSON produced by
     * mapToJsonArray under type "ce". There is no flush here, so the row waits for the next flush.
     */
    public static void onEvent(String event, Map<String, String> keyvalue) {
        try {
            if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
                String eventName;
                if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId))
                    eventName = SdkUtils.normalizeKey(event);
                else
                    eventName = event;
    
                LogEvent log = new LogEvent();
                log.eventName = eventName;
                log.startTime = System.currentTimeMillis();
                log.eventDate = SdkUtils.getCurrentDate();
                log.eventTime = SdkUtils.getCurrentTime();
                log.count = SdkUtils.getEventCount(event);
                log.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
                log.eventType = "ce";
    
                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                // Params are converted after saveConfig. If the conversion throws, the config has
                // been saved but no event row is written.
                log.params = SdkUtils.mapToJsonArray(keyvalue);
                log.endTime = 1;
                AgentDatabase.getInstance().addEvent(log);
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "OnEvent Exception " + e.getMessage());
        }

    }

    /**
     * Builds the same record as the keyed onEvent but never assigns eventType, so the record keeps
     * whatever default LogEvent has.
     */
    public static void onRevenueEvent(String event, Map<String, String> keyvalue) {
        try {
            if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
                String eventName;
                if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId))
                    eventName = SdkUtils.normalizeKey(event);
                else
                    eventName = event;
    
                LogEvent log = new LogEvent();
                log.eventName = eventName;
                log.startTime = System.currentTimeMillis();
                log.eventDate = SdkUtils.getCurrentDate();
                log.eventTime = SdkUtils.getCurrentTime();
                log.count = SdkUtils.getEventCount(event);
                log.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                log.params = SdkUtils.mapToJsonArray(keyvalue);
                log.endTime = 1;
                AgentDatabase.getInstance().addEvent(log);
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "onRevenueEvent Exception " + e.getMessage());
        }

    }

    /**
     * No try block here: an exception from reading sdkShutdown or from flush reaches the caller,
     * while failures inside onEvent are caught there.
     */
    public static void onCountingEvent(String event, Map<String, String> keyvalue) {
        if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
            if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId))
                onEvent(SdkUtils.normalizeKey(event), keyvalue);
            else
                onEvent(event, keyvalue);
            flush();
        }
    }

    /**
     * Same record as the keyed onEvent with type "cmpe", but it flushes inside the try, so a flush
     * failure is logged rather than thrown.
     */
    public static void onComputingEvent(String event, Map<String, String> keyvalue) {
        try {
            if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
                String eventName;
                if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId))
                    eventName = SdkUtils.normalizeKey(event);
                else
                    eventName = event;
    
                LogEvent log = new LogEvent();
                log.eventName = eventName;
                log.startTime = System.currentTimeMillis();
                log.eventDate = SdkUtils.getCurrentDate();
                log.eventTime = SdkUtils.getCurrentTime();
                log.count = SdkUtils.getEventCount(event);
                log.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
                log.eventType = "cmpe";
    
                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                log.params = SdkUtils.mapToJsonArray(keyvalue);
                log.endTime = 1;
                AgentDatabase.getInstance().addEvent(log);
                flush();
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "onComputingEvent Exception " + e.getMessage());
        }
    }

    /**
     * Events from this overload are written through addUniqueEvent, not addEvent.
     * onDailyUnique calls it with true and then flushes.
     */
    public static void onEvent(String event,
                               Map<String, String> keyvalue, Boolean atomic) {
        try {
            if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
                String eventName;
                if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId))
                    eventName = SdkUtils.normalizeKey(event);
                else
                    eventName = event;
    
                LogEvent log = new LogEvent();
                log.eventName = eventName;
                log.startTime = System.currentTimeMillis();
                log.eventDate = SdkUtils.getCurrentDate();
                log.eventTime = SdkUtils.getCurrentTime();
                log.count = SdkUtils.getEventCount(event);
                log.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
                log.eventType = "ue";
    
                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                log.params = SdkUtils.mapToJsonArray(keyvalue);
                log.endTime = 1;
                // Stored through addUniqueEvent with type "ue". The Boolean argument is not read
                // in this method.
                AgentDatabase.getInstance().addUniqueEvent(log);
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "onEvent Exception " + e.getMessage());
        }
    }

    public static void onDailyUnique(String event,
                                     Map<String, String> keyvalue) {
        // No try block, so an exception from reading sdkShutdown or from flush propagates to the
        // caller.
        if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
            if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId))
                onEvent(SdkUtils.normalizeKey(event), keyvalue, true);
            else
                onEvent(event, keyvalue, true);
            flush();
        }
    }

    /**
     * Builds a type "pue" record; a failure at any step, including the flush, is logged and
     * swallowed.
     */
    public static void onPermanentUnique(String event,
                                         Map<String, String> keyvalue) {
        try {
            if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
                String eventName;
                if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId))
                    eventName = SdkUtils.normalizeKey(event);
                else
                    eventName = event;
    
                LogEvent log = new LogEvent();
                log.eventName = eventName;
                log.startTime = System.currentTimeMillis();
                log.eventDate = SdkUtils.getCurrentDate();
                log.eventTime = SdkUtils.getCurrentTime();
                log.count = SdkUtils.getEventCount(event);
                log.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
                log.eventType = "pue";
    
                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                log.params = SdkUtils.mapToJsonArray(keyvalue);
                log.endTime = 1;
                // Permanent-unique events go through addUniqueEventPer and flush straight
                // away.
                AgentDatabase.getInstance().addUniqueEventPer(log);
                flush();
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "onPermanentUnique Exception " + e.getMessage());
        }
    }

    public static void onCustomUnique(String event,
                                      Map<String, String> keyvalue, long hours) {
        try {
            if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
                long actualTime = 0;
                // Hours are turned into seconds: 24 gives 86400, 0 gives 0. No check rejects zero
                // or negative hours.
                actualTime = (hours * 60 * 60);
                String eventName;
                if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId))
                    eventName = SdkUtils.normalizeKey(event);
                else
                    eventName = event;
    
                // customUniqueTime is one shared value, so each call replaces the window set by
                // the previous call, and it is saved with the config just below.
                AppConfig.getInstance().customUniqueTime = actualTime;
                LogEvent log = new LogEvent();
                log.eventName = eventName;
                log.startTime = System.currentTimeMillis();
                log.eventDate = SdkUtils.getCurrentDate();
                log.eventTime = SdkUtils.getCurrentTime();
                log.count = SdkUtils.getEventCount(event);
                log.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
                log.eventType = "cue";
                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                log.params = SdkUtils.mapToJsonArray(keyvalue);
                log.endTime = 1;
                // Custom-unique events go through addUniqueEventCus, not addEvent.
                AgentDatabase.getInstance().addUniqueEventCus(log);
                flush();
            }
        } catch (Exception e) {
            // Failures are logged at debug level here, while most other event methods log at error
            // level.
            TalvoNixLogger.debug(TAG, "onCustomUnique Exception " + e.getMessage());
        }
    }

    /**
     * Use to end the event, typically called when your event is over.
     *
     * @param event Event Name
     */
    public static void onEventEnd(String event) {
        // The name is passed to updateEvent as given, without the normalizeKey step that the start
        // methods apply for the tertiary key.
        try {
            if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
                AgentDatabase.getInstance().updateEvent(event, System.currentTimeMillis());
                TalvoNixLogger.debug(TAG, "onEventEnd=" + event);
            }
        } catch (Exception e) {
            TalvoNixLogger.debug(TAG, "onEventEnd Exception" + e.getMessage());
        }

    }

    /**
     * Can be used to upload logs to server immediately
     */
    public static void flush() {
        // Uploads are throttled to one request per USER_FLUSH_TIME seconds. The time is taken in
        // whole seconds to match lastFlushTime. Example: last flush at 1000, a call at 1030 gives a
        // difference of 30 and is skipped; a call at 1060 passes and lastFlushTime becomes 1060. A
        // skipped call is not queued for later.
        long time = System.currentTimeMillis() / 1000;
        // checkIfToFlush is last in the chain, so it only runs, and only moves lastFlushTime, when
        // shutdown is off and appContext is set. A call made before init does not use up the
        // window.
        if (!AppConfig.getInstance().sdkShutdown.equals("1") && AppConfig.getInstance().appContext != null && checkIfToFlush(time, USER_FLUSH_TIME)) {
            Context context = AppConfig.getInstance().appContext;
            if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
                if (context != null) {
                    TalvoNixLogger.verbose(TAG, "flush - ACTION_UPLOAD_LOG_IMMEDIATE");
                    // Uses getInstance with 20, while init uses 10. The upload itself is carried
                    // out by whatever handles the immediate-upload action.
                    TransactionManager.getInstance(context, 20).handleAction("com.pepper.android.ACTION_UPLOAD_LOG_IMMEDIATE");
                } else {
                    TalvoNixLogger.error(TAG, "Flush context Null");
                }
            }
        } else {
            // This line is also logged when the SDK is shut down or appContext is null, not only
            // when the call is throttled.
            TalvoNixLogger.debug(TAG, "Wait!! Log is sent once in 60 sec");
        }
    }

    /*
     * Extracts and returns Activity Name from context
     */
    private static String getActivityName(Context context) {
        // Example: "com.example.app.MainActivity@5d4e3f" gives "MainActivity". A toString without
        // "@" makes indexOf return -1, and substring throws StringIndexOutOfBoundsException.
        String contextString = context.toString();
        return contextString.substring(contextString.lastIndexOf(".") + 1, contextString.indexOf("@"));
    }

    /**
     * Can be called to allow access to the device IMEI.
     *
     * @param context     Context
     * @param allowAccess Boolean Value
     */

    public static void allowPermissionIMEI(Context context, Boolean allowAccess) {
        // A null Boolean throws on unboxing. false does nothing and stores nothing, and each true
        // call runs fetchImei again.
        if (allowAccess) {
            SdkUtils.fetchImei(context);
        }
    }

    /*
     * Allows the SDK to use the location
     */
    public static void allowPermissionLocation(Context context, Boolean allowAccess) {
        // Only true sets locationAllowed. Passing false leaves it unchanged.
        if (allowAccess) {
            TalvoNixLogger.debug("Talvonix location ******* if", "Location if call ---- " + allowAccess);
            AppConfig.getInstance().locationAllowed = allowAccess;
        }
    }

    /**
     * Attaches your own ID to the user. Note that this should be unique for each user.
     *
     * @param UserId custom user Id
     */

    public static String setClientUserId(String UserId) {
        // Null or empty input returns "" and leaves the stored customOne untouched; otherwise the
        // id is stored, the config saved and the same id returned.
        if (TextUtils.isEmpty(UserId)) {
            UserId = "";
        } else {
            AppConfig.getInstance().customOne = UserId;
            AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
        }
        return UserId;
    }

    
    /**
     * Returns the TalvoNix User ID.
     */
    public static String getUserId() {
        // Returns the stored userId as is, null when none has been loaded or set.
        if (AppConfig.getInstance().userId != null) {
            return AppConfig.getInstance().userId;
        } else {
            return null;
        }
    }

    public static void onRevenue(int CurrentRevenueValue) {
        // The shutdown gate is checked here and again inside onRevenueEvent.
        if (!AppConfig.getInstance().sdkShutdown.equals("1")) {
            Map<String, String> value = new HashMap<>();
            // Example: 250 becomes the params {"amount": "250"} on an event named "_revenue".
            // Negative values pass through unchanged.
            value.put("amount", String.valueOf(CurrentRevenueValue));
            onRevenueEvent("_revenue", value);
        }
    }

    public static void onDeepLink(Context context) {
        try {
            // The context must be an Activity. Any other context throws ClassCastException, which
            // is caught and logged at debug level.
            Intent startIntent = ((Activity) context).getIntent();
            if (startIntent != null) {
                // A null data string makes the split throw NullPointerException, which is caught,
                // so no event is sent.
                String str = startIntent.getDataString();
                TalvoNixLogger.verbose(TAG, "onDeepLink() = " + str);
                Map<String, String> params = new LinkedHashMap<String, String>();
                String[] parts = str.split("\\?")[1].split("&");
                for (String part : parts) {
                    int i = part.indexOf("=");
                    // Keys and values are URL-decoded as UTF-8, so "a%20b" becomes "a b". A part
                    // without "=" has indexOf -1, substring throws, and the whole link is dropped.
                    // For a repeated key the later value wins.
                    params.put(URLDecoder.decode(part.substring(0,i), "UTF-8"),URLDecoder.decode(part.substring(i + 1), "UTF-8"));
                }
                // Both c and p are required. The example above sends "_reengagement" with
                // campaignOpenId "12" and partnerId "7", without a flush.
                if(params.containsKey("c") && params.containsKey("p")) {
                    String campaignId = params.get("c");
                    String partnerId = params.get("p");
                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("campaignOpenId", campaignId);
                    postData.put("partnerId", partnerId);
                    onEvent("_reengagement",postData);
                } else {
                    TalvoNixLogger.error(TAG , "DeepLink() = C & P are null");
                }
            } else {
                TalvoNixLogger.error(TAG, "DeepLink(), Intent=null or actionview=" + Intent.ACTION_VIEW);
            }
        } catch (Exception e) {
            TalvoNixLogger.debug(TAG, "Exception in DeepLink", e);
        }
    }

    public static String getUtmSource() {
        String Source = "";
        try {
            // The stored install referrer is parsed again on every call. If parsing throws, the
            // stack trace is printed and "" is returned.
            ReferrerParams params = new ReferrerParams(AppConfig.getInstance().installReferrer);
            Source = params.utmSource;
            TalvoNixLogger.debug(TAG, "getMediaSource, Source = " + Source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Source;
    }

    public static String getMediaSource() {
        String Publisher = "";
        try {
            // Returns the stored value directly; "" is returned only if reading it throws.
            Publisher = AppConfig.getInstance().publisher;
            TalvoNixLogger.debug(TAG, "getPublisher, Source = " + Publisher);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Publisher;
    }

    public static String getCampaignName() {
        String Campaign = "";
        try {
            Campaign = AppConfig.getInstance().campaignName;
            TalvoNixLogger.debug(TAG, "getCampaignName, Campaign_name = " + Campaign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Campaign;
    }

    public static int getCampaignId() {
        // -1 is returned only if reading AppConfig throws; otherwise the stored campaignId is
        // returned, whatever it holds.
        int cid = -1;
        try {
            cid = AppConfig.getInstance().campaignId;
            TalvoNixLogger.debug(TAG, "getCampaignId, Campaign_id = " + cid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cid;
    }

    //chanel_name
    public static String getChanelName() {
        String Chanel = "";
        try {
            Chanel = AppConfig.getInstance().channelName;
            TalvoNixLogger.debug(TAG, "getChanelName, chanel_name = " + Chanel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Chanel;
    }

    public static int getchannelId() {
        // As with getCampaignId, -1 only covers an exception; the stored channelId is returned
        // otherwise.
        int chanel_id = -1;
        try {
            chanel_id = AppConfig.getInstance().channelId;
            TalvoNixLogger.debug(TAG, "getchannelId, channelId = " + chanel_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chanel_id;
    }

    public static void setAge(Context context, int year, int month, int day) {
        try {
            PrefsReader readPref = new PrefsReader(context);
            Calendar a;
            Calendar b;
            a = Calendar.getInstance();
            b = Calendar.getInstance();
            // Calendar months are zero-based, so month 0 is January, and callers must pass the
            // month that way. The time of day stays at the current time, and only day-of-year is
            // compared below.
            a.set(year, month, day);
            // Example: current year minus birth year is 30. If today's day-of-year is 150 and the
            // birthday's is 200, the birthday has not come yet and diff becomes 29.
            int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
            if (b.get(Calendar.DAY_OF_YEAR) < a.get(Calendar.DAY_OF_YEAR)) {
                diff--;
            }
            Integer ageValue = new Integer(diff);
            String age = ageValue.toString();
            if (!TextUtils.isEmpty(age)){
                TalvoNixLogger.verbose(TAG, "setAge = " + age);
                // campaignOpenId gets the stored campaign value and partnerId the stored partner
                // value. When the stored campaign is empty, both become "-1" whatever the partner
                // holds.
                String campaignAge = readPref.getPartner();
                String partnerAge = readPref.getCampaign();
                if (TextUtils.isEmpty(partnerAge)) {
                    partnerAge = "-1";
                    campaignAge = "-1";
                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("campaignOpenId", partnerAge);
                    postData.put("partnerId", campaignAge);
                    postData.put("_age", age);
                    // Sent through the keyed onEvent, so it follows the shutdown gate and is not
                    // flushed.
                    onEvent("_age", postData);
                } else {
                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("campaignOpenId", partnerAge);
                    postData.put("partnerId", campaignAge);
                    postData.put("_age", age);
                    onEvent("_age", postData);
                }
            } else {
                TalvoNixLogger.error(TAG, "setAge - Age null");
            }
        } catch (Exception e){
            TalvoNixLogger.error(TAG, "setAge Exception = " + e.getMessage());
        }
    }
    
    /**
     * Builds the same "_age" payload from an age given directly. No range check, so negative
     * values are sent as they are.
     */
    public static void setAge( Context context,  int age) {
        try{
            PrefsReader readPref = new PrefsReader(context);
            Integer ageValue = new Integer(age);
            String ageString = ageValue.toString();
            if (!TextUtils.isEmpty(ageString)) {
                TalvoNixLogger.verbose(TAG, "setAge = " + ageString);
                String campaignAge = readPref.getPartner();
                String partnerAge = readPref.getCampaign();
                if (TextUtils.isEmpty(partnerAge)) {
                    partnerAge = "-1";
                    campaignAge = "-1";
                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("campaignOpenId", partnerAge);
                    postData.put("partnerId", campaignAge);
                    postData.put("_age", ageString);
                    onEvent("_age", postData);
                } else {
                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("campaignOpenId", partnerAge);
                    postData.put("partnerId", campaignAge);
                    postData.put("_age", ageString);
                    onEvent("_age", postData);
                }
            } else {
                TalvoNixLogger.error(TAG, "setAge - Age Null");
            }
        } catch (Exception e){
            TalvoNixLogger.error(TAG, "setAge Exception = " + e.getMessage());
        }
    }
    
    /**
     * No try block. A null gender throws NullPointerException at the String switch, and codes
     * other than exact "M", "F" or "O" (for example "m") send nothing and return null.
     */
    public static Gender setGender(Context context, String gender) {
        // M for male, F for female and O for others.
        PrefsReader readPref = new PrefsReader(context);
        String campaignGender = readPref.getPartner();
        String partnerGender = readPref.getCampaign();
        // Same rule as setAge: an empty stored campaign replaces both ids with "-1".
        if (TextUtils.isEmpty(partnerGender)) {
            partnerGender = "-1";
            campaignGender = "-1";
            switch (gender) {
                case "M":
                    Map<String, String> push_data = new HashMap<String, String>();
                    push_data.put("campaignOpenId", partnerGender);
                    push_data.put("partnerId", campaignGender);
                    push_data.put("_gender", "Male");
                    onEvent("_gender", push_data);
                    return Gender.Men;
                case "F":
                    Map<String, String> push_gen = new HashMap<String, String>();
                    push_gen.put("campaignOpenId", partnerGender);
                    push_gen.put("partnerId", campaignGender);
                    push_gen.put("_gender", "Female");
                    onEvent("_gender", push_gen);
                    return Gender.women;
    
                case "O":
                    Map<String, String> push_oth = new HashMap<String, String>();
                    push_oth.put("campaignOpenId", partnerGender);
                    push_oth.put("partnerId", campaignGender);
                    push_oth.put("_gender", "Others");
                    onEvent("_gender", push_oth);
                    return Gender.others;
            }
        } else {
            TalvoNixLogger.debug(TAG, "getDay - Campaignid Null");
            switch (gender) {
                case "M":
                    Map<String, String> push_data = new HashMap<String, String>();
                    push_data.put("campaignOpenId", partnerGender);
                    push_data.put("partnerId", campaignGender);
                    push_data.put("_gender", "Male");
                    onEvent("_gender", push_data);
                    return Gender.Men;
                case "F":
                    Map<String, String> push_gen = new HashMap<String, String>();
                    push_gen.put("campaignOpenId", partnerGender);
                    push_gen.put("partnerId", campaignGender);
                    push_gen.put("_gender", "Female");
                    onEvent("_gender", push_gen);
                    return Gender.women;
                case "O":
                    Map<String, String> push_oth = new HashMap<String, String>();
                    push_oth.put("campaignOpenId", partnerGender);
                    push_oth.put("partnerId", campaignGender);
                    push_oth.put("_gender", "Others");
                    onEvent("_gender", push_oth);
                    return Gender.others;
            }
        }
        // Reached only for a code that matched no case; no event has been sent.
        TalvoNixLogger.verbose(TAG, "getDay Final = " + gender);
        return null;
    }

    /**
     * The constants are what setGender returns for "M", "F" and "O". The constructor argument is
     * not stored.
     */
    public enum Gender {
        Men("M"),
        women("F"),
        others("O");
        
        Gender( String M) {
        }
    }
    public static void deferredDeepLink(Context context) {
        String Referrer = AppConfig.getInstance().installReferrer;
        ReferrerParams param = new ReferrerParams(Referrer);
        String pkgname, classname, dataUrl, cmpaign, partner;
        PrefsWriter writePref = new PrefsWriter(context);
        PrefsReader readPref = new PrefsReader(context);
        // Package, class and URL select the activity to launch. The stored campaign and partner
        // ids are only used for the count event after a successful launch.
        pkgname = readPref.getPkgname();
        classname = readPref.getClassname();
        dataUrl = readPref.getDataurl();
        partner = readPref.getPartner();
        cmpaign = readPref.getCampaign();
        // The launch happens only when all three stored values are present and deepLinkFlag is still
        // false.
        if (!"".equals(pkgname) && !"".equals(classname) && !"".equals(dataUrl) && !AppConfig.getInstance().deepLinkFlag) {
            Uri uri = Uri.parse(dataUrl);
            try {
                TalvoNixLogger.verbose(TAG, "Deferred Deeplink Start");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataUrl));
                intent.setClassName(pkgname, classname);
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and
                // Android requires that flag to start an activity from a non-Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The URL goes both into the intent data and into the extra "TalvoNixDataUrl" for
                // the receiving activity.
                intent.putExtra("TalvoNixDataUrl", dataUrl);
                // Only an activity that its app exports is opened.
                ActivityInfo target = intent.resolveActivityInfo(context.getPackageManager(), 0);
                if (target != null && target.exported) {
                    context.startActivity(intent);
                    // Counted only after startActivity returns without throwing, so an unresolved
                    // or unexported target sends no event.
                    DeferredDeepLinkCount(cmpaign, partner);
                }
            } catch (ActivityNotFoundException e) {
                TalvoNixLogger.error(TAG, "ActivityNotFoundException = " + e.getMessage());
            } catch (Exception e) {
                TalvoNixLogger.error(TAG, "DeferredDeeplink = " + e.getMessage());
            } finally {
                // This runs whether or not the launch worked. deepLinkFlag turns the deferred link off
                // for later calls, and the stored package, class and URL are cleared, so a failed
                // launch is not retried from these values.
                AppConfig.getInstance().deepLinkFlag = true;
                TalvoNixLogger.verbose(TAG, "DeferredDeeplink finally");
                // Only package, class and URL are cleared. The stored campaign and partner stay,
                // and setAge, setGender, setPhoneno and setEmail keep reading them.
                writePref.savePkgname("");
                writePref.saveClassname("");
                writePref.saveDataurl("");
            }
        }
    }

    /**
     * Only an empty campaign id skips the event. "_deferred" is sent through the keyed onEvent and
     * is not flushed.
     */
    public static void DeferredDeepLinkCount(String campaignOpenId, String partnerId) {
        try {
            if(!"".equals(campaignOpenId)) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("campaignOpenId", campaignOpenId);
                params.put("partnerId", partnerId);
                onEvent("_deferred", params);
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "DeferredDeepLinkCount Exception = " + e.getMessage());
        }
    }

    public static String TalvonixGetKey(Context context) {
        String Appkey = "";
        // A null metaData throws NullPointerException, which is caught, and "" is returned. A
        // missing "appkey" entry makes Bundle.getString return null, which is then written to
        // _AppKey and appKey and returned.
        try {ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Appkey = ai.metaData.getString("appkey");
            TalvoNixLogger.verbose(TAG, "TalvonixGetKey Fetched Value = " + Appkey);
            // This sets the shared key even when called outside init, so a direct call also
            // changes which key the event methods compare against.
            _AppKey = Appkey;
            TalvoNixLogger.debug(TAG, "TalvonixGetKey Set Value = " + _AppKey);
            AppConfig.getInstance().appKey = _AppKey;
        } catch (PackageManager.NameNotFoundException e) {
            TalvoNixLogger.error(TAG, "Failed to load meta-data, NameNotFound " + e.getMessage());
        } catch (NullPointerException e) {
            TalvoNixLogger.error(TAG, "Failed to load meta-data, NullPointer " + e.getMessage());
        }

        return Appkey;
    }

    public static void setCurrentScreen(Context context, String screenName) {
        try {
            // Needs both an init that got past the shutdown gate and a lifecycleTracker.
            // Exceptions are swallowed without any log.
            if (transactionManager != null && TransactionManager.lifecycleTracker != null)
                TransactionManager.lifecycleTracker.onEvent(context, screenName);
            else
                TalvoNixLogger.error(TAG, "Issue in LifeCycleTransaction Object Blank");
        } catch (Exception ignored) {
        }
    }

    public static void removeCurrentScreen(Context context, String screenName) {
        try {
            // Same preconditions as setCurrentScreen, but it forwards to onMessage; failures are
            // dropped silently.
            if (transactionManager != null && TransactionManager.lifecycleTracker != null)
                TransactionManager.lifecycleTracker.onMessage(context, screenName);
            else
                TalvoNixLogger.error(TAG, "Issue in LifeCycleTransaction Remove Screen ");
        } catch (Exception ignored) {
        }
    }

    public static void setPhoneno(Context context, String mobile) {
        try {
            PrefsReader readPref = new PrefsReader(context);
            String number = mobile;
            // The number is sent as given, with no format check; null or empty only logs an error.
            if (!TextUtils.isEmpty(number)) {
                TalvoNixLogger.verbose(TAG, "setPhoneno = " + number);
                String campaignNo = readPref.getPartner();
                String partnerNo = readPref.getCampaign();
                if (TextUtils.isEmpty(partnerNo)) {
                    partnerNo = "-1";
                    campaignNo = "-1";
                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("campaignOpenId", partnerNo);
                    postData.put("partnerId", campaignNo);
                    postData.put("_phoneno", number);
                    // The phone number travels as the "_phoneno" param, next to the same campaign
                    // and partner ids used by setAge.
                    onEvent("_phoneno", postData);
                } else {
                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("campaignOpenId", partnerNo);
                    postData.put("partnerId", campaignNo);
                    postData.put("_phoneno", number);
                    onEvent("_phoneno", postData);
                }
            } else {
                TalvoNixLogger.error(TAG, "setPhoneNo Phone null");
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "setPhoneNo Exception = " + e.getMessage());
        }
    }

    public static void setEmail(Context context, String email) {
        try {
            PrefsReader readPref = new PrefsReader(context);
            if (!TextUtils.isEmpty(email)) {
                // The address is written to the debug log before the event is built. Empty input
                // and exceptions are both logged at debug level only.
                TalvoNixLogger.debug(TAG, "setEmail = " + email);
                String campaignMail = readPref.getPartner();
                String partnerMail = readPref.getCampaign();
                if (TextUtils.isEmpty(partnerMail)) {
                    partnerMail = "-1";
                    campaignMail = "-1";
                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("campaignOpenId", partnerMail);
                    postData.put("partnerId", campaignMail);
                    postData.put("_email", email);
                    onEvent("_email", postData);
                } else {
                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("campaignOpenId", partnerMail);
                    postData.put("partnerId", campaignMail);
                    postData.put("_email", email);
                    onEvent("_email", postData);
                }
            } else {
                TalvoNixLogger.debug(TAG, "setEmail Email null");
            }
        } catch (Exception e) {
            TalvoNixLogger.debug(TAG, "setEmail Exception = " + e.getMessage());
        }
    }

    public static String getDeeplinkUri(Context context) {
        // Reads the private "MyPref" preferences file each time; nothing is cached in this class.
        SharedPreferences sp1 = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // This returns null when "data" is absent, and it also writes that null into
        // deepLinkDataUrl.
        String CampaignValue = sp1.getString("data", null);
        AppConfig.getInstance().deepLinkDataUrl = CampaignValue;
        return CampaignValue;
    }

    public static void callOnStop(Activity activity) {
        // Each lifecycle helper builds a new SessionTracker around the activity and makes one call
        // on it. This class keeps no tracker between calls, so any state kept across callbacks
        // lies outside these methods.
        new SessionTracker(activity).onActivityBackground(activity);
    }

    public static void callOnStart(Activity activity) {
        // Meant to be called from the activity's onStart; like the other helpers it does not check
        // sdkShutdown.
        new SessionTracker(activity).countActivityStart(activity);
    }

    public static void callOnResume(Activity activity) {
        new SessionTracker(activity).onActivityForeground(activity);
    }

    public static void callOnPause(Activity activity) {
        new SessionTracker(activity).onActivityPaused(activity);
    }

    public static void callOnDestroy(Activity activity) {
        // The destroy helper pairs with callOnCreate: one adds the activity through
        // onActivityAdded, the other removes it through onActivityRemoved.
        new SessionTracker(activity).onActivityRemoved(activity);
    }

    public static void callOnCreate(Activity activity) {
        new SessionTracker(activity).onActivityAdded(activity);
    }
}
