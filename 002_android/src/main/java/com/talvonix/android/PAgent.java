/*
 * Collects analytics for an Android app through static calls, with state shared in the AppConfig
 * singleton and the static _AppKey. init stores the app key and channel, loads the saved config
 * through AgentDatabase, records install and open data, then passes lifecycle and user
 * registration actions to TransactionManager. Each event method builds a LogEvent with the current
 * time, date, hour, count, epoch and a type code, saves AppConfig and stores the event through
 * AgentDatabase. Several of them then call flush, which sends an upload action at most once per
 * USER_FLUSH_TIME seconds and does nothing until init has set appContext. Profile setters and
 * deep-link helpers record events tagged with campaign and partner ids from PrefsReader, or with
 * "-1" when no campaign id is stored.
 */
package com.talvonix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class provides the methods to access the TalvoNix service.
 **/

@SuppressWarnings("ALL")
public class PAgent {
    /**
     * Static, so one reference is shared by every caller in the process and stays set after the
     * first init that reaches the TransactionManager step.
     */
    private static TransactionManager transactionManager;
    private static String TAG = "PAgent";
    /**
     * Written by both init overloads and by TalvonixGetKey. Each event method compares it with
     * tertiaryAppId to decide whether to normalize the event name. It starts as "" so those
     * comparisons can run before any init.
     */
    public static String _AppKey = "";

    /**
     * Compared against seconds, because flush divides currentTimeMillis by 1000 before calling
     * checkIfToFlush. The log text in flush states 60 seconds as a literal, so changing this value
     * leaves that message out of step.
     */
    private static int USER_FLUSH_TIME = 60;
    PrefsReader readPref;

    /**
     * Plain subtraction of two boxed Longs. Unboxing a null argument throws NullPointerException,
     * and a now earlier than last gives a negative result.
     */
    public static Long diffTime(Long nowTime, Long lastTime) {
        return (nowTime - lastTime);
    }

    /**
     * This is the rate limiter behind every flush. lastFlushTime moves forward only when true is
     * returned, so rejected calls never push the window later. The units are whatever the caller
     * passes, and flush passes seconds. Example: with lastFlushTime 1000 and saveTime 60, now 1059
     * gives diff 59 and false; now 1060 gives true and sets lastFlushTime to 1060.
     */
    public static boolean checkIfToFlush(Long now, int saveTime) {
        // A negative diff, such as after the system clock moves back, stays below saveTime.
        // Flushes are then refused until now reaches lastFlushTime plus saveTime again. Example:
        // lastFlushTime 1000 and now 900 give -100, so the next flush can only pass at 1060.
        Long diff = diffTime(now, AppConfig.getInstance().lastFlushTime);
        if (diff >= saveTime) {
            AppConfig.getInstance().lastFlushTime = now;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the version of the SDK being used.
     */
    public static String getVersion() {
        // A literal. init logs its own build string with the same version prefix instead of
        // calling this method, so the two must be edited together.
        return "4.1.13";
    }

    /**
     * @param enabled true to enable debug logs
     */
    public static void setDebugEnabled(boolean enabled) {
        AppConfig.getInstance().debugEnabled = enabled;
    }

    /**
     * Sets only reportLocationEnabled. allowPermissionLocation writes a separate field,
     * locationAllowed.
     */
    public static void setReportLocationEnabled(boolean enabled) {
        AppConfig.getInstance().reportLocationEnabled = enabled;
    }

    /**
     * Both coordinates are whole numbers here, so a caller holding 12.97 degrees must cast to
     * long, which drops the fraction and passes 12. Longitude is written first, then latitude.
     */
    public static void setLocation(long latitude, long longitude) {
        AppConfig.getInstance().longitude = longitude;
        AppConfig.getInstance().latitude = latitude;
    }

    /**
     * Stored as given in seconds, with no range check, so zero or a negative value is accepted
     * here.
     */
    public static void setSessionTimeout(int seconds) {
        AppConfig.getInstance().sessionTimeout = seconds;
    }

    /**
     * OnCreate or OnResume of the first Activity of your application, this will get called, so the
     * sdk can manage tracking of sessions.
     *
     * @param context Application's context
     * @param channel      the channel of your distribution
     * @param appkey       AppKey, Key is passed while initialise the Agent
     */
    public static void init(Context context, String appkey, String channel) {
        // Every step below runs inside one try. The catch only logs, so a failure partway through
        // leaves AppConfig partly filled, for example with appKey set but the database config not
        // yet loaded, and the caller is not told.
        try {
            if (context == null) {
                TalvoNixLogger.error(TAG, "Context Null");
            } else {
                TalvoNixLogger.setContext(context);
                // Cleared on each call before the key check, so it is reset even when the key is
                // then rejected.
                SdkUtils.isRegistering = false;
                if (TextUtils.isEmpty(appkey)) {
                    TalvoNixLogger.error(TAG, "AppKey can't be empty");
                    return;
                }
                // Runs on every init that passes the key check, not only the first, and before
                // appKey, channel and the database config are written.
                SdkUtils.clearAllData(context);
                InstallReferrerHelper.getInstance().trackInstallReferrer(context);
                // The key is kept both in AppConfig.appKey and in the static _AppKey. The event
                // methods read _AppKey, so the two must be set together.
                AppConfig.getInstance().appKey = appkey;
                AppConfig.getInstance().channel = channel;

                _AppKey = appkey;

                TalvoNixLogger.verbose(TAG, "init, agentVersion=" + "4.1.13_10May21" + " appkey=" + appkey + ", channel=" + channel);
                SdkUtils.updateSdkStatusCode();
                // flush returns without uploading while appContext is null. Because this
                // assignment comes after the key check, an init with an empty key leaves flush
                // unable to upload.
                AppConfig.getInstance().appContext = context;
                (AgentDatabase.getInstance()).loadConfig(AppConfig.getInstance());
                // Install info, open time and the advertising id are collected before the shutdown
                // check, so they run even while sdkShutdown is "1".
                SdkUtils.fillInstallInfo(context);
                SdkUtils.recordOpenTime(context);
                SdkUtils.fetchAdvertisingId(context);

                // While sdkShutdown is "1", init stops here, so the lifecycle and user actions
                // are never registered and nothing is flushed. Every tracking method below checks
                // the same value and records nothing.
                if (AppConfig.getInstance().sdkShutdown.equals("1")) {
                    return;
                }

                // The token registration is sent only after onTokenRefresh has run, which sets
                // uninstallFlag and stores the token in fcmToken, and only when the app is not in the
                // background.
                if (!AppConfig.getInstance().fcmTokenSent && AppConfig.getInstance().uninstallFlag) {
                    FIIDService.sendRegistrationToServer(AppConfig.getInstance().fcmToken);
                }
                // transactionManager is kept so that setCurrentScreen and removeCurrentScreen can tell
                // init got this far.
                TransactionManager.init(context, 10);
                (transactionManager = TransactionManager.getInstance(context, 10)).handleAction("com.pepper.android.ACTION_REGISTER_LIFECYCLE");
                // Lifecycle registration is sent before user registration, each as an action
                // string handled by TransactionManager.
                TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
                // For the primary and secondary app keys, flush only in test mode once a user id is set
                if (_AppKey.equals(AppConfig.getInstance().primaryAppId) || _AppKey.equals(AppConfig.getInstance().secondaryAppId)) {
                    // The empty if branch falls through to the flush below, and every other case
                    // logs and returns. Example: a matching key on first launch with userId "u1"
                    // flushes, but the same key with an empty userId does not.
                    if ((AppConfig.getInstance().isFirstLaunch) && (!TextUtils.isEmpty(AppConfig.getInstance().userId))) {
                    } else {
                        TalvoNixLogger.verbose(TAG, "Flush Not Called");
                        return;
                    }
                    PAgent.flush();
                } else {
                    // Any other key always reaches flush, which still applies its own shutdown
                    // gate and 60-second window.
                    PAgent.flush();
                }
            }
        } catch (Exception e) {
            // Only the message is logged. The exception is swallowed, so the caller cannot tell
            // that init stopped early.
            TalvoNixLogger.error(TAG, "Exception in init " + e.getMessage());
        }
    }



    /**
     * OnCreate or OnResume of the first Activity of your application, this will get called, so the
     * sdk can manage tracking of sessions.
     *
     * @param context Application's context
     * @param channel      the channel of your distribution
     */
    public static void init(Context context, String channel) {
        // Follows the same sequence as the other overload, except that the key is read from the
        // manifest meta-data through TalvonixGetKey, which itself writes _AppKey and
        // AppConfig.appKey.
        try {
            if (context == null) {
                TalvoNixLogger.error(TAG, "Context Null");
            } else {
                TalvoNixLogger.setContext(context);
                SdkUtils.isRegistering =  false;

                 // The assignment inside the condition stores the result in _AppKey before the
                 // emptiness test. A rejected key therefore still replaces the old _AppKey, and a
                 // null from a missing entry counts as empty.
                 if (TextUtils.isEmpty(_AppKey = PAgent.TalvonixGetKey(context))) {
                    TalvoNixLogger.error(TAG, "Appkey can't be empty");
                    return;
                } else {
                    SdkUtils.clearAllData(context);
                    InstallReferrerHelper.getInstance().trackInstallReferrer(context);
                    AppConfig.getInstance().appKey = _AppKey;
                    AppConfig.getInstance().channel = channel;
                    TalvoNixLogger.verbose(TAG, "init, agentVersion=" + "4.1.13_10May21" + " appkey=" + _AppKey + ", channel=" + channel);
                    SdkUtils.updateSdkStatusCode();
                    AppConfig.getInstance().appContext = context;
                    (AgentDatabase.getInstance()).loadConfig(AppConfig.getInstance());
                    SdkUtils.fillInstallInfo(context);
                    SdkUtils.recordOpenTime(context);
                    SdkUtils.fetchAdvertisingId(context);

                    if (AppConfig.getInstance().sdkShutdown.equals("1")) {
                        return;
                    }

                    if (!AppConfig.getInstance().fcmTokenSent && AppConfig.getInstance().uninstallFlag) {
                        FIIDService.sendRegistrationToServer(AppConfig.getInstance().fcmToken);
                    }
                    TransactionManager.init(context, 10);
                    (transactionManager = TransactionManager.getInstance(context, 10)).handleAction("com.pepper.android.ACTION_REGISTER_LIFECYCLE");
                    TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
                    if (_AppKey.equals(AppConfig.getInstance().primaryAppId) || _AppKey.equals(AppConfig.getInstance().secondaryAppId)) {
                        // Same gate as the other overload: for a primary or secondary key, flush
                        // runs only on first launch with a non-empty userId. Otherwise it only
                        // logs, and nothing else follows in the method.
                        if ((AppConfig.getInstance().isFirstLaunch) && (!TextUtils.isEmpty(AppConfig.getInstance().userId))) {
                            PAgent.flush();
                            return;
                        } else {
                            TalvoNixLogger.verbose(TAG, "Flush not called");

                        }
                    } else {
                        PAgent.flush();
                    }

                }
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "init exception " + e.getMessage());
        }
    }

    /**
     * Track onPause event
     */
    public static void onPause(Context context) {
        // Neither sdkShutdown nor init is checked, so window times are written even while tracking
        // is switched off. onResume stores a TimingInfo under the same derived activity name, and
        // this call passes that name with the pause time in milliseconds.
        if (context != null) {
            String activity = getActivityName(context);
            long currentTime = System.currentTimeMillis();
            (AgentDatabase.getInstance()).updateWindow(activity, currentTime);
            TalvoNixLogger.verbose(TAG, activity + " onPause...");
        } else {
            TalvoNixLogger.error(TAG, "Agent Not initialized...");
        }
    }

    /**
     * Track onResume event
     */
    public static void onResume(Context context) {
        // Records the start time in milliseconds plus SdkUtils date and hour strings. No end time
        // is set here; onPause supplies it later through updateWindow.
        if (context != null) {
            String activity = getActivityName(context);
            TimingInfo timingInfo = new TimingInfo();
            timingInfo.name = activity;
            timingInfo.startTime = System.currentTimeMillis();
            timingInfo.date = SdkUtils.getCurrentDate();
            timingInfo.hour = SdkUtils.getCurrentTime();
            (AgentDatabase.getInstance()).addWindow(timingInfo);
            TalvoNixLogger.verbose(TAG, activity + " onResume...");
        } else {
            TalvoNixLogger.error(TAG, "onResume Agent not initialized");
        }
    }


    /**
     * Track Event
     *
     * @param eventName
     */

    public static void onEvent(String eventName) {
        try {
            if (AppConfig.getInstance().sdkShutdown.equals("1")) {
                return;
            }
            String name = eventName;
            // Only for the tertiary key is the stored name normalized. getEventCount below is
            // still called with the raw eventName, so the count lookup and the stored name can
            // differ.
            if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId)) {
                name = SdkUtils.normalizeKey(eventName);
            }
            LogEvent logEvent = new LogEvent();
            logEvent.eventName = name;
            logEvent.startTime = System.currentTimeMillis();
            logEvent.eventDate = SdkUtils.getCurrentDate();
            logEvent.eventTime = SdkUtils.getCurrentTime();
            // endTime starts at 1 here. onEventEnd later calls updateEvent with this event name
            // and the current time.
            logEvent.endTime = 1L;
            logEvent.count = SdkUtils.getEventCount(eventName);
            logEvent.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
            // The type code separates this path from "ce", "cmpe", "ue", "pue" and "cue" set by
            // the other event methods; onRevenueEvent sets no type. AppConfig is saved before each
            // event is stored, so config changes since the last save are persisted with every
            // event.
            logEvent.eventType = "se";
            (AgentDatabase.getInstance()).saveConfig(AppConfig.getInstance());
            (AgentDatabase.getInstance()).addEvent(logEvent);
            TalvoNixLogger.debug(TAG, "onEvent=" + name);
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "onEvent Exception " + e.getMessage());
        }
    }

    /**
     * Simple Event
     *
     * @param name Name of the event
     */
    public static void onSimpleEvent(String name) {
        // Both branches call onEvent. For the tertiary key, the name is normalized here and then
        // normalized again inside onEvent.
        if (AppConfig.getInstance().sdkShutdown.equals("1")) {
            return;
        }

        if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId)) {
            name = SdkUtils.normalizeKey(name);
            onEvent(name);
        } else {
            onEvent(name);
        }

        // Runs even if onEvent failed, because onEvent catches its own exceptions. Whether
        // anything uploads depends on flush's window.
        flush();

    }

    /**
     * At some point in time, you want to track users action as events.
     *
     * @param name,   name of the event
     * @param values, segmentation for the event
     */
    public static void onEvent(String name, Map<String, String> values) {
        // This overload never flushes. Events recorded through it, including _reengagement, _age,
        // _gender, _phoneno, _email and _deferred, wait for the next flush from some other call.
        try {
            if (AppConfig.getInstance().sdkShutdown.equals("1")) {
                return;
            }
            String eventName = name;
            if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId)) {
                eventName = SdkUtils.normalizeKey(name);
            }
            LogEvent logEvent = new LogEvent();
            logEvent.eventName = eventName;
            logEvent.startTime = System.currentTimeMillis();
            logEvent.eventDate = SdkUtils.getCurrentDate();
            logEvent.eventTime = SdkUtils.getCurrentTime();
            logEvent.count = SdkUtils.getEventCount(name);
            logEvent.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
            // Type "ce". The count again uses the raw name, while the stored name may be
            // normalized.
            logEvent.eventType = "ce";
            (AgentDatabase.getInstance()).saveConfig(AppConfig.getInstance());
            // The map is passed to mapToJsonArray as given. Any exception it throws, for example
            // on an input it cannot convert, is caught below and the event is not stored.
            logEvent.params = SdkUtils.mapToJsonArray(values);
            logEvent.endTime = 1L;
            (AgentDatabase.getInstance()).addEvent(logEvent);
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "OnEvent Exception " + e.getMessage());
        }
    }

    /**
     * @param name      Sends  Revenue Event
     * @param paramMaps
     */
    public static void onRevenueEvent(String name, Map<String, String> paramMaps) {
        // Unlike the other event methods, no eventType is set, so the LogEvent keeps whatever type
        // it starts with. It is also not flushed here.
        try {
            if (AppConfig.getInstance().sdkShutdown.equals("1")) {
                return;
            }
            String eventName = name;
            if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId)) {
                eventName = SdkUtils.normalizeKey(name);
            }
            LogEvent logEvent = new LogEvent();
            logEvent.eventName = eventName;
            logEvent.startTime = System.currentTimeMillis();
            logEvent.eventDate = SdkUtils.getCurrentDate();
            logEvent.eventTime = SdkUtils.getCurrentTime();
            logEvent.count = SdkUtils.getEventCount(name);
            logEvent.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
            (AgentDatabase.getInstance()).saveConfig(AppConfig.getInstance());
            logEvent.params = SdkUtils.mapToJsonArray(paramMaps);
            logEvent.endTime = 1L;
            (AgentDatabase.getInstance()).addEvent(logEvent);
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "onRevenueEvent Exception " + e.getMessage());
        }


    }

    /**
     * @param name      Sends Counting Event
     * @param paramMaps
     */
    public static void onCountingEvent(String name, Map<String, String> paramMaps) {
        // Delegates to onEvent(name, map), so the event is stored with type "ce" and then flushed.
        // For the tertiary key the name is normalized twice, here and inside onEvent.
        if (AppConfig.getInstance().sdkShutdown.equals("1")) {
            return;
        }

        if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId)) {
            name = SdkUtils.normalizeKey(name);
            onEvent(name, paramMaps);
        } else
            onEvent(name, paramMaps);

        flush();

    }

    /**
     * @param name   Sends Computing Event
     * @param values
     */
    public static void onComputingEvent(String name, Map<String, String> values) {
        // Same steps as onEvent(name, map), but with type "cmpe" and a flush inside the try. An
        // exception before addEvent therefore also skips the flush.
        try {
            if (AppConfig.getInstance().sdkShutdown.equals("1")) {
                return;
            } else {
                String eventName = name;
                if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId)) {
                    eventName = SdkUtils.normalizeKey(name);
                }
                LogEvent logEvent = new LogEvent();
                logEvent.eventName = eventName;
                logEvent.startTime = System.currentTimeMillis();
                logEvent.eventDate = SdkUtils.getCurrentDate();
                logEvent.eventTime = SdkUtils.getCurrentTime();
                logEvent.count = SdkUtils.getEventCount(name);
                logEvent.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
                logEvent.eventType = "cmpe";
                (AgentDatabase.getInstance()).saveConfig(AppConfig.getInstance());
                logEvent.params = SdkUtils.mapToJsonArray(values);
                logEvent.endTime = 1L;
                (AgentDatabase.getInstance()).addEvent(logEvent);
                PAgent.flush();

            }

        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "onComputingEvent Exception " + e.getMessage());
        }

    }

    /**
     * Tracking user based events
     *
     * @param name
     * @param paramMaps
     * @param cmpe
     */
    public static void onEvent(String name, Map<String, String> paramMaps, Boolean cmpe) {
        // Stored through addUniqueEvent with type "ue". The caller does the flush.
        try {
            if (AppConfig.getInstance().sdkShutdown.equals("1")) {
                return;
            }

            String eventName = name;
            if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId)) {
                eventName = SdkUtils.normalizeKey(name);
            }

            LogEvent logEvent = new LogEvent();
            logEvent.eventName = eventName;
            logEvent.startTime = System.currentTimeMillis();
            logEvent.eventDate = SdkUtils.getCurrentDate();
            logEvent.eventTime = SdkUtils.getCurrentTime();
            logEvent.count = SdkUtils.getEventCount(name);
            logEvent.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
            logEvent.eventType = "ue";
            (AgentDatabase.getInstance()).saveConfig(AppConfig.getInstance());
            logEvent.params = SdkUtils.mapToJsonArray(paramMaps);
            logEvent.endTime = 1L;
            (AgentDatabase.getInstance()).addUniqueEvent(logEvent);
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "onEvent Exception " + e.getMessage());
        }

    }


    /**
     * Tracking DailyUnique Event
     *
     * @param name
     * @param paramMaps
     */
    public static void onDailyUnique(String name, Map<String, String> paramMaps) {
        // The three-argument onEvent stores the event with type "ue" through addUniqueEvent. This
        // method adds the flush that overload leaves to its caller.
        if (AppConfig.getInstance().sdkShutdown.equals("1")) {
            return;
        }

        if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId)) {
            name = SdkUtils.normalizeKey(name);
            onEvent(name, paramMaps, true);
        } else

            onEvent(name, paramMaps, true);

        PAgent.flush();

    }

    /**
     * Tracking Permanently Unique event
     *
     * @param name
     * @param paramMaps
     */
    public static void onPermanentUnique(String name, Map<String, String> paramMaps) {
        // Permanently unique event ("pue"), stored through addUniqueEventPer and flushed
        // right away.
        try {
            if (AppConfig.getInstance().sdkShutdown.equals("1")) {
                return;
            }

            String eventName = name;
            if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId)) {
                eventName = SdkUtils.normalizeKey(name);
            }
            LogEvent logEvent = new LogEvent();
            logEvent.eventName = eventName;
            logEvent.startTime = System.currentTimeMillis();
            logEvent.eventDate = SdkUtils.getCurrentDate();
            logEvent.eventTime = SdkUtils.getCurrentTime();
            logEvent.count = SdkUtils.getEventCount(name);
            logEvent.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
            logEvent.eventType = "pue";
            (AgentDatabase.getInstance()).saveConfig(AppConfig.getInstance());
            logEvent.params = SdkUtils.mapToJsonArray(paramMaps);
            logEvent.endTime = 1L;
            (AgentDatabase.getInstance()).addUniqueEventPer(logEvent);
            PAgent.flush();

        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "onPermanentUnique Exception " + e.getMessage());
        }
    }

    /**
     * Tracking customUnique Event
     *
     * @param name
     * @param paramMaps
     * @param time      in hours
     */
    public static void onCustomUnique(String name, Map<String, String> paramMaps, long time) {

        try {
            if (AppConfig.getInstance().sdkShutdown.equals("1")) {
                return;
            }
            // The window arrives in hours and is stored in seconds. Example: 24 becomes 24 * 60 *
            // 60 = 86400. The product is a long, so it overflows only for inputs above
            // Long.MAX_VALUE / 3600.
            time = time * 60 * 60;
            String eventName = name;
            if (_AppKey.equals(AppConfig.getInstance().tertiaryAppId)) {
                eventName = SdkUtils.normalizeKey(name);
            }
            // customUniqueTime is one field in AppConfig, so the latest call's window replaces any
            // earlier one. saveConfig below persists it before addUniqueEventCus runs.
            AppConfig.getInstance().customUniqueTime = time;
            LogEvent logEvent = new LogEvent();
            logEvent.eventName = eventName;
            logEvent.startTime = System.currentTimeMillis();
            logEvent.eventDate = SdkUtils.getCurrentDate();
            logEvent.eventTime = SdkUtils.getCurrentTime();
            logEvent.count = SdkUtils.getEventCount(name);
            logEvent.eventEpoch = SdkUtils.parseTimestamp(SdkUtils.getCurrentDate(), SdkUtils.getCurrentTime());
            logEvent.eventType = "cue";
            (AgentDatabase.getInstance()).saveConfig(AppConfig.getInstance());
            logEvent.params = SdkUtils.mapToJsonArray(paramMaps);
            logEvent.endTime = 1L;
            (AgentDatabase.getInstance()).addUniqueEventCus(logEvent);
            PAgent.flush();
        } catch (Exception e) {
            TalvoNixLogger.debug(TAG, "onCustomUnique Exception " + e.getMessage());
        }


    }

    /**
     * Method to mark the end of an event
     *
     * @param eventName Name of the running event
     */
    public static void onEventEnd(String eventName) {
        // The name is passed to updateEvent without normalization, while the tertiary-key event
        // methods store a normalized name. The end time is in milliseconds, matching startTime.
        try {
            if (AppConfig.getInstance().sdkShutdown.equals("1")) {
                return;
            } else {
                (AgentDatabase.getInstance()).updateEvent(eventName, System.currentTimeMillis());
                TalvoNixLogger.debug(TAG, "onEventEnd=" + eventName);

            }
        } catch (Exception e) {
            TalvoNixLogger.debug(TAG, "onEventEnd Exception" + e.getMessage());
        }

    }

    /**
     * Asks the service to upload the logged data, at most once every USER_FLUSH_TIME seconds.
     */
    public static void flush() {

        // The throttle window is claimed only by a flush that passes the switch-off gate and the
        // context check. Every tracking method shares this one window.
        if (!AppConfig.getInstance().sdkShutdown.equals("1") && AppConfig.getInstance().appContext != null && PAgent.checkIfToFlush(System.currentTimeMillis() / 1000, USER_FLUSH_TIME)) {
            Context context = AppConfig.getInstance().appContext;


            if (AppConfig.getInstance().sdkShutdown.equals("1")) {
                return;
            }

            if (context != null) {
                TalvoNixLogger.verbose(TAG, "flush - ACTION_UPLOAD_LOG_IMMEDIATE");
                TransactionManager paramIntentService = TransactionManager.getInstance(context, 20);
                // Only the action string is handed over here; the upload itself runs inside
                // TransactionManager.
                paramIntentService.handleAction("com.pepper.android.ACTION_UPLOAD_LOG_IMMEDIATE");
            } else {
                TalvoNixLogger.error(TAG, "Flush context Null");
            }
        } else {
            // Logged for every rejected call, including when the SDK is shut down or appContext is
            // null, not only when the window is still closed.
            TalvoNixLogger.debug(TAG, "Wait!! Log is sent once in 60 sec");
        }
    }
    /**
     * Takes the text between the last '.' and the first '@' of the context's toString. Example:
     * "a.b.MainActivity@1f" gives "MainActivity". With no '@', indexOf returns -1 and substring
     * throws; so does a '.' that comes after the '@'. onPause and onResume do not catch this.
     */
    private static String getActivityName(Context context) {
        String name = context.toString();
        return name.substring(1 + name.lastIndexOf("."), name.indexOf("@"));
    }

    /**
     * @param context
     * @param isImeiAllow true to fetch the IMEI
     */

    public static void allowPermissionIMEI(Context context, Boolean isImeiAllow) {
        // A null Boolean throws NullPointerException when unboxed in the if. false returns without
        // doing anything.
        if (isImeiAllow)
            SdkUtils.fetchImei(context);
        else {
            return;
        }

    }
    public static void allowPermissionLocation(Context context, Boolean isLocationAllow) {
        // Only true is ever written to locationAllowed. Passing false leaves the earlier value in
        // place.
        if (isLocationAllow) {
            TalvoNixLogger.debug("Talvonix location ******* if", "Location if call ---- " + isLocationAllow);
            AppConfig.getInstance().locationAllowed = isLocationAllow;
        } else {
            return;
        }


    }

    /**
     * @param userId update agent with client user id
     */
    public static String setClientUserId(String userId) {
        // A null or empty id returns "" and saves nothing. Otherwise the id is stored in customOne
        // and the config is saved.
        if(TextUtils.isEmpty(userId))
           userId =  "";
        else
        {
            AppConfig.getInstance().customOne = userId;
            (AgentDatabase.getInstance()).saveConfig(AppConfig.getInstance());
        }
        return userId;
    }

    /**
     * @return gets user id of client
     */
    public static String getUserId() {
        // Returns userId as stored, including null. setClientUserId writes customOne, a different
        // field, and not this one.
        String uid;
        if ((uid = AppConfig.getInstance().userId) != null)
            return uid;
        else
            return null;
    }

    /**
     * Logs the amount you received.
     * @param amount Amount of revenue
     *
     */
    public static void onRevenue(int amount) {
        // The int becomes a string parameter, so 250 gives the entry amount → "250". The event
        // goes through onRevenueEvent, so it is stored without a type and not flushed.
        if (AppConfig.getInstance().sdkShutdown.equals("1")) {
            return;
        }

        final Map<String,String> params = new HashMap<String, String>();
        final String eventName = "_revenue";
        params.put("amount", String.valueOf(amount));
        PAgent.onRevenueEvent(eventName, params);
    }

    /**
     * Tracks whether we opened the application from deeplingURI
     * @param context
     */
    public static void onDeepLink(Context context)
    {
        // The context is cast to Activity, so any other context throws ClassCastException, which
        // the catch below logs.
        try {

              Intent intent = ((Activity) context).getIntent();
            if (intent != null) {
                String data = intent.getDataString();
                TalvoNixLogger.verbose(TAG, "onDeepLink() = " + data);
                LinkedHashMap eventParams = new LinkedHashMap();
                String og_url_data = "";
                String or_id = "";
                String[] query = data.split("\\?");
                String[] originalAmpersandSplitQueryParams = query[1].split("&");
                for (String param : originalAmpersandSplitQueryParams) {
                    // A parameter with no '=' gives equalSign -1, so substring(0, -1) throws. Keys
                    // and values are URL-decoded as UTF-8, and a repeated key keeps its last
                    // value.
                    int equalSign = param.indexOf("=");
                    eventParams.put(URLDecoder.decode(param.substring(0, equalSign), "UTF-8"), URLDecoder.decode(param.substring(1 + equalSign), "UTF-8"));
                }
                // Both c and p must be present. They become campaignOpenId and partnerId of a
                // "_reengagement" event, stored as "ce" with no flush.
                if (eventParams.containsKey("c") && eventParams.containsKey("p")) {
                    og_url_data = (String) eventParams.get("c");
                    or_id = (String) eventParams.get("p");
                    Map<String, String> paramss = new HashMap<String, String>();
                    paramss.put("campaignOpenId", og_url_data);
                    paramss.put("partnerId", or_id);
                    final String eventName = "_reengagement";
                    PAgent.onEvent(eventName, paramss);
                } else
                    TalvoNixLogger.error(TAG, "DeepLink() = C & P are null");
            } else
            TalvoNixLogger.error(TAG, "DeepLink(), Intent=null or " + "actionview=" + "android.intent.action.VIEW");
        } catch (Exception e) {
            TalvoNixLogger.debug(TAG, "Exception in DeepLink", e);
        }


    }


    /**
     *
     * @return The source of referral.
     *
     */
    public static String getUtmSource(){
        // Parses the stored install referrer again on every call. If ReferrerParams throws, the
        // stack trace is printed and "" is returned.
        String source = "";
        try {
            ReferrerParams params = new ReferrerParams(AppConfig.getInstance().installReferrer);
            source = params.utmSource;
            TalvoNixLogger.debug(TAG, "getMediaSource, Source = " + source);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * @return the media source
     */
    public static String getMediaSource(){
        String source = "";
        try {
            // Reads the publisher field directly, unlike getUtmSource, which parses the install
            // referrer.
            source =  AppConfig.getInstance().publisher;
            TalvoNixLogger.debug(TAG, "getPublisher, Source = " + source);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * Campaign Name
     * @return  return from campaign name
     */
    public static String getCampaignName(){
        String name = "";
        try {
            name =  AppConfig.getInstance().campaignName;
            TalvoNixLogger.debug(TAG, "getCampaignName, Campaign_name = " + name);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * @return from campaign id
     */
    public static int getCampaignId(){
        // -1 is returned only if reading campaignId throws. Otherwise the stored int is returned
        // as is.
        int CampaignId = -1;
        try {
            CampaignId =  AppConfig.getInstance().campaignId;
            TalvoNixLogger.debug(TAG, "getCampaignId, Campaign_id = " + CampaignId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return CampaignId;
    }

    /**
     * @return Get Chanel Name
     */
    public static String getChanelName(){
        String name = "";
        try {
            name =  AppConfig.getInstance().channelName;
            TalvoNixLogger.debug(TAG, "getChanelName, chanel_name = " + name);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }


    /**
     * @return get Channel id
     */
    public static int getchannelId(){
        // As with getCampaignId, -1 is returned only when reading the field throws.
        int channelId = -1;
        try {
            channelId =  AppConfig.getInstance().channelId;
            TalvoNixLogger.debug(TAG, "getchannelId, channelId = " + channelId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelId;
    }

    /**
     * @param context
     * @param date
     * @param month
     * @param year
     */


    public static void setAge(Context context, int date, int month, int year) {
        try {
            PrefsReader readPref = new PrefsReader(context);
            // Both calendars start at the current instant, and only the year, month and day of dob
            // are replaced below.
            Calendar dob = Calendar.getInstance();
            Calendar today = Calendar.getInstance();

            // Calendar counts months from 0, so January is 0 and 12 rolls into the next year. The
            // default Calendar is lenient, so day 31 in a 30-day month moves to the next month
            // instead of failing.
            dob.set(year, month, date);
            int age;
            int curYear = today.get(Calendar.YEAR);
            int dobYear = dob.get(Calendar.YEAR);

            // Example: today is day 100 of 2024 and dob is day 150 of 1990. The years give 34, pos
            // is -50, so the age becomes 33.
            age = curYear - dobYear;
            // if dob is month or day is behind today's
            int pos = today.get(Calendar.DAY_OF_YEAR)
                    - dob.get(Calendar.DAY_OF_YEAR);

            // subtract 1 from age if dob is after today
            if (pos < 0) {
                age--;
            }
            Integer a = new Integer(age);
            String getage = a.toString();
            if (!TextUtils.isEmpty(getage)) {
                TalvoNixLogger.verbose(TAG, "setAge = " + getage);

                // The campaign and partner ids come from PrefsReader. An empty campaign id
                // replaces both with "-1", even if a partner id is stored.
                String getpartnerId = readPref.getPartner();
                String getCampaignId = readPref.getCampaign();
                if (TextUtils.isEmpty(getCampaignId)) {
                    String campaignOpenId = "-1";
                    String partnerId = "-1";
                    Map<String, String> dailyparams = new HashMap<String, String>();
                    dailyparams.put("campaignOpenId", campaignOpenId);
                    dailyparams.put("partnerId", partnerId);
                    dailyparams.put("_age", getage);
                    final String eventName = "_age";
                    // Recorded through onEvent(name, map) as type "ce", so it waits for a later
                    // flush.
                    PAgent.onEvent(eventName, dailyparams);
                } else {
                    Map<String, String> dailyparams = new HashMap<String, String>();
                    dailyparams.put("campaignOpenId", getCampaignId);
                    dailyparams.put("partnerId", getpartnerId);
                    dailyparams.put("_age", getage);
                    final String eventName = "_age";
                    PAgent.onEvent(eventName, dailyparams);
                }

            } else {
                TalvoNixLogger.error(TAG, "setAge - Age null");
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "setAge Exception = " + e.getMessage());
        }
    }

    /**
     * @param context
     * @param age
     */
    public static void setAge(Context context, int age) {

        // Records the same "_age" event as the date-based overload, but with the age as given.
        // There is no range check, so 0 or -3 is sent as "0" or "-3".
        try {
            PrefsReader readPref = new PrefsReader(context);
            Integer a = new Integer(age);
            String getage = a.toString();

            if (!TextUtils.isEmpty(getage)) {
                TalvoNixLogger.verbose(TAG, "setAge = " + getage);

                String getpartnerId = readPref.getPartner();
                String getCampaignId = readPref.getCampaign();
                if (TextUtils.isEmpty(getCampaignId)) {
                    String campaignOpenId = "-1";
                    String partnerId = "-1";
                    Map<String, String> dailyparams = new HashMap<String, String>();
                    dailyparams.put("campaignOpenId", campaignOpenId);
                    dailyparams.put("partnerId", partnerId);
                    dailyparams.put("_age", getage);
                    final String eventName = "_age";
                    PAgent.onEvent(eventName, dailyparams);
                } else {
                    Map<String, String> dailyparams = new HashMap<String, String>();
                    dailyparams.put("campaignOpenId", getCampaignId);
                    dailyparams.put("partnerId", getpartnerId);
                    dailyparams.put("_age", getage);
                    final String eventName = "_age";
                    PAgent.onEvent(eventName, dailyparams);
                }

            } else {
                TalvoNixLogger.error(TAG, "setAge - Age Null");
            }

        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "setAge Exception = " + e.getMessage());
        }
    }

    /**
     * @param context
     * @param gender
     */
    public static Gender  setGender(Context context, String gender) {


        // Not wrapped in try. Exceptions from PrefsReader reach the caller, and a null gender
        // makes the switch throw NullPointerException.
        PrefsReader readPref = new PrefsReader(context);
        String getpartnerId = readPref.getPartner();
        String getCampaignId = readPref.getCampaign();
        if (TextUtils.isEmpty(getCampaignId)) {
            String campaignOpenId = "-1";
            String partnerId = "-1";
            // Only "M", "F" and "O" match, and case matters. The values stored in the event are
            // "Male", "Female" and "Others". Any other input records nothing and returns null
            // after the log below.
            switch (gender) {
                case "M":
                    Map<String, String> dailyparams = new HashMap<String, String>();
                    dailyparams.put("campaignOpenId", campaignOpenId);
                    dailyparams.put("partnerId", partnerId);
                    dailyparams.put("_gender", "Male");
                    final String eventName = "_gender";
                    PAgent.onEvent(eventName, dailyparams);
                    return Gender.Men;


                case "F":
                    Map<String, String> dailyparams1 = new HashMap<String, String>();
                    dailyparams1.put("campaignOpenId", campaignOpenId);
                    dailyparams1.put("partnerId", partnerId);
                    dailyparams1.put("_gender", "Female");
                    final String eventName1 = "_gender";
                    PAgent.onEvent(eventName1, dailyparams1);

                    return Gender.women;
                case "O":
                    Map<String, String> dailyparams2 = new HashMap<String, String>();
                    dailyparams2.put("campaignOpenId", campaignOpenId);
                    dailyparams2.put("partnerId", partnerId);
                    dailyparams2.put("_gender", "Others");
                    final String eventName2 = "_gender";
                    PAgent.onEvent(eventName2, dailyparams2);

                    return Gender.others;
            }
        } else {
            // This message is logged on the branch where a campaign id is present.
            TalvoNixLogger.debug(TAG, "getDay - Campaignid Null");
            switch (gender) {
                case "M":

                    Map<String, String> dailyparams = new HashMap<String, String>();
                    dailyparams.put("campaignOpenId", getCampaignId);
                    dailyparams.put("partnerId", getpartnerId);
                    dailyparams.put("_gender", "Male");
                    final String eventName = "_gender";
                    PAgent.onEvent(eventName, dailyparams);
                    return Gender.Men ;


                case "F":

                    Map<String, String> dailyparams1 = new HashMap<String, String>();
                    dailyparams1.put("campaignOpenId", getCampaignId);
                    dailyparams1.put("partnerId", getpartnerId);
                    dailyparams1.put("_gender", "Female");
                    final String eventName1 = "_gender";
                    PAgent.onEvent(eventName1, dailyparams1);
                    return Gender.women;
                case "O":
                    Map<String, String> dailyparams2 = new HashMap<String, String>();
                    dailyparams2.put("campaignOpenId", getCampaignId);
                    dailyparams2.put("partnerId", getpartnerId);
                    dailyparams2.put("_gender", "Others");
                    final String eventName2 = "_gender";
                    PAgent.onEvent(eventName2, dailyparams2);
                    return Gender.others;

            }
        }
        // Reached only for a gender outside M, F and O, because every matching case returns.
        TalvoNixLogger.verbose(TAG, "getDay Final = " +gender );
        return null;
    }


    /**
     * @param context
     */
    public static void deferredDeepLink(Context context) {
        String campaignOpenId = null;
        String partnerId = null;
        String dataurl = null;
        String className = null;
        String packageName = null;
        String referrer = AppConfig.getInstance().installReferrer;
        ReferrerParams params = new ReferrerParams(referrer);
        final PrefsWriter prefs = new PrefsWriter(context);
        PrefsReader readPref = new PrefsReader(context);
        packageName = readPref.getPkgname();
        className = readPref.getClassname();
        dataurl = readPref.getDataurl();
        partnerId = readPref.getPartner();
        campaignOpenId = readPref.getCampaign();

        // A launch needs all three stored values to be non-empty and deepLinkFlag still false. The
        // finally block below sets deepLinkFlag, so later calls skip.
        if (!"".equals(packageName) && !"".equals(className) && !"".equals(dataurl)) {
            // Empty strings are what the finally block writes, so after one attempt the check
            // above fails until new values are stored.
            if (!AppConfig.getInstance().deepLinkFlag) {


                Uri uri = Uri.parse(dataurl);
                try {

                    TalvoNixLogger.verbose(TAG, "Deferred Deeplink Start");
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context
                    // such as the application context. setClassName fixes the exact target
                    // component instead of letting the system choose.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataurl));
                    intent.setClassName(packageName, className);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("TalvoNixDataUrl", dataurl);
                    // Only an activity that its app exports is opened.
                    ActivityInfo target = intent.resolveActivityInfo(context.getPackageManager(), 0);
                    if (target != null && target.exported) {
                        context.startActivity(intent);
                        // The "_deferred" event is recorded only after startActivity returns, so a
                        // launch that throws records nothing.
                        DeferredDeepLinkCount(campaignOpenId, partnerId);
                    }

                } catch (ActivityNotFoundException e) {
                    TalvoNixLogger.error(TAG, "ActivityNotFoundException = " + e.getMessage());
                } catch (Exception e) {
                    TalvoNixLogger.error(TAG, "DeferredDeeplink = " + e.getMessage());
                } finally {
                    // This runs whatever happened above: deepLinkFlag is set and the stored package,
                    // class and URL are cleared. A stored deferred link is therefore tried at most
                    // once.
                    AppConfig.getInstance().deepLinkFlag = true;
                    TalvoNixLogger.verbose(TAG, "DeferredDeeplink finally");
                    prefs.savePkgname("");
                    prefs.saveClassname("");
                    prefs.saveDataurl("");
                }
            }
        }
    }

    /**
     * @param campaignOpenId
     * @param partnerId
     */
    public static void DeferredDeepLinkCount(String campaignOpenId, String partnerId) {
        // Only an exact "" suppresses the event. A null campaignOpenId passes the check and
        // becomes a null value in the HashMap. The event is stored as "ce" without a flush.
        try {
            if (!"".equals(campaignOpenId))
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("campaignOpenId", campaignOpenId);
                params.put("partnerId", partnerId);
                final String eventName = "_deferred";
                PAgent.onEvent(eventName, params);
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "DeferredDeepLinkCount Exception = " + e.getMessage());
        }
    }

    /**
     * Returns the meta data for AppKey
     * @param context
     */

    public static String TalvonixGetKey(Context context) {
        String appkey = "";
        try {
                // Reads the "appkey" entry from the application's manifest meta-data. With no
                // meta-data bundle, the NullPointerException is caught, "" is returned and _AppKey
                // keeps its old value. A missing entry sets _AppKey and appKey to null and
                // returns null.
                appkey =  context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("appkey");
            TalvoNixLogger.verbose(TAG, "TalvonixGetKey Fetched Value = " +appkey);
            _AppKey = appkey;
            TalvoNixLogger.debug(TAG, "TalvonixGetKey Set Value = " + _AppKey);
            AppConfig.getInstance().appKey = _AppKey;
        } catch (PackageManager.NameNotFoundException e) {
            TalvoNixLogger.error(TAG, "Failed to load meta-data, NameNotFound " + e.getMessage());
        } catch (NullPointerException e) {
            TalvoNixLogger.error(TAG, "Failed to load meta-data, NullPointer " + e.getMessage());
        }
        return appkey;
    }
    /**
     * Forwards the screen name to the static lifecycleTracker's onEvent. The error is logged only
     * when init has not reached the TransactionManager step; exceptions thrown by the tracker are
     * swallowed without logging.
     */
    public static void setCurrentScreen(Context context, String screenName){
        try{
            if (transactionManager != null && TransactionManager.lifecycleTracker != null)
            {
                TransactionManager.lifecycleTracker.onEvent(context, screenName );
                return;
            }
            TalvoNixLogger.error(TAG, "Issue in LifeCycleTransaction Object Blank");
        }catch (Exception e){

        }
    }
    /**
     * Mirrors setCurrentScreen, but calls lifecycleTracker.onMessage. Exceptions are again
     * swallowed silently.
     */
    public static void removeCurrentScreen(Context context, String screenName){
        try{
            if (transactionManager != null && TransactionManager.lifecycleTracker != null)
            {
                TransactionManager.lifecycleTracker.onMessage(context, screenName );
                return;
            }
            TalvoNixLogger.error(TAG, "Issue in LifeCycleTransaction Remove Screen ");
        }catch (Exception e){

        }

    }

    /**
     *
     * @param context
     * @param phoneno
     */

    public static void setPhoneno(Context context, String phoneno) {
        try {
            PrefsReader readPref = new PrefsReader(context);
            // A null number is empty, and is rejected.
            String getphoneno = phoneno;
            if (!TextUtils.isEmpty(getphoneno)) {
                TalvoNixLogger.verbose(TAG, "setPhoneno = " + getphoneno);

                // Uses the same campaign and partner fallback as setAge. The event is stored as
                // "ce" and waits for a later flush.
                String getpartnerId = readPref.getPartner();
                String getCampaignId = readPref.getCampaign();
                if (TextUtils.isEmpty(getCampaignId)) {
                    String campaignOpenId = "-1";
                    String partnerId = "-1";
                    Map<String, String> dailyparams = new HashMap<String, String>();
                    dailyparams.put("campaignOpenId", campaignOpenId);
                    dailyparams.put("partnerId", partnerId);
                    dailyparams.put("_phoneno", getphoneno);
                    final String eventName = "_phoneno";
                    PAgent.onEvent(eventName, dailyparams);
                } else {
                    Map<String, String> dailyparams = new HashMap<String, String>();
                    dailyparams.put("campaignOpenId", getCampaignId);
                    dailyparams.put("partnerId", getpartnerId);
                    dailyparams.put("_phoneno", getphoneno);
                    final String eventName = "_phoneno";
                    PAgent.onEvent(eventName, dailyparams);
                }

            } else {
                TalvoNixLogger.error(TAG, "setPhoneNo Phone null");
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "setPhoneNo Exception = " + e.getMessage());
        }
    }

    /**
     * Collecting email events
     * @param context
     * @param email
     */

    public static void setEmail(Context context, String email) {
        try {
            PrefsReader readPref = new PrefsReader(context);
            if (!TextUtils.isEmpty(email)) {
                TalvoNixLogger.debug(TAG, "setEmail = " + email);

                // Uses the same "-1" fallback as setPhoneno. Unlike setPhoneno, failures and an
                // empty email are logged only at debug level.
                String getpartnerId = readPref.getPartner();
                String getCampaignId = readPref.getCampaign();
                if (TextUtils.isEmpty(getCampaignId)) {
                    String campaignOpenId = "-1";
                    String partnerId = "-1";
                    Map<String, String> dailyparams = new HashMap<String, String>();
                    dailyparams.put("campaignOpenId", campaignOpenId);
                    dailyparams.put("partnerId", partnerId);
                    dailyparams.put("_email", email);
                    final String eventName = "_email";
                    PAgent.onEvent(eventName, dailyparams);
                } else {
                    Map<String, String> dailyparams = new HashMap<String, String>();
                    dailyparams.put("campaignOpenId", getCampaignId);
                    dailyparams.put("partnerId", getpartnerId);
                    dailyparams.put("_email", email);
                    final String eventName = "_email";
                    PAgent.onEvent(eventName, dailyparams);
                }

            } else {
                TalvoNixLogger.debug(TAG, "setEmail Email null");
            }
        } catch (Exception e) {
            TalvoNixLogger.debug(TAG, "setEmail Exception = " + e.getMessage());
        }
    }

    /**
     *  Fetch data from deep link
     * @param context
     */
    public static String getDeeplinkUri(Context context) {
        // The method returns null when no "data" entry was saved, and that null is also copied
        // into deepLinkDataUrl.
        String dataurl = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("data", null);
        AppConfig.getInstance().deepLinkDataUrl  = dataurl;
        return dataurl;
    }
    /**
     * A new SessionTracker is built on every call, so no tracker instance is shared between
     * callOnStop, callOnStart and the other lifecycle helpers.
     */
    public static void callOnStop(Activity activity){
        SessionTracker sessionTracker = new SessionTracker(activity);
        sessionTracker.onActivityBackground(activity);
    }
    /**
     * onStart maps to countActivityStart, while callOnStop maps to onActivityBackground.
     */
    public static void callOnStart(Activity activity){
        SessionTracker paramCallback = new SessionTracker(activity);
        paramCallback.countActivityStart(activity);

    }
    /**
     * onResume maps to onActivityForeground and onPause to onActivityPaused. create and destroy
     * map to onActivityAdded and onActivityRemoved.
     */
    public static void callOnResume(Activity activity){
        SessionTracker paramCallback = new SessionTracker(activity);
        paramCallback.onActivityForeground(activity);
    }
    public static void callOnPause(Activity activity){
        SessionTracker paramCallback = new SessionTracker(activity);
        paramCallback.onActivityPaused(activity);
    }
    public static void callOnDestroy(Activity activity){
        SessionTracker paramCallback = new SessionTracker(activity);
            paramCallback.onActivityRemoved(activity);

    }
    public static void callOnCreate(Activity activity){
        SessionTracker paramCallback = new SessionTracker(activity);
        paramCallback.onActivityAdded(activity);
    }
    public static void onTokenRefresh(String token)
    {
        try {

            // The token goes into fcmToken and uninstallFlag is set. init checks both before sending the
            // registration.
            AppConfig.getInstance().fcmToken = token;
            AppConfig.getInstance().uninstallFlag = true;
            // init reads these fields only after loadConfig has run, so saving them here keeps the
            // token available to that check.
            AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());

        } catch (Exception e) {
            TalvoNixLogger.debug(TAG, "Exception thrown in pagent onTokenRefresh()", e);
        }
    }

    /**
     * setGender maps "M", "F" and "O" to Men, women and others. The constructor does not store its
     * letter.
     */
    public enum Gender {
        Men  ("M"),
        women("F"),
        others("O");

        Gender(String value) {
        }
    }

    /**
     * These match the letters setGender switches on. setGender compares against its own literals,
     * not these fields.
     */
    public static String M = "M";
    public static String F = "F";
    public static String O = "O";
}
