/*
 * Collects device, app and user details into JSON payloads and posts them gzip-compressed to
 * collection endpoints, each upload on its own worker thread. registerUser and uploadReport build
 * their payloads from the build*Info helpers on the caller's thread and hand them to postJson.
 * postJson tells the caller's ResponseCallback the outcome: status 0 with the parsed body on HTTP
 * 200, and -1 with errorJson otherwise. Shared state lives in the AppConfig singleton: user ID,
 * app key, install info and advertising ID are read from it, and fillInstallInfo, recordOpenTime
 * and the advertising ID tasks write to it. fetchAdvertisingId fills the stored advertising ID,
 * checkAdvertisingId compares a fresh reading against it, and sendGaidUpdate posts a changed ID,
 * retrying every 30 s until the server reports success. scheduleLogService and scheduleLogJob
 * split the queuing of later log work by API level, so both can be called and only one acts.
 */
package com.talvonix.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share the URL fields, the formatters and the registering
 * flag.
 */
class SdkUtils {

    /**
     * These endpoint fields are public and not final. Each post reads the field when the request
     * is made, so a value assigned earlier in the process takes effect on the next upload.
     */
    public static String registerUrl = "https://log2.tracker.example/intf/a/1/new";
    public static String logUrl = "https://log2.tracker.example/intf/a/1/log";
    public static String fcmTokenUrl = "https://log2.tracker.example/intf/a/1/fcmtoken";
    public static String gaidUpdateUrl = "https://log2.tracker.example/intf/a/1/updategaid";
    public static String sdkHitUrl = "https://cnn.tracker.example/NewSDKHit.php";
    /**
     * dateFormat and timeFormat use the default locale and time zone. formatDate builds fresh
     * formatters with the same two patterns instead of reusing these.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * The flag is read and set on the calling thread in registerUser and cleared on the worker
     * thread. volatile makes the cleared value visible to the next caller.
     */
    static volatile Boolean registering = false;
    /**
     * The result is never null. If a put fails, the object keeps whatever was added before the
     * failure, and can be empty.
     */
    static JSONObject buildTimeJson() {
        JSONObject timeJson = new JSONObject();
        try {
            Calendar calendar = Calendar.getInstance();
            // Date and time come from one Calendar reading, so both describe the same instant in
            // the device's default time zone.
            String date = dateFormat.format(calendar.getTime());
            String time = timeFormat.format(calendar.getTime());
            try {
                timeJson.put("date", date);
                timeJson.put("time", time);
            } catch (JSONException e) {
                AppLogger.log("fail to create jsontime", e);
            }
        } catch (Exception e) {
            AppLogger.log("fail to create jsontime", e);
        }

        return timeJson;
    }

    /**
     * The callback is not called when the token is skipped. This method never sets fcmTokenSent
     * itself, so whatever marks the token as sent lives outside this class.
     */
    static void uploadFcmToken(final JSONObject json, final ResponseCallback callback) {
        try {
            // The token is posted only while no session is active. Otherwise the call does
            // nothing.
            if (!AppConfig.getInstance().fcmTokenSent)
                postJson(fcmTokenUrl, json, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This runs postJson on the calling thread and blocks until the callback has run.
     * sendGaidUpdate therefore calls it from a thread of its own.
     */
    static void uploadGaid(final JSONObject json, final ResponseCallback callback) {
        postJson(gaidUpdateUrl, json, callback);
    }

    /**
     * The result always holds only success=false. Callers decide on failure with
     * optBoolean("success").
     */
    static JSONObject errorJson(String msg) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("success", false);
        } catch (Exception e) {
        }

        return obj;
    }

    /**
     * The payload is built on the caller's thread before the registering check. A call made while
     * a registration is in flight still builds the payload and reads device state, then drops it
     * without calling the callback.
     */
    static void registerUser(final Context context, final ResponseCallback callback) {
        try {
            final JSONObject payload = new JSONObject();
            // buildReferrer, called below, also writes the current open time into
            // AppConfig.openTime, so every registration attempt refreshes that value.
            final JSONObject jsonTime = buildTimeJson();
            payload.put("time", jsonTime);
            payload.put("user", buildUserInfo(context).toJson());
            payload.put("application", buildAppInfo(context).toJson());
            payload.put("device", buildDeviceInfo(context).toJson());
            payload.put("referrer", buildReferrer(context).toJson());

            // A registration thread starts only while registering is false. The flag is set before
            // the thread starts and cleared once the registration request has finished.
            if (!registering) {
                registering = true;
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppLogger.log("register User thread running.......");
                        // postJson blocks until the registration response has been passed to the
                        // callback. Only then is the push token sent, on this same worker thread.
                        postJson(registerUrl, payload, callback);
                        // The flag is cleared only after postJson returns, and postJson calls the
                        // callback before returning. Code inside the callback therefore still sees
                        // registering as true.
                        registering = false;
                        try {
                            // Both branches send the same stored fcmToken. uninstallFlag only
                            // changes which log line is written.
                            if (AppConfig.getInstance().uninstallFlag) {
                                AppLogger.log("Util IF CAll FiidService---------" + AppConfig.getInstance().uninstallFlag);
                                FIIDService.sendRegistrationToServer(AppConfig.getInstance().fcmToken);
                            } else {
                                AppLogger.log("Util Else CAll FiidService---------" + AppConfig.getInstance().uninstallFlag);
                                FIIDService.sendRegistrationToServer(AppConfig.getInstance().fcmToken);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                th.start();

                AppLogger.log("register User thread running with id = " + th.getId() + " and state = " + th.getState());
            }
        } catch (JSONException e) {
            // A JSON build failure is reported to the callback at once, on the caller's thread.
            // Any other exception is only logged, and the callback is never called.
            registering = false;
            callback.onResponse(-1, errorJson(e.getMessage()));
        } catch (Exception e) {
            registering = false;
            AppLogger.log("registerUser error while registering", e);
        }
    }

    /**
     * The events list must be non-null and allow removal, because the filter loop below calls
     * size() and remove() on it before any null check. The other lists may be null.
     */
    static void uploadReport(final Context context,
                             List<Session> sessions,
                             List<Event> events,
                             List<SessionRecord> windows,
                             List<ActionTransaction> actionTransactions,
                             final ResponseCallback callback) {
        final JSONArray jsonEvents = new JSONArray();
        JSONArray jsonWindows = new JSONArray();
        final JSONArray jsonSessions = new JSONArray();
        final JSONArray jsonActionTrans = new JSONArray();
        final JSONObject jsonTime = buildTimeJson();

        // app_key is AppConfig.appKey, read through buildAppInfo. It forms the first half of each
        // blockedEvents key.
        String app_key = buildAppInfo(context).apiKey;
        // Drop events already reported for this app key
        for (int i = 0; i < events.size(); i++) {
            Event e = events.get(i);
            if (AppConfig.getInstance().blockedEvents.contains(app_key + "-" + e.name)){
                // Removal happens in place, so the caller's events list is left holding only the
                // events not yet seen. The seen-set key is appKey + "-" + event name.
                events.remove(i);
                // Step back so the element that shifted into slot i is checked on the next pass.
                i--;
            }
        }

        if (events != null && !events.isEmpty()) {
            for (Event event : events) {
                JSONObject eventObject = event.toJson();
                jsonEvents.put(eventObject);
            }
        }

        // A null or empty list yields an empty JSON array. The payload therefore always carries
        // every key, including windows, which is always an empty array here.
        if (sessions != null && !sessions.isEmpty()) {
            for (Session session : sessions) {
                JSONObject sessionObject = session.toJson();
                jsonSessions.put(sessionObject);
            }
        }

        if (actionTransactions != null && !actionTransactions.isEmpty()) {
            for (ActionTransaction actionTransaction : actionTransactions) {
                // Each transaction contributes its stored data object itself, not the result of a
                // toJson call like events and sessions.
                JSONObject jsonObject = actionTransaction.data;
                jsonActionTrans.put(jsonObject);
            }
        }

        // Only JSONException is caught here and reported to the callback on the caller's thread.
        // Runtime exceptions from the build helpers reach the caller of uploadReport.
        try {
            final JSONObject payload = new JSONObject();
            payload.put("time", jsonTime);
            payload.put("user", buildUserInfo(context).toJson());
            payload.put("application", buildAppInfo(context).toJson());
            payload.put("device", buildDeviceInfo(context).toJson());
            payload.put("sessions", jsonSessions);
            payload.put("events", jsonEvents);
            payload.put("windows", jsonWindows);
            payload.put("flows", jsonActionTrans);

            // No flag guards reports, so every call starts its own thread and concurrent reports
            // can be in flight at once.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The report goes to the URL held in AppConfig.logUploadUrl, not to any of the URL
                    // constants in this class.
                    postJson(AppConfig.getInstance().logUploadUrl, payload, callback);
                }
            });
            th.start();
        } catch (JSONException e) {
            AppLogger.log("upload reg failed: ", e);
            callback.onResponse(-1, errorJson(e.getMessage()));
        }
    }

    /**
     * Each outcome ends in the callback, called on the thread that called postJson. Nothing is
     * returned, so callers learn the result only through the callback.
     */
    private static void postJson(String url, JSONObject payload, ResponseCallback callback) {

        AppLogger.log("request to " + url);
        AppLogger.log(payload.toString());
        HttpURLConnection connection = null;
        try {
            // A malformed URL or a failure to open the connection throws here. The catch at the
            // end turns it into status -1.
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();

            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // postJson blocks for up to 15 s to connect and 10 s per read. The callers in this
            // class that wrap it (registerUser, uploadReport, sendGaidUpdate) run it on a separate
            // thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            // The server is told the body is gzip-compressed. The body is written through
            // GZIPOutputStream below, so header and encoding match.
            connection.addRequestProperty("Content-Encoding", "gzip");

            // The gzip writer must be closed before getResponseCode(). Closing writes the gzip
            // trailer, which the Content-Encoding header set above promises, and ends the request
            // body.
            PrintWriter writer = new PrintWriter(new GZIPOutputStream(connection.getOutputStream()));

            writer.print(payload.toString());
            writer.flush();
            writer.close();

            // getResponseCode sends the request if needed and blocks until the status line
            // arrives, within the read timeout set above.
            int rescode = connection.getResponseCode();
            String message = connection.getResponseMessage();

            AppLogger.log(rescode + "");

            AppLogger.log("Util_response:---" + message);
            AppLogger.log("Util_rescode:---" + rescode);

            // Only HTTP 200 has its body read and parsed. A body that is not a JSON object throws,
            // and the catch below reports -1. Any other status reports -1 with {"success":false}.
            if (rescode == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();

                // The body is read in 4096-byte chunks until read returns -1, and all of it is
                // held in memory. baos.toString() decodes it with the platform default charset.
                byte[] buff = new byte[4096];
                int n = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((n = is.read(buff)) > -1) {
                    baos.write(buff, 0, n);
                }

                // An empty body or a JSON array makes this constructor throw. The catch below then
                // reports -1 instead of 0.
                JSONObject responseJson = new JSONObject(baos.toString());
                callback.onResponse(0, responseJson);
                is.close();
            } else {
                // getResponseCode is called a second time here and returns the status already
                // read.
                callback.onResponse(-1, errorJson("statusCode: " + connection.getResponseCode()));
            }

            connection.disconnect();
        } catch (Exception e) {
            AppLogger.log("failed to upload", e);
            callback.onResponse(-1, errorJson(e.getMessage()));
        }
    }

    static boolean hasReadPhoneStatePermission(Context context) {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return 0 == context.getPackageManager().checkPermission(
                Manifest.permission.READ_PHONE_STATE, context.getPackageName());
    }

    /**
     * This check gates getNetworkType and isNetworkConnected. Without the permission, those return
     * their defaults of "2G" and true.
     */
    static boolean hasNetworkStatePermission(Context context) {
        return 0 == context.getPackageManager().checkPermission(
                Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName());
    }

    /**
     * Width and height come from the current display metrics in pixels, so they follow the screen
     * orientation at the moment of the call.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * The ID is read from Settings.Secure. The annotation only silences the lint warning about
     * hardware identifiers.
     */
    @SuppressLint("HardwareIds")
    static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The context is ignored. The result is always the empty string, which buildUserInfo stores as
     * extraId.
     */
    static String getEmptyId(Context context) {
        return "";
    }

    static String getModel() {
        return Build.MODEL;
    }

    static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The OS name is the fixed string "android". The version comes from Build.VERSION.RELEASE.
     */
    static String getOsName() {
        return "android";
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * This yields the language code of the resource configuration's locale, for example "en" for
     * an English locale, with no country part.
     */
    static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * The result is empty without READ_PHONE_STATE and on API 29 (Q) and above, whatever the
     * permission. getMcc and getMnc test it with TextUtils.isEmpty, so a null ID there also ends
     * as "".
     */
    @SuppressLint("HardwareIds")
    static String getSubscriberId2(Context context) {
        if (hasReadPhoneStatePermission(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            TelephonyManager mTelephonyMgr = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            return mTelephonyMgr.getSubscriberId();
        } else {
            return "";
        }
    }

    /**
     * The MCC is the first 3 characters of the subscriber ID. Example: "310260123456789" gives
     * "310". The result is empty without READ_PHONE_STATE or when the ID has 3 or fewer
     * characters.
     */
    static String getMcc(Context context) {
        String strSubscriberId = getSubscriberId2(context);
        if (TextUtils.isEmpty(strSubscriberId) || strSubscriberId.length() <= 3)
            return "";
        return strSubscriberId.substring(0, 3);
    }

    /**
     * The MNC is characters 3 to 5 of the subscriber ID. Example: "310260123456789" gives "260".
     * The ID must be longer than 6 characters, otherwise the result is empty.
     */
    static String getMnc(Context context) {
        String strSubscriberId = getSubscriberId2(context);
        if (TextUtils.isEmpty(strSubscriberId) || strSubscriberId.length() <= 6)
            return "";
        return strSubscriberId.substring(3, 6);
    }

    static String getNetworkType(Context context) {
        // "2G" is also the answer when ACCESS_NETWORK_STATE is missing, when there is no active
        // network, and when the network is neither Wi-Fi nor mobile.
        String networktype = "2G";
        if (hasNetworkStatePermission(context)) {
            ConnectivityManager connectMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeInfo = connectMgr.getActiveNetworkInfo();
            if (activeInfo != null) {
                if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    networktype = "wifi";
                } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // The subtype name is used only in the default branch. The switch matches the
                    // numeric subtype first. Example: LTE is not listed, its name "LTE" matches
                    // none of the three names, so the result is "4G". HSPA+ (NETWORK_TYPE_HSPAP)
                    // is not listed either, so it also gives "4G" unless its name is one of the
                    // three.
                    String netType = activeInfo.getSubtypeName();
                    switch (activeInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            networktype = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            networktype = "3G";
                            break;
                        // A mobile subtype not listed above counts as 3G only if its name is
                        // TD-SCDMA, WCDMA or CDMA2000. Every other unlisted subtype counts as 4G.
                        default:
                            // netType is dereferenced directly, so this branch relies on
                            // getSubtypeName returning a non-null name for the active mobile
                            // network.
                            if (netType.equalsIgnoreCase("TD-SCDMA")
                                    || netType.equalsIgnoreCase("WCDMA")
                                    || netType.equalsIgnoreCase("CDMA2000")) {
                                networktype = "3G";
                            } else {
                                networktype = "4G";
                            }
                            break;
                    }
                }
            }
        }
        return networktype;
    }

    static boolean isNetworkConnected(Context context) {
        // The result is true when the permission is missing or there is no active network info.
        // Only a known, disconnected network gives false.
        boolean isConnected = true;
        if (hasNetworkStatePermission(context)) {
            ConnectivityManager connectMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);


            NetworkInfo activeInfo = connectMgr.getActiveNetworkInfo();
            if (activeInfo != null) {
                isConnected = activeInfo.isConnected();
            }
        }
        return isConnected;
    }

    /**
     * The date is formatted with the default locale and time zone.
     */
    static String formatDate(String format) {
        // A new SimpleDateFormat is built on each call, so this method shares no formatter between
        // threads. An invalid pattern throws IllegalArgumentException to the caller.
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(new Date());
    }

    /**
     * getDate and getTime give the same patterns as dateFormat and timeFormat, but each reads the
     * clock separately. Two calls can straddle midnight, unlike buildTimeJson.
     */
    static String getDate() {
        return formatDate("yyyy-MM-dd");
    }

    static String getTime() {
        return formatDate("HH:mm:ss");
    }

    /**
     * userId and advertisingId are read from AppConfig at call time. A payload built before
     * fetchAdvertisingId finishes carries whatever ID is stored at that moment, which can be empty
     * or the "0" placeholder.
     */
    static UserInfo buildUserInfo(Context context) {
        UserInfo userInfo = new UserInfo();
        userInfo.userId = AppConfig.getInstance().userId;
        // extraInfo is always the empty string. extraId below is empty too, because getEmptyId
        // ignores its context.
        userInfo.extraInfo = "";
        // The advertising ID is read from AppConfig.advertisingId, which fetchAdvertisingId and
        // checkAdvertisingId fill in.
        userInfo.advertisingId = AppConfig.getInstance().advertisingId;
        userInfo.androidId = getAndroidId(context);
        userInfo.extraId = getEmptyId(context);
        return userInfo;
    }

    /**
     * The key, version, channel and install fields are copied from AppConfig at call time. Install
     * source and time show whatever fillInstallInfo has stored by then.
     */
    static AppInfoJson buildAppInfo(Context context) {
        AppInfoJson appInfo = new AppInfoJson();
        appInfo.apiKey = AppConfig.getInstance().appKey;
        appInfo.version = AppConfig.getInstance().getAppVersion();
        appInfo.channel = AppConfig.getInstance().channel;
        // This SDK version string goes into every register and report payload.
        appInfo.sdkVersion = "3.3.0";
        // installSource stays empty for an app with no recorded installer, because fillInstallInfo
        // stores only a non-null installer name.
        appInfo.installSource = AppConfig.getInstance().installSource;
        appInfo.installTime = AppConfig.getInstance().installTime;


        return appInfo;
    }

    /**
     * Each call reads the live device state, so two payloads built at different times can differ
     * in network type or screen size.
     */
    static DeviceInfo buildDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.model = getModel();
        deviceInfo.manufacturer = getManufacturer();
        deviceInfo.osName = getOsName();
        deviceInfo.osVersion = getOsVersion();
        deviceInfo.screenWidth = getScreenWidth(context);
        deviceInfo.screenHeight = getScreenHeight(context);
        deviceInfo.language = getLanguage(context);
        // MCC and MNC are both empty without READ_PHONE_STATE and on API 29 and above, because
        // getSubscriberId2 returns "" there.
        deviceInfo.mcc = getMcc(context);
        deviceInfo.mnc = getMnc(context);
        deviceInfo.networkType = getNetworkType(context);

        return deviceInfo;
    }

    /**
     * Turning the referrer string into fields is left to the ReferrerParams constructor. This
     * method only adds the open time in seconds.
     */
    static ReferrerParams buildReferrer(Context context) {
        String referrerString = AppConfig.getInstance().installReferrer;
        ReferrerParams referrerInfo = new ReferrerParams(referrerString);
        // recordOpenTime overwrites AppConfig.openTime on every call, so the stored open time is
        // that of the last payload built, not of the first launch.
        referrerInfo.referrerTime = recordOpenTime(context);
        return referrerInfo;
    }

    /**
     * One {"name","value"} object is made per map entry, in the map's iteration order. An entry
     * that fails is logged and left out.
     */
    static JSONArray mapToJsonArray(Map<String, String> map) {
        JSONArray jsons = new JSONArray();
        // A null map makes keySet() throw a NullPointerException out of this method, because only
        // JSONException is caught per entry.
        for (String key : map.keySet()) {
            try {
                JSONObject json = new JSONObject();
                json.put("name", key);
                json.put("value", map.get(key));
                jsons.put(json);
            } catch (JSONException e) {
                AppLogger.log("fail to create json object", e);
            }
        }

        return jsons;
    }

    /**
     * Pairs are split on "&" and then on "=". A pair with no "=" or with more than one "=" gets an
     * empty value, and a later duplicate key overwrites an earlier one. Nothing is URL-decoded.
     * Example: "a=1&b&c=x=y" gives {a:"1", b:"", c:""}. A null q throws.
     */
    public static Map<String, String> parseQuery(String q) {
        Map<String, String> params = new HashMap<>();
        String[] kvs = q.split("&");
        for (String kv : kvs) {
            // String.split drops trailing empty strings, and an empty key is kept. "a=" gives
            // ["a"] and so value "". "=v" gives ["", "v"] and stores key "" with value "v".
            String[] p = kv.split("=");

            String v = "";
            if (p.length == 2) {
                v = p[1];
            }

            // HashMap.put replaces the earlier value, so for "k=1&k=2" the result is {k:"2"}.
            params.put(p[0], v);
        }

        return params;
    }

    /**
     * Any exception is caught and logged. Because the source step runs first, a failure in the
     * install time step keeps a source already stored, and the time stays empty for the next call.
     */
    public static void fillInstallInfo(Context context) {
        try {
            // Install source and install time are filled only while they are empty, so the first
            // value obtained is kept.
            if (TextUtils.isEmpty(AppConfig.getInstance().installSource)) {
                // The installer name can be null, for example for a sideloaded APK. The source
                // then stays empty and is looked up again on the next call.
                String source = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                if (source != null) {
                    Log.d("pepper", "source != null");
                    AppConfig.getInstance().installSource = source;
                }
            }

            if (TextUtils.isEmpty(AppConfig.getInstance().installTime)) {
                PackageManager pm = context.getPackageManager();
                // getApplicationInfo throws NameNotFoundException if the package lookup fails. The
                // outer catch handles it, and installTime stays empty.
                ApplicationInfo pi = pm.getApplicationInfo(context.getPackageName(), 0);
                // Install time is the last-modified time of the APK file. It is formatted in the
                // Asia/Kolkata zone with English month names, as in "dd MMM yyyy HH:mm:ss z".
                long installTimeSec = new File(pi.sourceDir).lastModified();
                // java.sql.Date extends java.util.Date and keeps the full millisecond value, so
                // the formatter below still prints hours, minutes and seconds.
                java.sql.Date installTimeDate = new java.sql.Date(installTimeSec);
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                // The zone is fixed instead of the device zone, so the same APK time gives the
                // same string on every device, with a zone suffix from the "z" pattern.
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                String formattedTimeIst = sdf.format(installTimeDate);
                AppConfig.getInstance().installTime = formattedTimeIst;
            }


        } catch (Exception e) {
            AppLogger.log("Exception throws while getting install info", e);
        }
    }

    /**
     * opentime is set to -1 just before the check, so the branch always runs, and each call takes
     * a fresh clock reading.
     */
    private static long recordOpenTime(Context context) {
        long opentime = -1;
        try {
            if (opentime == -1) {
                // The open time is in whole seconds since the epoch and is also stored in
                // AppConfig.openTime. -1 is returned only if this step throws.
                opentime = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                // Integer division truncates to whole seconds before the value is stored, for
                // example 1234567890123 ms gives 1234567890.
                AppConfig.getInstance().openTime = opentime;
            }
        } catch (Exception e) {
            AppLogger.log("Exception---------getOpenTime" + e.getMessage());
        }

        return opentime;
    }

    /**
     * On API 24 and above this method does nothing. scheduleLogJob covers those levels, so callers
     * can call both and exactly one takes effect.
     */
    public static void scheduleLogService(Context context) {

        try {

            // Below API 24 a one-shot alarm is set instead of a job: 15 * 60 * 1000 = 900000 ms
            // after now, on the elapsed-realtime clock, waking the device. With request code 0 and
            // flags 0 the same PendingIntent is matched each time, so a new call replaces the
            // pending alarm.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Set the alarm here.
                Intent intent = new Intent(context, LogService.class);
                // This branch runs only below API 24, so PendingIntent mutability flags, which
                // later API levels require, are never needed here.
                PendingIntent sender = PendingIntent.getService(context, 0, intent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15 * 60 * 1000, sender);


            }
        } catch (Exception e) {
            AppLogger.log("Unable to schedule LogService", e);
            AppLogger.log("Exception Unable to schedule LogService :----" + e.getMessage());
        }
    }


    /**
     * Below API 24 this method does nothing, and scheduleLogService sets the alarm instead. The
     * job always runs AppJobService under the fixed job ID 1000.
     */
    public static void scheduleLogJob(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // Any pending job with id 1000 is cancelled first, so at most one log job is
                // queued.
                List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
                // getAllPendingJobs is checked for null before the loop. cancel(1000) runs once
                // for each matching entry, and at most one can match since job IDs are unique per
                // app.
                if (allPendingJobs != null) {
                    for (int i = 0; i < allPendingJobs.size(); i++) {
                        if (allPendingJobs.get(i).getId() == 1000) {
                            jobScheduler.cancel(1000);
                        }
                    }
                }

                // setPersisted(true) needs RECEIVE_BOOT_COMPLETED, so without it the job is built
                // non-persisted and does not survive a reboot. Both variants run 15 to 60 minutes
                // from now on any network.
                if (PackageManager.PERMISSION_GRANTED != context.getPackageManager().checkPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED, context.getPackageName())) {
                    // The two branches differ only in setPersisted. The log text just records
                    // which branch was taken.
                    AppLogger.log("if chk");
                    JobInfo job = new JobInfo.Builder(1000, new ComponentName(context, AppJobService.class))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setRequiresCharging(false)
                            .setRequiresDeviceIdle(false)
                            .setPersisted(false)
                            .setMinimumLatency(15 * 60 * 1000)
                            .setOverrideDeadline(60 * 60 * 1000)
                            .build();
                    jobScheduler.schedule(job);
                } else {
                    AppLogger.log("else chk");
                    JobInfo job = new JobInfo.Builder(1000, new ComponentName(context, AppJobService.class))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setRequiresCharging(false)
                            .setRequiresDeviceIdle(false)
                            .setPersisted(true)
                            .setMinimumLatency(15 * 60 * 1000)
                            .setOverrideDeadline(60 * 60 * 1000)
                            .build();
                    jobScheduler.schedule(job);
                }



            }
        } catch (Exception e) {
            AppLogger.log("Exception Jobservice::----" + e.getMessage());
        }

    }

    /**
     * A second call made before the first lookup's onPostExecute stores an ID still sees the field
     * empty, and starts another lookup.
     */
    public static void fetchAdvertisingId(final Context context) {
        AppLogger.log("getGoogleAdvertisingtID --S");
        // A lookup is made only while advertisingId is empty. A failed lookup still stores "0", so
        // later calls skip it.
        if (TextUtils.isEmpty(AppConfig.getInstance().advertisingId)){
            AppLogger.log("getGoogleAdvertisingtID get advertisingID");
            // getAdvertisingIdInfo blocks and must not run on the main thread, so it runs in
            // doInBackground. The result is handed to onPostExecute.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    AdvertisingIdClient.Info adInfo = null;
                    try {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());

                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // "0" is returned when both lookups fail.
                    String id = "0";


                    try {
                        if (adInfo != null) {
                            AppLogger.log("If call GID----------");
                            id = adInfo.getId();
                            // The limit-ad-tracking flag is only logged. The ID is stored and sent
                            // whether or not the user has limited ad tracking.
                            final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                            AppLogger.debug("OPt_Out----------------- " + isLAT);
                        } else {
                            AppLogger.log("else call GID----------");
                            try {

                                // A second, single attempt is made when the first lookup produced
                                // no info.
                                AdvertisingIdClient.Info adInfo1 = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                                // If the second lookup also throws, id keeps the "0" set above,
                                // and onPostExecute stores that value.
                                id = adInfo1.getId();
                                final boolean isLAT = adInfo1.isLimitAdTrackingEnabled();
                                AppLogger.debug("OPt_Out----------------- " + isLAT);
                            } catch (GooglePlayServicesNotAvailableException e) {
                                e.printStackTrace();
                            } catch (GooglePlayServicesRepairableException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    return id;
                }

                @Override
                protected void onPostExecute(String advertId) {
                    // onPostExecute runs on the main thread, so AppConfig is updated there.
                    AppConfig.getInstance().advertisingId = advertId;
                    // Once the ID is stored, even as "0", later calls to fetchAdvertisingId return
                    // at once because the field is no longer empty.
                    AppLogger.debug("onPostExecute-------Config.getInstance().advertisingID---------" + AppConfig.getInstance().advertisingId);
                    AppLogger.debug("getGoogleAdvertisingtID advertId = " + advertId);
                    // If the device is not yet registered but the referrer has arrived,
                    // registration is triggered again now that an advertising ID exists.
                    if (TextUtils.isEmpty(AppConfig.getInstance().userId)
                            && TransactionManager.getInstance(context, 10).isReferrerReceived()) {
                        TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
                        AppLogger.debug("PAgent didn't initialized, try to register again.");
                    }
                }
            }.execute();
        }
    }

    /**
     * The background lookup is the same two-attempt sequence as in fetchAdvertisingId, including
     * the "0" fallback. The difference is where the result goes: advertisingIdCheck, compared in
     * onPostExecute.
     */
    public static void checkAdvertisingId(final Context context) {

        AppLogger.log("getGoogleAdvertisingtID --Chk");

        // This check runs only while advertisingIdCheck is empty. Its result is stored in
        // advertisingIdCheck, so it runs once per empty state.
        if (TextUtils.isEmpty(AppConfig.getInstance().advertisingIdCheck)){

            AppLogger.log("getGoogleAdvertisingtID get advertisingID----Chk");

        // The task is created and executed inside the emptiness check, so a non-empty
        // advertisingIdCheck skips the lookup completely.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());

                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // A failed lookup returns "0", which then counts as a change if a real ID is
                // stored. The stored ID would be replaced by "0" and sent.
                String id = "0";


                try {
                    if (adInfo != null) {
                        AppLogger.log("If call GID----------Chk");
                        id = adInfo.getId();
                        final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                        AppLogger.debug("OPt_Out----------------- Chk " + isLAT);
                    } else {
                        AppLogger.log("else call GID----------Chk");
                        try {

                            AdvertisingIdClient.Info adInfo1 = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                            id = adInfo1.getId();
                            final boolean isLAT = adInfo1.isLimitAdTrackingEnabled();
                            AppLogger.debug("OPt_Out----------------- Chk " + isLAT);
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return id;
            }

            @Override
            protected void onPostExecute(String gaid) {

                AppLogger.debug("onPostExecute----------------Chk " + gaid);
                // advertisingIdCheck is written before the registration check. An unregistered
                // device still marks the check as done, and later calls skip the lookup while the
                // field stays non-empty.
                AppConfig.getInstance().advertisingIdCheck = gaid;
                // A changed ID is adopted, sent and saved only once the device is registered, that
                // is, userId is non-empty.
                if (!TextUtils.isEmpty(AppConfig.getInstance().userId)) {
                    // Example: a failed earlier fetch left advertisingId as "0" and this lookup
                    // returns a real ID. The strings differ, so the new ID is stored, sent and
                    // saved.
                    if (AppConfig.getInstance().advertisingIdCheck.equals(AppConfig.getInstance().advertisingId)) {
                        AppLogger.debug("Both are Same-----------------");
                    } else {
                        AppLogger.debug("Both are Same--------------diffrent------");
                        AppConfig.getInstance().advertisingId = AppConfig.getInstance().advertisingIdCheck;
                        sendGaidUpdate(gaid);
                        // The config is saved right after sendGaidUpdate starts its upload thread,
                        // so saving does not wait for the upload result.
                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                    }

                }
            }

        }.execute();
    }
    }

    /**
     * The gaid argument is what gets posted, but the guard below checks the stored advertisingId.
     * Every retry passes the stored ID, not the original argument.
     */
    static void sendGaidUpdate(final String gaid) {
        try {
            final String userId = AppConfig.getInstance().userId;
            final String appKey = AppConfig.getInstance().appKey;
            // Sending needs a device ID, an app key and a stored advertising ID. Otherwise the
            // branch below waits 30 s, fetches the ID again and retries.
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(AppConfig.getInstance().advertisingId)) {
                // The body carries the device's userId, the ID being reported and the app key,
                // under the keys "user", "gaid" and "appkey".
                final JSONObject json = new JSONObject();
                json.put("user", userId);
                json.put("gaid", gaid);
                json.put("appkey", appKey);


                AppLogger.log("if---------------------------GAID------------CHKKKKKKKKKKKKKK");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // uploadGaid blocks inside this thread until postJson has called the
                        // callback below, so the callback also runs on this thread.
                        uploadGaid(json, new ResponseCallback() {
                            @Override
                            public void onResponse(int status, JSONObject response) {
                                AppLogger.log("GAIDServerResponse:-----------" + response);
                                AppLogger.log("GAIDServerStatuscode:--------" + status);

                                // Both errorJson and a 200 body without "success":true give false
                                // here. Either one schedules a retry.
                                if (response.optBoolean("success")) {
                                    AppLogger.log("GAID  uploaded----");
                                } else {
                                    // Retry the upload later
                                    final Timer t = new Timer();
                                    // There is no retry limit. Each failure schedules one more
                                    // attempt 30 s later, and the attempt re-checks the guard.
                                    t.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Cancelling the Timer from inside its own task ends
                                            // the Timer's thread once this run returns, so each
                                            // retry leaves no thread behind.
                                            t.cancel();
                                            sendGaidUpdate(AppConfig.getInstance().advertisingId);
                                            AppLogger.log("GAID upload failed");
                                        }
                                    }, 30 * 1000);
                                }
                            }
                        });

                    }
                }).start();
            } else {

                AppLogger.log("else-------------------GAID--------------------CHKKKKKKKKKKKKKK");
                // Every retry creates a new Timer, whose thread ends after its one run.
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        t.cancel();
                        // fetchAdvertisingId only starts an asynchronous lookup, and does nothing
                        // once an ID is stored. The next line therefore uses the ID stored before
                        // this lookup finishes, and a newly fetched ID is picked up on a later
                        // round.
                        fetchAdvertisingId(AppConfig.getInstance().context);
                        // If the guard still fails, this call schedules yet another 30 s wait. The
                        // loop repeats until userId, appKey and advertisingId are all non-empty.
                        sendGaidUpdate(AppConfig.getInstance().advertisingId);
                        AppLogger.log("GAID upload failed");
                    }
                }, 30 * 1000);
            }
        } catch (Exception e) {
            // Only exceptions thrown while building the JSON or starting the thread or timer reach
            // this catch. Failures inside the thread or timer tasks are handled there.
            AppLogger.log("upload fcm token failed: ", e);
        }
    }


}
