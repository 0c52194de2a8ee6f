/*
 * Static helpers for an analytics agent. They build JSON payloads from the AppConfig singleton and
 * from device APIs, post them gzip-compressed to a base URL plus a configured path, and report
 * each result to a ResponseCallback as 0 with the parsed body or -1 with {"success": false}.
 * Registration, log and advertising-id uploads all end in postJson, which is synchronous, so
 * callers wrap it in their own threads, AsyncTasks or Timers. Server replies handled by
 * processSetChangeUrl can redirect the base URL, change the SDK status and add blocked events, and
 * those values feed back into getBaseUrl and uploadLog. Most steps also write AppConfig fields and
 * persist them through AgentDatabase.saveConfig, and registration is serialised by the shared
 * isRegistering flag.
 */
package com.talvonix.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and works on shared singletons (AppConfig, AgentDatabase) rather than on
 * instance state.
 */
class SdkUtils {
/**
 * Shared generator used by generateId to make the random suffix of each id.
 */
private static final Random RANDOM = new Random();
private static String TAG = "Utils";
/**
 * Both formatters use the device's default time zone and locale. createTimeJson feeds their text
 * to parseTimestamp, which reads it back as Asia/Kolkata time, so time_e matches the real instant
 * only when the default zone has the same offset.
 */
public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
public static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
/**
 * Returns {"date": "yyyy-MM-dd", "time": "HH:mm:ss", "time_e": epoch millis}, all taken from a
 * single Calendar instant. Every failure is logged and swallowed, so callers always get an object,
 * possibly missing the keys that were not yet put when the error happened.
 */
static JSONObject createTimeJson() {
    JSONObject jsontime = new JSONObject();
    try {
        Calendar calendar = Calendar.getInstance();
        try {
            long epochMillis = calendar.getTimeInMillis();
            long epochSeconds = epochMillis / 1000;
        } catch (Exception e) {
            try {
                TalvoNixLogger.debug(TAG, ("getOpenTime - Exception = ") + e.getMessage());
            } catch (Exception e2) {
                TalvoNixLogger.logException(TAG, ("createTimeJson Exception = "), e2);
            }
        }
        try {
            // Both strings come from the same calendar.getTime() value, so date and time cannot
            // straddle a second or midnight boundary.
            String date = DATE_FORMAT.format(calendar.getTime());
            String time = TIME_FORMAT.format(calendar.getTime());
            try {
                jsontime.put("date", date);
                jsontime.put("time", time);
                // parseTimestamp gives -1 when the text cannot be parsed, and that -1 is stored as
                // time_e.
                long timestamp = parseTimestamp(date, time);
                jsontime.put("time_e", timestamp);
            } catch (JSONException e) {
                try {
                    TalvoNixLogger.logException(TAG, ("jsontime Exception = "), e);
                } catch (Exception e3) {
                    TalvoNixLogger.logException(TAG, ("createTimeJson Exception = "), e3);
                }
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(TAG, ("createTimeJson Exception = "), e);
        }
    } catch (Exception e) {
        TalvoNixLogger.logException(TAG, ("createTimeJson Exception = "), e);
    }
    return jsontime;
}
/**
 * The default base is an https host built from appKey. baseUrlUpdate replaces it only when it
 * parses as an https URL with a non-empty host, so an empty or malformed stored value can never
 * redirect uploads.
 */
public static String getBaseUrl() {
    String b_url = "https://" + AppConfig.getInstance().appKey + ".talvonix.com";
    if (TextUtils.isEmpty(AppConfig.getInstance().baseUrlUpdate)) {
        TalvoNixLogger.debug(TAG, "Base_url_update is Empty");
    } else if (!isHttpsUrl(AppConfig.getInstance().baseUrlUpdate)) {
        TalvoNixLogger.debug(TAG, "Base_url_update is not an https url");
    } else {
        TalvoNixLogger.debug(TAG, "Base_url_update is not Empty");
        b_url = AppConfig.getInstance().baseUrlUpdate;
    }
    return b_url;
}
private static boolean isHttpsUrl(String value) {
    try {
        URL parsed = new URL(value);
        return "https".equalsIgnoreCase(parsed.getProtocol()) && !TextUtils.isEmpty(parsed.getHost());
    } catch (Exception e) {
        return false;
    }
}
/**
 * Posts the token only while fcmTokenSent is false. Nothing here sets the flag, so repeated calls
 * keep posting until it changes elsewhere. The request runs synchronously on the caller's thread,
 * and postJson reports every outcome through callback.
 */
static void uploadFcmToken( final JSONObject fcmtoken, final ResponseCallback callback) {
    TalvoNixLogger.error(TAG, "fcmUploadToken  = " + AppConfig.getInstance().fcmTokenSent);
    try {
        if (!(AppConfig.getInstance().fcmTokenSent)) {
            postJson(getBaseUrl() + AppConfig.getInstance().fcmTokenPath, fcmtoken, callback);
        } else {
            TalvoNixLogger.error(TAG, "sendFcmtrue == true");
        }
    } catch (Exception e1) {
        e1.printStackTrace();
    }
}
/**
 * Synchronous POST to updateGaidPath. sendGaidToServer calls it from its own worker thread.
 */
static void uploadPayload(final JSONObject postJson, final ResponseCallback callback) {
       postJson(getBaseUrl() + AppConfig.getInstance().updateGaidPath, postJson, callback);
}
/**
 * The object carries only "success": false. Callers such as sendGaidToServer test
 * optBoolean("success"), which is false both here and when a 200 reply lacks that key.
 */
static JSONObject createFailureResponse(String reason) {
    JSONObject failure = new JSONObject();
    try {
        failure.put("success", false);
    } catch (Exception e) {
    }
    return failure;
}
/**
 * The payload (time, user, application, device, referrer) is built on the caller's thread,
 * including the device probes in buildDeviceInfo. Only the POST moves to a new thread.
 */
static void registerUser(final Context context,final ResponseCallback callback) {
    try {
        final JSONObject registerPayload = new JSONObject();
        registerPayload.put("time", createTimeJson());
        registerPayload.put("user", buildUserInfo(context).toJson());
        registerPayload.put("application", buildAppInfo(context).toJson());
        registerPayload.put("device", buildDeviceInfo(context).toJson());
        registerPayload.put("referrer", buildReferrerInfo(context).toJson());
        // Registration starts only when no registration is in flight. Otherwise this returns
        // without calling the callback. The flag is set before start() and cleared once the
        // registration request has finished.
        if ((isRegistering.equals(false))) {
            isRegistering = true;
            Thread registerUser = (new Thread(new Runnable() {
                @Override
                public void run() {
                    TalvoNixLogger.debug(TAG, "registerUser Thread start");
                    // postJson invokes callback synchronously on this worker thread before
                    // returning.
                    postJson(getBaseUrl() + AppConfig.getInstance().newUserPath, registerPayload, callback);
                    // The flag is cleared only after the callback has returned. A registerUser
                    // call made from inside the callback still sees true and returns without
                    // registering.
                    isRegistering = false;
                    try {
                        // Once registration has been posted, the stored FCM token is sent again
                        // whenever uninstallFlag is set.
                        if (AppConfig.getInstance().uninstallFlag == true) {
                            TalvoNixLogger.debug(TAG, "registerUser uninstallFlag = " + AppConfig.getInstance().uninstallFlag);
                            FIIDService.sendRegistrationToServer(AppConfig.getInstance().fcmToken);
                        } else {
                            TalvoNixLogger.debug(TAG, "registerUser uninstallFlag = " + AppConfig.getInstance().uninstallFlag);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }));
            registerUser.start();
            TalvoNixLogger.verbose(TAG, "registerUser thread running with id = " + registerUser.getId() + " and state = " + registerUser.getState());
        }
    } catch (JSONException e) {
        // A JSONException can only come from the put calls above, before the thread exists, so the
        // callback is reported synchronously with -1 and {"success": false}.
        isRegistering = false;
        callback.onResponse(-1, createFailureResponse(e.getMessage()));
    } catch (Exception e1) {
        isRegistering = false;
        TalvoNixLogger.logException(TAG, ("registerUser Exception = "), e1);
    }
}
/**
 * Removes blocked events from eventList in place, so the caller's list is changed. It turns each
 * list into a JSON array, wraps them with identity, device, campaign and misc blocks, and posts
 * the result to logPath on a new thread. Example: with appKey "k1", the entry "k1-purchase" in
 * blockedEvents drops every event named "purchase".
 */
static void uploadLog(final Context context, final List<SessionData> sessions, final List<LogEvent> eventList, final List<TimingInfo> timeList, final List<ActivityFlow> flowList, final ResponseCallback callback) {
    final JSONArray eventJson = new JSONArray();
    final JSONArray timeArray = new JSONArray();
    final JSONArray sessionArray = new JSONArray();
    final JSONArray flowData = new JSONArray();
    final JSONObject jsontime = createTimeJson();
    String appKey = buildAppInfo(context).appKey;
    for (int i = 0; i < eventList.size(); i++) {
        if (AppConfig.getInstance().blockedEvents.contains(appKey + "-" + eventList.get(i).eventName)) {
            eventList.remove(i);
            // Stepping i back after remove re-checks the slot that the next element shifted into.
            // With [a, b] both blocked, a is removed at 0, i goes to -1 and then back to 0, and b
            // is then checked there.
            i--;
        }
    }
    // A null or empty list still yields an empty array, so every key is always present in the
    // payload.
    if (eventList != null && !eventList.isEmpty()) {
        for (LogEvent event : eventList) {
            eventJson.put(event.toJson());
        }
    }
    if (sessions != null && !sessions.isEmpty()) {
        for (SessionData session : sessions) {
            sessionArray.put(session.toJson());
        }
    }
    if (timeList != null && !timeList.isEmpty()) {
        for (TimingInfo window : timeList) {
            timeArray.put(window.toJson());
        }
    }
    if (flowList != null && !flowList.isEmpty()) {
        for (ActivityFlow activityFlow : flowList) {
            // Flows contribute their pageFlow value directly, not a toJson() object like the other
            // lists.
            flowData.put(activityFlow.pageFlow);
        }
    }
    try {
        final JSONObject postJsonObject = new JSONObject();
        postJsonObject.put("time", jsontime);
        postJsonObject.put("user", buildUserInfo(context).toJson());
        postJsonObject.put("application", buildAppInfo(context).toJson());
        postJsonObject.put("device", buildDeviceInfo(context).toJson());
        postJsonObject.put("sessions", sessionArray);
        postJsonObject.put("events", eventJson);
        postJsonObject.put("windows", timeArray);
        postJsonObject.put("flows", flowData);
        postJsonObject.put("campaign", buildCampaignInfo(context).toJson());
        postJsonObject.put("misc", buildMiscInfo(context).toJson());
        // The POST leaves the caller's thread here, so the callback runs on this new thread, not
        // on the thread that called uploadLog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                postJson(getBaseUrl() + AppConfig.getInstance().logPath, postJsonObject, callback);
            }
        }).start();
    } catch (JSONException e) {
        TalvoNixLogger.logException(TAG, ("uploadLog upload Exception "), e);
        // Only payload assembly can fail here. The callback then runs synchronously with -1.
        callback.onResponse(-1, createFailureResponse(e.getMessage()));
    }
}
/**
 * Sends jsonObject as a gzip-compressed POST body, with appkey, sdkVersion, Appversion, userid and
 * deviceId in the query string. An HTTP 200 whose body parses as a JSON object gives callback(0,
 * body). Any other status, an unparsable body or any I/O error gives callback(-1, {"success":
 * false}). Everything happens on the calling thread, which must therefore be allowed to do network
 * I/O.
 */
private static void postJson(String url, JSONObject jsonObject, ResponseCallback callback) {
    HttpURLConnection urlConnection = null;
    try {
        TalvoNixLogger.debug(TAG, ("upload - request to ") + url);
        TalvoNixLogger.debug(TAG, "upload - postJson = " + jsonObject.toString());
        String params = "appkey=" + URLEncoder.encode(AppConfig.getInstance().appKey, "UTF-8") + "&sdkVersion=" + URLEncoder.encode("4.1.13", "UTF-8") + "&Appversion=" + URLEncoder.encode(AppConfig.getInstance().getAppVersion(), "UTF-8") + "&userid=" + URLEncoder.encode(AppConfig.getUserId(), "UTF-8") + "&deviceId=" + AppConfig.getInstance().getDeviceId();
        URL httpUrl = new URL(url + "?" + params);
        urlConnection = (HttpURLConnection) httpUrl.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        // Connecting and reading each have their own 30,000 ms limit, so a stalled request can
        // take about a minute before the catch reports -1.
        urlConnection.setConnectTimeout(30000);
        urlConnection.setReadTimeout(30000);
        // The header tells the server that the body is gzip data, which matches the
        // GZIPOutputStream wrapped around the connection's stream.
        urlConnection.addRequestProperty("Content-Encoding", "gzip");
        PrintWriter out = new PrintWriter(new GZIPOutputStream(urlConnection.getOutputStream()));
        out.print(jsonObject.toString());
        out.flush();
        // Closing the writer finishes the gzip trailer and closes the request stream. The body has
        // to be complete before getResponseCode, which sends the request and waits for the status
        // line.
        out.close();
        int statusCode = urlConnection.getResponseCode();
        String statusCodeString = urlConnection.getResponseMessage();
        TalvoNixLogger.debug(TAG, "Response Code = " + statusCode);
        TalvoNixLogger.verbose(TAG, "Response String = " + statusCodeString);
        // Only exactly 200 counts as success. A 201 or 204 goes to the failure branch.
        if (statusCode == 200) {
            InputStream in = urlConnection.getInputStream();
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream responseData = new ByteArrayOutputStream();
            int read;
            // Reads in 4,096-byte chunks until read returns -1 at end of stream, collecting the
            // whole body before parsing.
            while ((read = in.read(buffer)) > -1) {
                responseData.write(buffer, 0, read);
            }
            // A 200 body that is not a JSON object throws JSONException here, and the catch
            // reports -1 instead.
            JSONObject response = new JSONObject(responseData.toString());
            callback.onResponse(0, response);
            in.close();
        } else {
            callback.onResponse(-1, createFailureResponse("statusCode: " + urlConnection.getResponseCode()));
        }
        // Reached only when no exception occurred. The catch path does not disconnect.
        urlConnection.disconnect();
    } catch (Exception e) {
        TalvoNixLogger.logException(TAG, ("upload Exception = "), e);
        callback.onResponse(-1, createFailureResponse(e.getMessage()));
    }
}
static boolean hasPhoneStatePermission(Context context) {
    // checkPermission on the app's own package reports whether this app currently holds
    // READ_PHONE_STATE.
    return (context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
}
static boolean hasNetworkStatePermission(Context context) {
    // Same check for ACCESS_NETWORK_STATE. getNetworkType and isNetworkConnected skip
    // ConnectivityManager without it.
    return (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
}
static int getScreenWidth(Context context) {
    // Values are in pixels for the current configuration, so width and height swap when the device
    // rotates.
    return context.getResources().getDisplayMetrics().widthPixels;
}
static int getScreenHeight(Context context) {
    return context.getResources().getDisplayMetrics().heightPixels;
}
static String getAndroidId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
}
/**
 * Stores the IMEI in imei only on API 26 to 28 and with READ_PHONE_STATE granted. Otherwise
 * imei keeps its previous value.
 */
public static void fetchImei(Context context) {
    // TelephonyManager.getImei was added in API 26, which sets the lower bound. Index 0 asks for
    // the first SIM slot.
    if (hasPhoneStatePermission(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei(0);
        AppConfig.getInstance().imei = imei;
    }
}
static String getDeviceModel() {
    return Build.MODEL;
}
static String getDeviceManufacturer() {
    return Build.MANUFACTURER;
}
static String getOsName() {
    return "android";
}
static String getOsVersion() {
    return Build.VERSION.RELEASE;
}
static String getLanguage(Context context) {
    return context.getResources().getConfiguration().locale.getLanguage();
}
/**
 * The SIM operator string is MCC followed by MNC, and the first three characters are the MCC.
 * Example: "310260" gives "310". Parsing to int drops leading zeros, and a short, empty or
 * non-numeric operator throws, which leaves "".
 */
static String getMcc(Context context) {
    String mcc = "";
    try {
        mcc = String.valueOf(Integer.parseInt(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator().substring(0, 3)));
    } catch (Exception e) {
    }
    return mcc;
}
/**
 * Everything after the first three characters is the MNC. "310260" gives "260", and "23401" gives
 * "1" because the int parse drops the leading zero.
 */
static String getMnc(Context context) {
    String mnc = "";
    try {
        mnc = String.valueOf(Integer.parseInt(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator().substring(3)));
    } catch (Exception e) {
    }
    return mnc;
}
/**
 * Checks every enabled provider and keeps the fix with the smallest accuracy radius, meaning the
 * most precise one. Example: gps at 20 m beats network at 500 m. Without ACCESS_FINE_LOCATION, or
 * with no cached fix, it returns null.
 */
public static Location getLastKnownLocation(Context context) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    List<String> providers = locationManager.getProviders(true);
    Location bestLocation = null;
    for (String provider : providers) {
        Location l = null;
        // The permission check runs for each provider, so a denied permission just leaves every l
        // null and the method returns null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            l = locationManager.getLastKnownLocation(provider);
        }
        if (l == null) {
            continue;
        }
        if (bestLocation == null
                || l.getAccuracy() < bestLocation.getAccuracy()) {
            bestLocation = l;
        }
    }
    return bestLocation;
}
/**
 * Reads location only when locationAllowed is true. A null location throws inside the try and leaves
 * 0.0. Latitude, longitude and accuracy each query separately, so they can come from different
 * fixes.
 */
public static double getLatitude(Context context) {
    double lat = 0.0;
    if (AppConfig.getInstance().locationAllowed == true) {
        try {
            Double latidude = Double.valueOf(getLastKnownLocation(context).getLatitude());
            String mlatitude = String.valueOf(latidude);
            if (!TextUtils.isEmpty(mlatitude)) {
                lat = latidude;
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "getlatitude Exception = " + e.getMessage());
        }
    }
    return lat;
}
/**
 * Same pattern as getLatitude: 0.0 when location is disallowed or no fix exists.
 */
public static double getLongitude(Context context) {
    double longitude = 0.0;
    if (AppConfig.getInstance().locationAllowed == true) {
        try {
            Double longi = Double.valueOf(getLastKnownLocation(context).getLongitude());
            String longValue = String.valueOf(longi);
            if (!TextUtils.isEmpty(longValue)) {
                longitude = longi;
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "getlongitude Exception = " + e.getMessage());
        }
    }
    return longitude;
}
/**
 * Accuracy is a radius in metres from the same best-fix search. A float is widened to double, and
 * 0.0 means no fix or not allowed.
 */
public static double getLocationAccuracy(Context context) {
    double accuracy = 0.0;
    if (AppConfig.getInstance().locationAllowed == true) {
        try {
            float numAccuracy = getLastKnownLocation(context).getAccuracy();
            String accValue = String.valueOf(numAccuracy);
            if (!TextUtils.isEmpty(accValue)) {
                accuracy = numAccuracy;
            }
        } catch (Exception e) {
            TalvoNixLogger.error(TAG, "getaccuracy Excpetion = " + e.getMessage());
        }

    }
    return accuracy;
}
/**
 * densityDpi is a dots-per-inch bucket, for example 480. On failure it returns 0.
 */
public static int getDeviceDensity(Context context) {
    float value = 0;
    try {
        value = context.getResources().getDisplayMetrics().densityDpi;
    } catch (Exception e) {
        TalvoNixLogger.error(TAG, "getDeviceDensity Excpetion = " + e.getMessage());
    }
    return (int) value;
}
/**
 * Shared between the caller of registerUser and its worker thread. volatile makes the worker's
 * reset visible to later callers.
 */
static volatile Boolean isRegistering = false;
/**
 * AdvertisingIdClient blocks and throws when called on the main thread. Every failure is swallowed
 * and gives 0. It returns 1 only when limit-ad-tracking is on, and it also stores that flag in
 * optOut.
 */
public static int getOptOutStatus(final Context context) {
    int optOutStatus = 0;
    try {
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
        boolean optOutValue = adInfo.isLimitAdTrackingEnabled();
        TalvoNixLogger.error(TAG, ("getOptOut value = ") + optOutValue);
        AppConfig.getInstance().optOut = optOutValue;
        if (AppConfig.getInstance().optOut) {
            optOutStatus = 1;
        }
    } catch (GooglePlayServicesNotAvailableException e) {
         e.printStackTrace();
    } catch (GooglePlayServicesRepairableException e) {
         e.printStackTrace();
    } catch (Exception e) {
         e.printStackTrace();
    }
    return optOutStatus;
}
/**
 * Returns the platform's default WebView user agent, or "" when anything fails, including a
 * VerifyError. WebSettings.getDefaultUserAgent needs API 17. Older devices build a throwaway
 * WebView and destroy it after reading the string.
 */
public static String getUserAgent(Context context) {
    String ua = "";
    try {
        Class.forName("android.os.AsyncTask");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ua = WebSettings.getDefaultUserAgent(context);
            // Replaces the literal sequence backslash, space, slash with a plain slash.
            ua = ua.replace("\\ /", "/");
        } else {
            WebView webview = new WebView(context);
            ua = webview.getSettings().getUserAgentString();
            ua = ua.replace("\\ /", "/");
            webview.destroy();
        }
    } catch (Exception | VerifyError e) {
    }
    return ua;
}
/**
 * The digit alphabet: index 0 to 9 are digits, 10 to 35 uppercase and 36 to 61 lowercase, so a
 * character's position is its base-62 value.
 */
static final char[] ENCODE_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
/**
 * Writes number in base 62, right-aligned and padded with '0'. Example: 125 with length 3 gives
 * 125 % 62 = 1 → '1', then 2 → '2', then '0', so the result is "021". If the number is too large
 * for the length, the leftover value makes it throw IllegalArgumentException.
 */
public static char[] encodeBase62(int number, int outLength) {
    final char[] out = new char[outLength];
    Arrays.fill(out, '0');
    int index = outLength - 1;
    while (index >= 0) {
        out[index] = ENCODE_CHARS[number % 62];
        number /= 62;
        index--;
    }
    if (number > 0) {
        throw new IllegalArgumentException("Invalid encoding length: " + outLength);
    }
    return out;
}
/**
 * Builds an id from the current epoch milliseconds in decimal followed by five base-62 characters.
 * The random value is below 0x0FFFFFFF (268,435,455), which is under 62^5 = 916,132,832, so
 * encodeBase62 never throws here. Example: millis followed by "00021" when the random value is
 * 125.
 */
public static String generateId() {
    StringBuilder b = new StringBuilder();
    int value = RANDOM.nextInt(0x0FFFFFFF);
    long time = System.currentTimeMillis();
    b.append(time);
    b.append(encodeBase62(value, 5));
    TalvoNixLogger.verbose(TAG, "generateId - id = " + b);
    return b.toString();
}
/**
 * Returns "wifi", "2G", "3G" or "4G". Missing permission, no active network and non-Wi-Fi,
 * non-mobile types such as ethernet all report "2G".
 */
static String getNetworkType(Context context) {
    if (!(hasNetworkStatePermission(context))) {
        return "2G";
    }
    String networkType = "2G";
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    if (ni == null) {
        return networkType;
    }
    if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
        networkType = "wifi";
    } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
        String sub_name = ni.getSubtypeName();
        switch (ni.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:// 2G
            case TelephonyManager.NETWORK_TYPE_EDGE:// 2G
            case TelephonyManager.NETWORK_TYPE_CDMA:// 2G
            case TelephonyManager.NETWORK_TYPE_1xRTT:// 2G
            case TelephonyManager.NETWORK_TYPE_IDEN:// 2G
                networkType = "2G";
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:// 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_0:// 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_A:// 3G
            case TelephonyManager.NETWORK_TYPE_HSDPA:// 3G
            case TelephonyManager.NETWORK_TYPE_HSUPA:// 3G
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkType = "3G";
                return "3G";
            // Any mobile subtype not listed above, LTE and newer included, gives "4G" unless its
            // subtype name is TD-SCDMA, WCDMA or CDMA2000.
            default:
                if (sub_name.equalsIgnoreCase("TD-SCDMA") ||
                        sub_name.equalsIgnoreCase("WCDMA") ||
                        sub_name.equalsIgnoreCase("CDMA2000")) {
                    return "3G";
                } else {
                    return "4G";
                }
        }
    }
    return networkType;
}
/**
 * Defaults to true, so it returns false only when the permission is granted, an active network
 * exists and that network reports not connected.
 */
static boolean isNetworkConnected(Context context) {
    boolean isNetworkAvailable = true;
    if (!(hasNetworkStatePermission(context))) {
        return isNetworkAvailable;
    }
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    if (networkInfo != null) {
        isNetworkAvailable = networkInfo.isConnected();
    }
    return isNetworkAvailable;
}
/**
 * Builds a fresh SimpleDateFormat on each call, using the default locale and time zone, and
 * formats the current moment.
 */
static String formatDate(String format) {
    Date d = new Date();
    SimpleDateFormat dateFormat = new SimpleDateFormat(format);
    return dateFormat.format(d);
}
static String getCurrentDate() {
    return formatDate("yyyy-MM-dd");
}
static String getCurrentTime() {
    return formatDate("HH:mm:ss");
}
/**
 * Returns the next count for eventName: the stored count of the last case-insensitive match plus
 * 1. Example: stored 4 gives 5, and no stored record gives 1.
 */
public static int getEventCount(String eventName) {
    int calculateCount = 0;
    List<LogEvent> metrics = AgentDatabase.getInstance().findAllEventCount();
    for (LogEvent metric : metrics) {
        if (metric.eventName.equalsIgnoreCase(eventName)) {
            calculateCount = metric.count;
        }
    }
    calculateCount = calculateCount + 1;
    return calculateCount;
}
/**
 * advertisingId is filled from AppConfig's advertisingId, where fetchAdvertisingId stores the
 * fetched advertising id.
 */
static DeviceIds buildUserInfo(Context context) {
    // id comes from AppConfig.userId, while deviceId is ANDROID_ID read live from Settings.Secure.
    DeviceIds deviceIdInfo = new DeviceIds();
    deviceIdInfo.id = AppConfig.getInstance().userId;//userId
    deviceIdInfo.idfa = "";//iosId
    deviceIdInfo.advertisingId = AppConfig.getInstance().advertisingId;//advertisingId
    deviceIdInfo.deviceId = getAndroidId(context);
    deviceIdInfo.imei = AppConfig.getInstance().imei;
    deviceIdInfo.isFraud = AppConfig.getInstance().isFraud;
    deviceIdInfo.fingerprintId = AppConfig.getInstance().fingerprintId;
    return deviceIdInfo;
}
static AppInfoJson buildAppInfo(Context context) {
    // Every call reads AppConfig afresh, so the payload reflects the values current at send time.
    AppInfoJson appInfoJson = new AppInfoJson();
    appInfoJson.appKey = AppConfig.getInstance().appKey;
    appInfoJson.version = AppConfig.getInstance().getAppVersion();
    appInfoJson.versionCode = AppConfig.getInstance().getAppVersionCode(context);
    appInfoJson.channel = AppConfig.getInstance().channel;
    appInfoJson.packageName = context.getPackageName();
    return appInfoJson;
}
/**
 * Each field is probed live on every call. getOptOutStatus makes a blocking Play services call and
 * also writes AppConfig.optOut, and getUserAgent may create a WebView.
 */
static DeviceInfo buildDeviceInfo(Context context) {
    DeviceInfo deviceJson = new DeviceInfo();
    deviceJson.model = getDeviceModel();
    deviceJson.brand = getDeviceManufacturer();
    deviceJson.os = getOsName();
    deviceJson.osVersion = getOsVersion();
    deviceJson.screenWidth = getScreenWidth(context);
    deviceJson.screenHeight = getScreenHeight(context);
    deviceJson.language = getLanguage(context);
    deviceJson.mcc = getMcc(context);
    deviceJson.mnc = getMnc(context);
    deviceJson.network = getNetworkType(context);
    deviceJson.latitude = getLatitude(context);
    deviceJson.longitude = getLongitude(context);
    deviceJson.accuracy = getLocationAccuracy(context);
    deviceJson.devDensity = getDeviceDensity(context);
    deviceJson.optOut = getOptOutStatus(context);
    deviceJson.userAgent = getUserAgent(context);
    return deviceJson;
}
/**
 * Only channel, click, campaign, publisher, paid and assists come from AppConfig. result,
 * offlineId and attribution are "", currency is "INR" and cost is 0.
 */
static ConversionData buildCampaignInfo(Context context) {
    ConversionData campaignInfoJson = new ConversionData();
    campaignInfoJson.channelId = AppConfig.getInstance().channelId;
    campaignInfoJson.clickId = AppConfig.getInstance().clickId;
    campaignInfoJson.id = AppConfig.getInstance().campaignId;
    campaignInfoJson.name = AppConfig.getInstance().campaignName;
    campaignInfoJson.paid = AppConfig.getInstance().paid;
    campaignInfoJson.result = "";
    campaignInfoJson.publisher = AppConfig.getInstance().publisher;
    campaignInfoJson.offlineId = "";
    campaignInfoJson.currency = "INR";
    campaignInfoJson.cost = 0;
    campaignInfoJson.attribution = "";
    campaignInfoJson.assists = AppConfig.getInstance().assists;
    return campaignInfoJson;
}
/**
 * Copies the five custom slots from AppConfig unchanged.
 */
static CustomData buildMiscInfo(Context context) {
    CustomData customData = new CustomData();
    customData.customOne = AppConfig.getInstance().customOne;
    customData.customTwo = AppConfig.getInstance().customTwo;
    customData.customThree = AppConfig.getInstance().customThree;
    customData.customFour = AppConfig.getInstance().customFour;
    customData.customFive = AppConfig.getInstance().customFive;
    return customData;
}
static ReferrerParams buildReferrerInfo(Context context) {
    // Wraps the stored install referrer value. Its parsing is up to ReferrerParams.
    return new ReferrerParams(AppConfig.getInstance().installReferrer);
}
/**
 * Turns each map entry into {"name": key, "value": value}, in the map's iteration order. Example:
 * {"a": "1"} gives [{"name": "a", "value": "1"}]. An entry whose put fails is logged and left out.
 */
static JSONArray mapToJsonArray(Map<String, String> map) {
    JSONArray jsonArray = new JSONArray();
    for (String key : map.keySet()) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("name", key);
            jso.put("value", map.get(key));
            jsonArray.put(jso);
        } catch (JSONException e) {
            TalvoNixLogger.logException(TAG, ("mapToJsonString Exception = "), e);
        }
    }
    return jsonArray;
}
/**
 * Splits on '&' and then '='. Only a pair with exactly two parts keeps its value, and the value is
 * not URL-decoded. "flag" and "a=" both map to "", "a=b=c" maps "a" to "", a repeated key keeps
 * its last value, and an empty query yields {"": ""}.
 */
public static Map<String, String> parseQueryString(String query) {
    Map<String, String> map = new HashMap<>();
    String[] params = query.split("&");
    for (String param : params) {
        String[] pair = param.split("=");
        String value = "";
        if (pair.length == 2) {
            value = pair[1];
        }
        map.put(pair[0], value);
    }
    return map;
}
/**
 * Fills installSource with the installer package name and installTime with the APK file's modification
 * time, each only while still empty. An installer of null leaves installSource untouched.
 */
public static void fillInstallInfo(Context context) {
    try {
        if (TextUtils.isEmpty(AppConfig.getInstance().installSource)) {
            String source = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (source != null) {
                TalvoNixLogger.debug(TAG, "getInstallInfo - source != null");
                AppConfig.getInstance().installSource = source;
            }
        }
        if (TextUtils.isEmpty(AppConfig.getInstance().installTime) == true) {
            final PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = null;
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            // sourceDir is the installed APK's path, and its last-modified time in epoch millis
            // stands in for the install time. File.lastModified returns 0 when the file cannot be
            // read.
            final File appFile = new File(applicationInfo.sourceDir);
            long installed = appFile.lastModified(); //Epoch Time
            // English month names keep the format and the later parse consistent on every device
            // locale. The fixed zone makes the stored text independent of the device zone.
            DateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z",Locale.ENGLISH);
            df.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            String formattedDate = df.format(new java.sql.Date(installed));
            AppConfig.getInstance().installTime = formattedDate;
            // Re-parsing the formatted text truncates to whole seconds. A modification time of
            // …000,123 ms is stored in installEpoch as …000,000.
            Date date = df.parse(formattedDate);
            long epoch = date.getTime();
            AppConfig.getInstance().installEpoch  = epoch;
            TalvoNixLogger.error(TAG,"getInstallInfo - Iepoch = " + epoch);
        }
    } catch (Exception e) {
        TalvoNixLogger.logException(TAG, ("getInstallInfo Exception = "), e);
    }
}
/**
 * Runs once. isFirstLaunch set to true marks that the open time was already recorded, and later calls
 * only log. openTime holds epoch seconds cast to int, which fits while the value stays at or
 * below 2,147,483,647.
 */
public static void recordOpenTime(Context context){
    try {
        if (!AppConfig.getInstance().isFirstLaunch) {
            Calendar calendar = Calendar.getInstance();
            long tempTime = calendar.getTimeInMillis();
            int openTime = (int) (tempTime / 1000);
            // Epoch seconds are cast to int. Example: 1,700,000,000 s fits, while any value above
            // 2,147,483,647 would wrap negative.
            AppConfig.getInstance().openTime = openTime;
            AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());

            AppConfig.getInstance().isFirstLaunch = true;
            // The config is saved once with openTime and again after the flag is set. If an
            // exception hits between the two saves, the open time is stored while the flag stays
            // false.
            AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
        } else {
            TalvoNixLogger.error(TAG, "getOpenTime - isfirstlaunch = " + AppConfig.getInstance().isFirstLaunch);
        }
    }catch (Exception e){
        TalvoNixLogger.debug(TAG, ("getOpenTime Exception = ")+e.getMessage());
    }
}
/**
 * Wipes local state only when the package's version code differs from the one saved in
 * preferences. The previous saved code is kept in previousVersionCode before the database file and
 * preferences are removed.
 */
public static void clearAllData(Context context) {
    int dbdataverion = AppConfig.getInstance().dbVersion;
    TalvoNixLogger.debug(TAG, "clearAllData - dbdataversion = " + dbdataverion);
    PrefsReader prefsReader = new PrefsReader(context);
    PrefsWriter prefsWriter = new PrefsWriter(context);
    int dataresd = prefsReader.getDbVersion();
    TalvoNixLogger.debug(TAG, "clearAllData - ReadPrefrence dataresd = " + dataresd);
    String versionCode;
    String currentVersion;
    // The version code saved at the last wipe is compared with the version code of the running
    // package. Any difference, as strings, triggers the wipe.
    currentVersion = prefsReader.getVersionCode();// previous saved versioncode
    versionCode = AppConfig.getInstance().getAppVersionCode(context);//PackageVersionCode
    if(!versionCode.equals(currentVersion)) {
        TalvoNixLogger.debug(TAG, "Database clear = " +dataresd);
        AppConfig.getInstance().previousVersionCode= currentVersion;
        prefsWriter.saveVersionCode(versionCode);
        // Deletes the agent's database file by name and then empties preferences. The configured
        // dbVersion is then written back so it survives the clear.
        context.deleteDatabase("PepperAgent.db");
        prefsWriter.clear();
        prefsWriter.saveDbVersion(AppConfig.getInstance().dbVersion);
    }
}
/**
 * A null status is stored as 0. Either way the config is saved, and sdkShutdown is then derived
 * from the new value.
 */
public static int setSdkStatus(Integer val) {
    if (val != null) {
        AppConfig.getInstance().sdkStatus = val;
        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
        updateSdkStatusCode();
    } else {
        AppConfig.getInstance().sdkStatus = 0;
        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
        updateSdkStatusCode();
    }
    return AppConfig.getInstance().sdkStatus;
}
/**
 * Reads the sdkStatus already stored in AppConfig, so it must run after sdkStatus is set, as
 * setSdkStatus does.
 */
public static void updateSdkStatusCode() {
    int sdkStatusCode = AppConfig.getInstance().sdkStatus;
    AppConfig.toBinary(sdkStatusCode);
    // sdkShutdown holds the string form of AppConfig.getBit(sdkStatusCode, 7).
    AppConfig.getInstance().sdkShutdown = String.valueOf(AppConfig.getBit(sdkStatusCode, 7));
    AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
}
/**
 * Turns each run of whitespace into one underscore and then lowercases in the default locale.
 * Example: "Add To  Cart" gives "add_to_cart".
 */
public static String normalizeKey(String key) {
    return key.replaceAll("\\s+", "_").toLowerCase();
}
/**
 * Parses "yyyy-MM-dd HH:mm:ss" as Asia/Kolkata time (UTC+05:30) and returns epoch millis, or -1 on
 * a ParseException. Example: "… 05:30:00" there is "… 00:00:00" UTC. SimpleDateFormat is lenient
 * by default, so "25:00:00" rolls into the next day instead of failing.
 */
public static long parseTimestamp(String dateStr, String timeStr) {
    String dateTimeStr = dateStr + " " + timeStr;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
    long timestamp = -1; // Default value in case of error
    try {
        Date date = sdf.parse(dateTimeStr);
        timestamp = date.getTime();
    } catch (ParseException e) {
        e.printStackTrace();
    }
    return timestamp;
}
/**
 * Applies only below API 24, the range in which scheduleJobService does nothing. It sets a
 * one-shot wakeup alarm 900,000 ms (15 min) of elapsed realtime ahead that starts LogService.
 * Reusing request code 0 and the same intent yields an equal PendingIntent, so a new call replaces
 * the pending alarm instead of adding one.
 */
public static void scheduleAlarmService(Context context) {
    try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Intent alarmIntent = new Intent(context, LogService.class);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15 * 60 * 1000, pendingIntent);
        }
    } catch (Exception e) {
        TalvoNixLogger.logException(TAG, ("scheduleAlarmService Exception = "), e);
    }
}
/**
 * Applies only on API 24 and above. It cancels any pending job 1000 and schedules AppJobService
 * again with at least 15 minutes' delay, a one-hour deadline and any network. The job survives a
 * reboot only when RECEIVE_BOOT_COMPLETED is granted, because setPersisted(true) requires that
 * permission.
 */
public static void scheduleJobService(Context context) {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
            if (allPendingJobs != null) {
                for (int i = 0; i < allPendingJobs.size(); i++) {
                    if (allPendingJobs.get(i).getId() == 1000) {
                        jobScheduler.cancel(1000);
                    }
                }
            }
            JobInfo.Builder builder = null;
            // The branches differ only in setPersisted. Both work out to 900,000 ms minimum
            // latency and 3,600,000 ms deadline.
            if (context.getPackageManager().checkPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                TalvoNixLogger.verbose(TAG, "scheduleJobService - RECEIVE_BOOT_COMPLETED Not Granted");
                 builder = new JobInfo.Builder(1000, new ComponentName(context, AppJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setRequiresCharging(false)
                        .setRequiresDeviceIdle(false)
                        .setPersisted(false);
                // Set the minimum latency to 15 minutes (in milliseconds)
                long minLatencyMillis = 900000;
                builder.setMinimumLatency(minLatencyMillis);
                // Run the job within 1 hour even if its constraints are not met (in milliseconds)
                long deadlineMillis = 3600000;
                builder.setOverrideDeadline(deadlineMillis);
            } else {
                TalvoNixLogger.verbose(TAG, "scheduleJobService - RECEIVE_BOOT_COMPLETED Granted");
                 builder = new JobInfo.Builder(1000, new ComponentName(context, AppJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setRequiresCharging(false)
                        .setRequiresDeviceIdle(false)
                        .setPersisted(true);
                // Set the minimum latency to 15 minutes (in milliseconds)
                long minLatencyMillis = 15 * 60 * 1000;
                builder.setMinimumLatency(minLatencyMillis);
                // Run the job within 1 hour even if its constraints are not met (in milliseconds)
                long deadlineMillis = 60 * 60 * 1000;
                builder.setOverrideDeadline(deadlineMillis);
            }
            // Scheduling with the same job id replaces any existing job 1000, so repeated calls
            // keep at most one such job.
            jobScheduler.schedule(builder.build());
        }
    } catch (Exception e) {
        TalvoNixLogger.error(TAG, ("scheduleJobService - Exception = ") + e.getMessage());
    }
}
/**
 * Fetches the advertising id only while advertisingId is empty, trying once more on failure and
 * falling back to "0". onPostExecute runs on the main thread and stores the result in advertisingId.
 * If no userId exists yet and the install referrer has arrived, it triggers registration again.
 */
public static void fetchAdvertisingId(final Context context) {
    TalvoNixLogger.verbose(TAG, "getGoogleAdvertisingtID start");
    if (TextUtils.isEmpty(AppConfig.getInstance().advertisingId)) {
        TalvoNixLogger.debug(TAG, "getGoogleAdvertisingtID - advertisingID is Empty");
        // A new task is defined and started on each call. The empty check happens only before
        // starting, so two calls made before the first result arrives both fetch and both write
        // advertisingId.
        class GetAdvertisingId extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    // This call blocks while Play services answers, which is why it runs in
                    // doInBackground rather than on the main thread.
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // "0" is what onPostExecute stores whenever both attempts fail, which also makes
                // advertisingId non-empty so later calls skip the fetch.
                String advertId = "0";
                try {
                    if (idInfo != null) {
                        TalvoNixLogger.debug(TAG, "getGoogleAdvertisingtID idInfo Not Null");
                        advertId = idInfo.getId();
                        return advertId;
                    } else {
                        TalvoNixLogger.debug(TAG, "getGoogleAdvertisingtID idInfo is NULL ");
                        try {
                            // Second and final attempt. If it throws too, advertId stays "0".
                            advertId = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext()).getId();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return advertId;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return advertId;
                }
            }
            @Override
            protected void onPostExecute(String advertId) {
                // onPostExecute runs on the main thread, so this write happens there.
                AppConfig.getInstance().advertisingId = advertId;
                TalvoNixLogger.debug(TAG, "getGoogleAdvertisingtID onPostExecute advertisingID = " + AppConfig.getInstance().advertisingId);
                TalvoNixLogger.verbose(TAG, "getGoogleAdvertisingtID advertId = " + advertId);
                // A missing userId means registration has not completed. Registration is requested
                // again only if the install referrer has already been received.
                if (TextUtils.isEmpty(AppConfig.getInstance().userId)) {
                    if (TransactionManager.getInstance(context, 10).isInstallReferrerReceived()) {
                        TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
                        TalvoNixLogger.error(TAG, "getGoogleAdvertisingtID PAgent didn't initialized, try to register again.");
                    }
                }
            };
        }
        GetAdvertisingId getAdvertisingtID = new GetAdvertisingId();
        getAdvertisingtID.execute();
    };
}
/**
 * The same fetch, stored in advertisingIdCheck and only while advertisingIdCheck is empty. Once a user is registered and
 * the new id differs from advertisingId, advertisingId adopts it, the change is sent to the server, and
 * the config is saved.
 */
public static void refreshAdvertisingId(final Context context) {
    TalvoNixLogger.debug(TAG, "getGoogleAdvertisingtID Start");
    if (TextUtils.isEmpty(AppConfig.getInstance().advertisingIdCheck)) {
        TalvoNixLogger.debug(TAG, "getGoogleAdvertisingtID advertisingID is Empty");
        // Same two-attempt fetch as fetchAdvertisingId, but the result goes to advertisingIdCheck
        // and is compared, not adopted directly.
        class GetAdvertisingIt extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String advertId = "0";
                try {
                    if (idInfo != null) {
                        TalvoNixLogger.debug(TAG, "getGoogleAdvertisingtIDChk idInfo Not NULL");
                        advertId = idInfo.getId();
                        return advertId;
                    } else {
                        TalvoNixLogger.debug(TAG, "getGoogleAdvertisingtIDChk idInfo NULL");
                        try {
                            advertId = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext()).getId();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return advertId;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return advertId;
                }
            }
            @Override
            protected void onPostExecute(String advertId) {
                TalvoNixLogger.verbose(TAG, "getGoogleAdvertisingtIDChk advertId = " + advertId);
                // Stored even when no user is registered yet, so later calls return early because
                // advertisingIdCheck is no longer empty.
                AppConfig.getInstance().advertisingIdCheck = advertId;
                if (!TextUtils.isEmpty(AppConfig.getInstance().userId)) {
                    if (AppConfig.getInstance().advertisingIdCheck.equals(AppConfig.getInstance().advertisingId)) {
                        TalvoNixLogger.error(TAG, "getGoogleAdvertisingtIDChk onPostExecuteBoth - Same advertisingID");
                    } else {
                        TalvoNixLogger.error(TAG, "getGoogleAdvertisingtIDChk onPostExecute - Different advertisingID");
                        // advertisingId must be updated before sendGaidToServer, which checks
                        // AppConfig.advertisingId to be non-empty, and its retries resend that
                        // same field.
                        AppConfig.getInstance().advertisingId = AppConfig.getInstance().advertisingIdCheck;
                        sendGaidToServer(advertId);
                        // The config is saved right after the upload thread starts, not after the
                        // server confirms.
                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                    }
                };
            };
        }
        GetAdvertisingIt getAdvertisingtID = new GetAdvertisingIt();
        getAdvertisingtID.execute();
    };
}
/**
 * Sends only when userId, appKey and advertisingId are all non-empty. Both the missing-field path
 * and the failed-upload path retry after 30 s with no retry limit. Each retry creates a new Timer
 * and its own thread.
 */
static void sendGaidToServer(String gaid) {
    try {
        final String userId =  AppConfig.getInstance().userId;
        final String appKey =  AppConfig.getInstance().appKey;
        final String advertisingId =  AppConfig.getInstance().advertisingId;
        if(!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(advertisingId))  {
            // The body carries user, gaid, appkey, the app version string and the stored
            // versionCode field.
            final JSONObject postPayload = new JSONObject();
            postPayload.put("user", userId);//userId
            postPayload.put("gaid", gaid);//gaid
            postPayload.put("appkey", appKey);//appkey
            postPayload.put("version", AppConfig.getInstance().getAppVersion());//appVersion
            postPayload.put("versioncode", AppConfig.getInstance().versionCode);//versioncode
            TalvoNixLogger.verbose(TAG, "sendGaidToServer userId, appKey, GAID not NULL");
            // uploadPayload does blocking network I/O, so it runs on a new thread. This lets the
            // method be called from onPostExecute on the main thread.
            Thread send_gaid_thread = (new Thread(new Runnable() {
                @Override
                public void run() {
                    SdkUtils.uploadPayload(postPayload, new ResponseCallback() {
                        @Override
                        public void onResponse(int statusCode, JSONObject response) {
                            TalvoNixLogger.verbose(TAG, "sendGaidToServer - Response = " + response);
                            TalvoNixLogger.debug(TAG, "sendGaidToServer - Statuscode = " + statusCode);
                            // A reply with "success": true is handed to processSetChangeUrl, which
                            // may change the base URL, SDK status or blocked events.
                            if (response.optBoolean("success")) {
                                TalvoNixLogger.debug(TAG, "sendGaidToServer - GAID uploaded");
                                processSetChangeUrl(response);
                            } else {
                                // Each failure starts a new Timer with its own thread. Cancelling
                                // it inside run ends that thread once the single task finishes.
                                Timer sGaidtimer = new Timer();
                                sGaidtimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        sGaidtimer.cancel();
                                        // The retry sends the current AppConfig.advertisingId, not
                                        // the gaid originally passed in.
                                        sendGaidToServer(AppConfig.getInstance().advertisingId);
                                        TalvoNixLogger.error(TAG, "sendGaidToServer - GAID upload failed");
                                    }
                                }, 30 * 1000);
                            }
                        }
                    });
                }
            }));
            send_gaid_thread.start();
        } else{
            TalvoNixLogger.debug(TAG, "sendGaidToServer userId, appKey, GAID not NULL");
            // With a field missing, it waits 30 s, asks fetchAdvertisingId for an id (a no-op once
            // one is stored) and tries again. The fetch is asynchronous, so the immediate retry
            // reads advertisingId before that fetch can finish, and a newly fetched id is used by
            // a later retry.
            Timer sGaidtimer = new Timer();
            sGaidtimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sGaidtimer.cancel();
                    SdkUtils.fetchAdvertisingId(AppConfig.getInstance().appContext);
                    sendGaidToServer(AppConfig.getInstance().advertisingId);
                    TalvoNixLogger.debug(TAG, "sendGaidToServer - GAID upload failed");
                }
            }, 30 * 1000);
        }
    } catch (Exception e) {
        TalvoNixLogger.logException(TAG, "sendGaidToServer - Exception =  ", e);
    }
}
/**
 * Reads the optional "set" array of "key=value" strings and applies the keys log_upload_url,
 * sdkstatus and blockEvent in array order; each line changes only its own key. A non-numeric
 * sdkstatus value makes Integer.valueOf throw, and the outer catch then skips every line after it.
 */
public static void processSetChangeUrl(JSONObject response) {
    try {
        if (response.has("set")) {
            TalvoNixLogger.debug(TAG, "processSetChangeUrl - found set directive ");
            JSONArray setResponse = response.getJSONArray("set");
            if (setResponse.length() > 0) {
                for (int i = 0; i < setResponse.length(); i++) {
                    String line = setResponse.getString(i);
                    TalvoNixLogger.verbose(TAG, "processSetChangeUrl - line = " + line);
                    String[] result = line.split("=");
                    if (result.length == 2) {
                        if ("log_upload_url".equals(result[0])) {
                            TalvoNixLogger.verbose(TAG, "processSetChangeUrl - log_upload_url = " + result[1]);
                            String log_upload_url1 = result[1];
                            // The value is stored as is and persisted. getBaseUrl later uses it
                            // only if it is an https URL with a host.
                            AppConfig.getInstance().baseUrlUpdate = log_upload_url1;
                            AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                            TalvoNixLogger.verbose(TAG, "processSetChangeUrl -  Base url = " + AppConfig.getInstance().baseUrl);
                            TalvoNixLogger.verbose(TAG, "processSetChangeUrl -  Base_url_update = " + AppConfig.getInstance().baseUrlUpdate);
                        } else if (TextUtils.isEmpty(AppConfig.getInstance().baseUrlUpdate)) {
                            AppConfig.getInstance().baseUrlUpdate = AppConfig.getInstance().baseUrl;
                            AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                        };
                        // The key checks are independent ifs, not one else-if chain, so a
                        // sdkstatus or blockEvent line also goes through the baseUrlUpdate seeding
                        // above.
                        if ("sdkstatus".equals(result[0])) {
                            TalvoNixLogger.debug(TAG, "processSetChangeUrl - update sdkstatus " + result[1]);
                            String sdkStatus1 = result[1];
                            TalvoNixLogger.verbose(TAG, "processSetChangeUrl - sdkstatus = " + sdkStatus1);
                            if(!TextUtils.isEmpty(sdkStatus1)) {
                                Integer sdkStatus = Integer.valueOf(sdkStatus1);
                                setSdkStatus(sdkStatus);
                            }else {
                                Integer sdkStatus = 0;
                                setSdkStatus(sdkStatus);
                            }
                        }
                        // Entries are trimmed and added to blockedEvents with no duplicates. uploadLog
                        // only drops an event whose appKey + "-" + eventName matches an entry
                        // exactly, so an entry has an effect only if it has that form.
                        if ("blockEvent".equals(result[0])) {
                            TalvoNixLogger.debug(TAG, "processSetChangeUrl - blockEvent =" + result[1]);
                            // Example: "blockEvent=k1-a, k1-b" adds "k1-a" and "k1-b". The list
                            // lives only in memory here and is not saved by this method.
                            String events[] = result[1].toString().split(",");
                            for (int j =0; j < events.length; j++){
                                if (!AppConfig.getInstance().blockedEvents.contains(events[j].trim())) {
                                    AppConfig.getInstance().blockedEvents.add(events[j].trim());
                                }
                            }
                        };
                    }
                }
            }
        }
    } catch (Exception e) {
        TalvoNixLogger.error(TAG, "processSetChangeUrl - Exception = " + e.getMessage() );
    }
}
}
