package com.talvonix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.HashSet;

/**
 * One shared instance holds SDK state. It is created lazily by getInstance.
 */
class SdkConfig {
    private static SdkConfig instance;

    /**
     * Returns "" rather than null when no user id is set.
     */
    public static String getUserId() {
        return TextUtils.isEmpty(getInstance().userId) ? "" : getInstance().userId;
    }

    /**
     * GET SHARED INSTANCE METHOD
     *
     * @return instance of SdkConfig
     */
    public static SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    /**
     * SDK VERSION
     */
    final String sdkVersion = "4.1.2";

    String advertisingId;

    /**
     * BASE64 ENCODED ANDROID ID
     */
    String androidId;

    /**
     * CURRENT APPLICATION CONTEXT
     */
    Context context;

    Long lastLaunchTime;

    /**
     * SESSION START TIME
     */
    Long sessionStartTime;

    String appKey = null;

    String channel = "Organic";

    String installReferrer = null;

    String advertisingIdCheck;

    Boolean optOut;

    /**
     * SHOW LOGS IN LOGCAT
     */
    Boolean debugEnabled;

    Long lastUploadTime;

    String fcmToken;

    String installSource;

    String installTime;

    String customFour;

    String customFive;

    boolean initialized;

    long openTime;
    long lastPauseMillis;
    long lastResumeMillis;

    int launchCount;

    long sessionId;

    /**
     * SECONDS IN BACKGROUND AFTER WHICH A NEW SESSION IS CREATED
     */
    int sessionTimeoutSeconds;

    /**
     * CURRENT SESSION WORKS FOR ACTIVITY TRACKING
     */
    Session currentSession;

    /**
     * CURRENT FLOW WORKS FOR ACTIVITY TRACKING
     */
    FlowInfo currentFlow;

    /**
     * CURRENT ACTIVITY WORKS FOR ACTIVITY TRACKING
     */
    SessionRecord currentPage;

    HashSet<String> blockedEvents;

    HashMap<String, String> uniqueEvents;

    Long eventCount;

    Boolean isNewUser;
    Boolean isLoggedIn;

    int channelId;

    String clickId;

    int campaignId;

    Boolean paidUser;

    String campaignName;

    int sessionCount;

    int errorCount;

    int crashCount;

    Boolean uninstallFlag;

    Boolean crashed;

    Boolean isTest;

    int pageCount;

    int screenCount;

    /**
     * LOG URL WORKS FOR UPLOADING LOG
     */
    String logUrl;

    int paid;

    int batchCount;

    int uploadCount;

    boolean fcmTokenSent;

    String customOne;
    String customTwo;
    String customThree;
    String imei;

    String userAgent;

    /**
     * User ID
     */
    String userId;

    /**
     * Constructor of SdkConfig
     */
    private SdkConfig() {

        // Init Values
        appKey = null;

        channel = "Organic";
        installReferrer = null;
        // The URL is built once from PAgent._AppKey when the instance is constructed. A later
        // change to that key does not change logUrl.
        logUrl = "https://" + PAgent._AppKey + ".sdk-backend.example/intf/a/1/log";

        // Debug logging is on unless turned off later.
        debugEnabled = true;
        // Read by SessionTracker: 30 means more than 30000 ms in the background before a new
        // session starts.
        sessionTimeoutSeconds = 30;
        initialized = false;
        blockedEvents = new HashSet<>();
        uniqueEvents = new HashMap<>();
        eventCount = 0L;
        uninstallFlag = false;
        crashed = false;
        paidUser = false;
        paid = -1;

        advertisingId = "";

        fcmToken = "";
        advertisingIdCheck = "";
        installSource = "";
        installTime = "";


        // -1 means no timestamp recorded yet.
        openTime = -1;
        lastPauseMillis = -1;
        lastResumeMillis = -1;

        isNewUser = false;
        isLoggedIn = false;
        isTest = false;

        channelId = -1;
        clickId = "";
        campaignId = -1;

        campaignName = "";

        sessionCount = 0;
        crashCount = 0;
        errorCount = 0;
        pageCount = 0;
        screenCount = 0;
        batchCount = 0;
        uploadCount = 0;
        fcmTokenSent = false;
        launchCount = 0;

        customOne = "";
        customTwo = "";
        customThree = "";
        imei = "";
        customFour = "";
        customFive = "";
        userAgent = "";
        androidId = "";
    }

    /**
     * GET APP VERSION FROM PACKAGE MANAGER
     *
     * @return app version (format 1.0)
     */
    public String getAppVersion() {
        // "1.0" is returned only when the package lookup throws NameNotFoundException. context
        // must already be set.
        String app_version = "1.0";

        try {
            app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException("fail to get app version", e);
        }
        return app_version;
    }

    /**
     * GET DEVICE UNIQUE DEVICE ID
     *
     * @return BASE64 ENCODED ANDROID ID
     */
    public String getDeviceId() {
        // context must already be set. This call sits outside the try, so its failures reach the
        // caller.
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // NO ANDROID Id available, better return empty Id
        if (TextUtils.isEmpty(androidId)) {
            SdkConfig.getInstance().androidId = "";
            return "";
        }

        // Convert to base64
        try {
            byte[] androidBytes = androidId.getBytes("UTF-8");
            // NO_WRAP keeps the encoded text on one line, with no trailing line break.
            String uuidBase64 = Base64.encodeToString(androidBytes, Base64.NO_WRAP);

            SdkConfig.getInstance().androidId = uuidBase64;
            return uuidBase64;
        } catch (Exception e) {
            Logger.logError("getDeviceId " + e.getMessage());
        }
        // The cached androidId is left unchanged on this path.
        return "";
    }
}
