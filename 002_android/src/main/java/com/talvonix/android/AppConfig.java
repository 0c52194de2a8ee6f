package com.talvonix.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Singleton class to store configuration values
 */
class AppConfig {

    /**
     * Created lazily with no locking, so the first call should come from one thread. All fields
     * are shared mutable state of this one instance.
     */
    private static AppConfig instance;
    private static String logTag = "Config";
    Context appContext;
    Boolean uninstallFlag = false;
    Boolean deepLinkFlag = false;
    String fcmToken = "";
    String advertisingId = "";
    String advertisingIdCheck = "";
    String versionCode;
    String userId = null;
    int dbVersion = 27;
    String encodedAndroidId;
    String appKey = null;
    /**
     * Stays "Organic" unless something assigns it. InstallReferrerHelper saves the referrer's utm
     * source to PrefsWriter, not to this field.
     */
    String channel = "Organic";
    String installReferrer = null;
    Boolean optOut;
    String installSource = "";
    String installTime = "";
    long installEpoch = -1;
    long openTime = -1;
    long referrerClickTime = -1; // Playstore - click on link in seconds
    long installBeginTime = -1; // Playstore first download time in seconds
    Boolean calledBrowser = false;
    long customUniqueTime;
    Boolean isEventAlreadyFired = false;
    Boolean isEventPermFired = false;
    String assists = "";
    int channelId = -1;
    String clickId = "";
    int campaignId = -1;
    String campaignName = "";
    int paid = -1;
    int isFraud = 0;
    String fingerprintId = "";
    String region = "";
    String channelName = "";
    Boolean debugEnabled = true;
    /**
     * In seconds. SessionTracker multiplies it by 1000, so 30 gives a 30000 ms background timeout.
     */
    int sessionTimeout = 30;
    String sessionId = "0";
    int eventCount = 0;
    boolean fcmTokenSent = false;
    Long latitude;
    Long longitude;
    Long sessionStartTime;
    int ecount = 0;
    int ecountCounting = 0;
    int ecountComputing = 0;
    int ecountUnique = 0;
    int ecountUniqueCustom = 0;
    int ecountUniquePermanent = 0;
    int eventCountRevenue = 0;
    boolean reportLocationEnabled;
    boolean isFirstLaunch = false;

    String primaryAppId = "YOUR_APP_ID_1";
    String secondaryAppId = "YOUR_APP_ID_2";
    String tertiaryAppId = "YOUR_APP_ID_3";

    String sdkShutdown = "";

    // Server paths
    String newUserPath = "/intf/a/1/new";
    String logPath = "/intf/a/1/log";
    String fcmTokenPath = "/intf/a/1/fcmtoken";
    String updateGaidPath = "/intf/a/1/updategaid";
    String baseUrl = "http://log2-stg.tracker.example";

    String baseUrlUpdate = "";
    int reinstall = -1;
    String logUploadUrl = "";
    String regUploadUrl = "";

    int sdkStatus;
    String previousVersionCode = "";
    HashSet<String> blockedEvents = new HashSet<>();
    HashMap<String, String> uniqueEvents = new HashMap<>();

    String userName = "";
    String mobile = "";
    String gender = "";
    String dob = "";
    String email = "";
    SessionData sessionInfo;
    TimingInfo activityInfo;
    ActivityFlow activityFlow;
    String appliedReferral = "";
    // Stored in columns custom_one..custom_five; customOne holds the client user id
    String customOne;
    String customTwo;
    String customThree;
    String customFour;
    String customFive;
    String publisher;
    // The IMEI, when allowed and readable
    String imei;

    String deepLinkDataUrl;
    Long lastFlushTime = 0L;

    boolean locationAllowed = false;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public static String getUserId() {
        // Never returns null: a null userId and an empty one both come back as "".
        return TextUtils.isEmpty(getInstance().userId) ? "" : getInstance().userId;
    }

    /**
     * Get version name from package manager
     * Uses PackageInfo.versionName
     *
     * @return Version name string, defaults to "1.0" on error
     */
    public String getAppVersion() {
        // Returned when the package lookup fails. A null versionName from PackageInfo is passed
        // through unchanged.
        String version = "1.0";
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TalvoNixLogger.logException(logTag, "getAppVersion Exception = ", e);

        }
        return version;
    }

    /**
     * Get version code from package manager and persist it
     * Uses PackageInfo.versionCode
     * Saves to PrefsWriter
     *
     * @param context Application or Service context
     * @return Version code string, defaults to "1" on error
     */
    public String getAppVersionCode(Context context) {
        String version = "1";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = String.valueOf(pInfo.versionCode);
            // The code is assigned before saving, so if saving throws, the real code is still
            // returned.
            new PrefsWriter(context).saveVersionCode(version);
        } catch (Exception e) {
            TalvoNixLogger.logException(logTag, "getAppVersionCode Exception = ", e);
        }
        // Runs on both paths, so versionCode is "1" after a failed lookup.
        versionCode = version;
        return version;
    }

    /**
     * Get Android device ID
     * Retrieves Settings.Secure.ANDROID_ID and Base64 encodes it
     * Stores encoded ID in AppConfig.encodedAndroidId
     *
     * @return Base64 encoded device ID, or empty string if not found
     */
    public String getDeviceId() {
        String deviceId = "";
        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ID resets encodedAndroidId to "" and returns "". An encoding failure
        // returns "" but leaves encodedAndroidId as it was.
        if (TextUtils.isEmpty(androidId)) {
            AppConfig.getInstance().encodedAndroidId = "";
        } else {
            try {
                byte[] data = null;
                data = androidId.getBytes("UTF-8");
                // NO_WRAP keeps the ID on one line, with no trailing line break.
                deviceId = Base64.encodeToString(data, Base64.NO_WRAP);
                AppConfig.getInstance().encodedAndroidId = deviceId;
            } catch (Exception e) {
                TalvoNixLogger.error(logTag, "getDeviceId Exception = " + e.getMessage());
            }
        }
        return deviceId;
    }

    /**
     * Convert integer to binary string representation
     *
     * @param value Integer value to convert
     * @return Binary string (e.g., "1010" for 10)
     */
    public static String toBinary(int value) {
        // Util method for convert to binary
        TalvoNixLogger.verbose(logTag, "Call convertIntoBinary");
        // Negative values give the full 32-digit two's-complement form, so -1 gives 32 ones. Zero
        // gives "0".
        return Integer.toBinaryString(value);
    }

    /**
     * Extract a specific bit from an integer
     *
     * @param value    Integer value
     * @param position Bit position (0-based)
     * @return Bit value (0 or 1) at the specified position
     */
    public static int getBit(int value, int position) {
        // Arithmetic shift: value 10 (1010) gives 1 at position 1 and 0 at position 2. Java uses
        // only the low 5 bits of position, so 32 acts like 0, and 31 returns the sign bit.
        return ((value >> position) & 1);
    }
}
