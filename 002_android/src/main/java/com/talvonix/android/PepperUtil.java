/*
 * Gathers device, app, user, campaign and location details from Android system services and the
 * SdkConfig singleton, puts them into JSON bodies, and POSTs them gzip-compressed to endpoints on
 * a host whose first label is the app key, or to the configured log URL. registerUser and
 * uploadSessionData build their bodies on the calling thread and send them on a new thread through
 * postJson. postJson passes the outcome to a ResponseListener: 0 with the parsed reply, or -1 with
 * a failure object. Shared state lives in SdkConfig (IDs, counters, install data, flags), and this
 * class reads and writes it without locks; only the registering flag is volatile. Advertising-ID
 * lookups run on AsyncTasks and feed uploadGaid, which retries on 30-second Timers, while
 * background uploads are scheduled through AlarmManager below Android N and through JobScheduler
 * from N on.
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
import android.util.DisplayMetrics;
import android.util.Log;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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
 * Static helper with no instance state; every member is static, and all persistent values are kept
 * in SdkConfig rather than here.
 */
class PepperUtil {

    /**
     * Shared formatters used by currentTimeJson, created with the default locale and the time zone
     * current at class load; SimpleDateFormat keeps internal state while formatting, so concurrent
     * use of one instance is not supported by the JDK.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Set true just before the registration thread starts and cleared after its post returns or
     * when building the body fails, so a registerUser call made meanwhile skips sending.
     */
    static volatile Boolean registering = false;

    /**
     * Formats one Calendar instant twice so "date" (yyyy-MM-dd) and "time" (HH:mm:ss) always
     * describe the same moment; on any failure the object is still returned, possibly empty, never
     * null.
     */
    static JSONObject currentTimeJson() {
        JSONObject time = new JSONObject();
        try {
            Calendar c = Calendar.getInstance();
            String str_date = dateFormat.format(c.getTime());
            String str_time = timeFormat.format(c.getTime());
            try {
                time.put("date", str_date);
                time.put("time", str_time);
            } catch (JSONException e) {
                Logger.logException("fail to create jsontime", e);
            }
        } catch (Exception e) {
            Logger.logException("fail to create jsontime", e);
        }
        return time;
    }

    /**
     * Nothing is sent while SdkConfig.fcmTokenSent is true. The token is then dropped and the
     * listener is never called.
     */
    static void uploadFcmToken(final JSONObject body, final ResponseListener listener) {
        Logger.logError("FCMUPload----------------------chk" + "  " + SdkConfig.getInstance().fcmTokenSent);
        try {
            // Both the send and the skip are decided only by the flag; nothing here sets it, so
            // whoever handles the reply must update fcmTokenSent.
            if (SdkConfig.getInstance().fcmTokenSent == false) {
                // The app key becomes the first host label, so an app key "abc" sends to host
                // "abc." followed by the tracker domain, path /intf/a/1/fcmtoken.
                String ep = "https://" + SdkConfig.getInstance().appKey + ".tracker.example/intf/a/1/fcmtoken";
                postJson(ep, body, listener);
            } else {
                Logger.logError("fcmupload ---------------- elseeeee");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts synchronously on the caller's thread; postJson blocks up to the connect and read
     * timeouts, which is why uploadGaid calls this from its own thread.
     */
    static void uploadGaidUpdate(final JSONObject body, final ResponseListener listener) {
        String ep = "https://" + SdkConfig.getInstance().appKey + ".tracker.example/intf/a/1/updategaid";

        postJson(ep, body, listener);
    }

    /**
     * The result carries only success=false; uploadGaid's retry check reads exactly this flag
     * through optBoolean, so a failure object always schedules a retry there.
     */
    static JSONObject failureResponse(String msg) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * The full body is built on the caller's thread before the registering check, so a call that
     * is skipped still runs every builder, including the blocking ad-tracking lookup and the
     * openTime update inside buildReferrerInfo.
     */
    static void registerUser(Context context, final ResponseListener listener) {
        try {
            final JSONObject body = new JSONObject();
            // Only registration sends the referrer block; uploadSessionData sends campaign and
            // misc blocks instead.
            body.put("time", currentTimeJson());
            body.put("user", PepperUtil.buildUserInfo(context).toJson());
            body.put("application", PepperUtil.buildAppInfo(context).toJson());
            body.put("device", PepperUtil.buildDeviceInfo(context).toJson());
            body.put("referrer", PepperUtil.buildReferrerInfo(context).toJson());
            // Check and set are two separate steps on a volatile Boolean, so exclusion holds only
            // for calls that do not overlap exactly.
            if (!registering) {
                registering = true;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // post device data to server
                        Logger.logDebug("register User thread running.......");
                        String url = "https://" + SdkConfig.getInstance().appKey + ".tracker.example/intf/a/1/new";
                        // postJson calls the listener on this worker thread, so the listener must
                        // not touch UI directly.
                        postJson(url, body, listener);
                        // postJson catches every exception itself, so this line is reached after
                        // both success and failure and the flag cannot stay stuck at true.
                        registering = false;
                        try {
                            // After the registration post, the FCM token is forwarded only when
                            // uninstallFlag is set; this runs whether or not registration
                            // succeeded.
                            if (SdkConfig.getInstance().uninstallFlag) {
                                Logger.logDebug("Util IF CAll FiidService---------" + SdkConfig.getInstance().uninstallFlag);
                                FIIDService.sendRegistrationToServer(SdkConfig.getInstance().fcmToken);
                            } else {
                                Logger.logDebug("Util Else CAll FiidService---------" + SdkConfig.getInstance().uninstallFlag);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                thread.start();

                // Logged on the caller's thread right after start, so the state shown may be
                // RUNNABLE or already TERMINATED.
                Logger.logDebug("register User thread running with id = " + thread.getId() + " and state = " + thread.getState());

            }

        } catch (JSONException e) {
            // Only a JSON failure while building the body reaches the listener with -1; any other
            // exception is just logged, and the listener is never called.
            registering = false;
            listener.onResponse(-1, PepperUtil.failureResponse(e.getMessage()));
        } catch (Exception ex) {
            registering = false;
            Logger.logException("registerUser error while registering", ex);

        }
    }

    /**
     * Events whose "appKey-name" is already in blockedEvents are removed from the caller's list
     * itself, so the caller sees the shortened list afterwards.
     */
    static void uploadSessionData(Context context, List<Session> sessions, List<EventData> events, List<SessionRecord> windows, List<FlowInfo> flows, final ResponseListener listener) {
        JSONArray ja = new JSONArray();
        JSONArray jw = new JSONArray();
        JSONArray js = new JSONArray();
        JSONArray jf = new JSONArray();

        JSONObject time = PepperUtil.currentTimeJson();

        // Same value as SdkConfig.appKey, since buildAppInfo copies it directly.
        String appKey = buildAppInfo(context).appKey;

        //removing event ids already in blockedEvents
        for (int i = 0; i < events.size(); i++) {
            // The key is the app key plus the event name. For example, app key
            // "abc" and event "purchase" give "abc-purchase".
            if (SdkConfig.getInstance().blockedEvents.contains(appKey + "-" + events.get(i).name)) {
                // The events list must be non-null and modifiable here, because this loop runs
                // before the null check below.
                events.remove(i);
                // Stepping back after a removal keeps the next element from being skipped: with
                // [a, b] both blocked, i=0 removes a, i becomes -1, the loop raises it to 0 and
                // checks b.
                i--;
            }
        }

        // A null or empty list gives an empty JSON array, so every key is still present in the
        // body.
        if (events != null && !events.isEmpty()) {
            for (EventData evt : events) {
                ja.put(evt.toJson());
            }
        }

        if (sessions != null && !sessions.isEmpty()) {
            for (Session session : sessions) {
                js.put(session.toJson());
            }
        }

        if (windows != null && !windows.isEmpty()) {
            for (SessionRecord window : windows) {
                jw.put(window.toJson());
            }
        }

        if (flows != null && !flows.isEmpty()) {
            for (FlowInfo flowInfo : flows) {
                // Flows contribute only their flowPath value, not a full JSON object like the
                // other lists.
                jf.put(flowInfo.flowPath);
            }
        }

        try {
            final JSONObject body = new JSONObject();
            body.put("time", time);
            body.put("user", PepperUtil.buildUserInfo(context).toJson());
            body.put("application", PepperUtil.buildAppInfo(context).toJson());
            body.put("device", PepperUtil.buildDeviceInfo(context).toJson());
            body.put("sessions", js);
            body.put("events", ja);
            body.put("windows", jw);
            body.put("flows", jf);
            body.put("campaign", PepperUtil.buildCampaignInfo(context).toJson());
            // The body holds eight blocks; each builder reads SdkConfig at this moment, so later
            // changes to the config are not reflected in a body already built.
            body.put("misc", PepperUtil.buildMiscInfo(context).toJson());

            // post data to server
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Session data goes to the configured logUrl rather than to a host built from
                    // the app key as the other uploads do.
                    String url = SdkConfig.getInstance().logUrl;
                    postJson(url, body, listener);
                }
            }).start();
        } catch (JSONException e) {
            // Only JSON errors while building reach the listener here; the post itself reports
            // through postJson.
            Logger.logException("upload reg failed: ", e);
            listener.onResponse(-1, PepperUtil.failureResponse(e.getMessage()));
        }
    }

    /**
     * Adds fixed query parameters to the URL, gzips the JSON body into the request, and turns any
     * outcome into exactly one listener call: 0 with the parsed reply on HTTP 200, -1 with a
     * failure object on another status or on any exception, including a non-JSON reply.
     */
    private static void postJson(String urlStr, JSONObject json, ResponseListener listener) {
        Logger.logDebug("request to " + urlStr);
        Logger.logDebug(json.toString());
        try {
            StringBuilder params = new StringBuilder();
            params.append("appkey=").append(URLEncoder.encode(SdkConfig.getInstance().appKey, "UTF-8"));
            // This SDK version string is repeated in buildAppInfo; the two must match or the query
            // and the body disagree.
            params.append("&sdkVersion=").append(URLEncoder.encode("4.1.2", "UTF-8"));
            params.append("&Appversion=").append(URLEncoder.encode(SdkConfig.getInstance().getAppVersion(), "UTF-8"));
            params.append("&userid=").append(URLEncoder.encode(SdkConfig.getInstance().getUserId(), "UTF-8"));
            // Unlike the other parameters, deviceId is appended without URL encoding.
            params.append("&deviceId=").append(SdkConfig.getInstance().getDeviceId());

            URL url = new URL(urlStr + "?" + params);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            // The header tells the server to gunzip the body; it must agree with the
            // GZIPOutputStream wrapping used below.
            urlConnection.addRequestProperty("Content-Encoding", "gzip");
            PrintWriter writer = new PrintWriter(new GZIPOutputStream(urlConnection.getOutputStream()));
            writer.print(json.toString());
            writer.flush();
            // Closing the writer finishes the gzip stream and writes its trailer; without it the
            // server would receive a truncated body.
            writer.close();

            // getResponseCode completes the request and reads the status line, so the body must be
            // fully written before this call.
            int responseCode = urlConnection.getResponseCode();
            String response = urlConnection.getResponseMessage();
            Logger.logDebug(responseCode + "");
            Logger.logDebug("Util_response:---" + response);
            Logger.logDebug("Util_rescode:---" + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream response_stream = urlConnection.getInputStream();
                final byte[] buf = new byte[4096];
                final ByteArrayOutputStream readBuf = new ByteArrayOutputStream();
                int n;
                // Reads in 4096-byte chunks until read returns -1 at the end of the stream,
                // collecting the whole reply in memory.
                while ((n = response_stream.read(buf)) > -1) {
                    readBuf.write(buf, 0, n);
                }
                // ByteArrayOutputStream.toString decodes the bytes with the platform default
                // charset.
                final String returnMsg = readBuf.toString();
                // A 200 reply whose body is not a JSON object throws here and ends in the catch
                // below as -1.
                JSONObject resp = new JSONObject(returnMsg);
                listener.onResponse(0, resp);
                response_stream.close();
            } else {
                listener.onResponse(-1, PepperUtil.failureResponse("statusCode: " + urlConnection.getResponseCode()));
            }

            // Reached only when no exception occurred; on failure the connection is left to the
            // catch path.
            urlConnection.disconnect();
        } catch (Exception e) {
            Logger.logException("failed to upload", e);
            listener.onResponse(-1, PepperUtil.failureResponse(e.getMessage()));
        }
    }

    static boolean hasPhoneStatePermission(Context context) {
        // Checks the permission granted to this app's own package through PackageManager rather
        // than through Context.checkSelfPermission.
        return context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

    }

    static boolean hasNetworkStatePermission(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Pixels for the current configuration, so width and height swap when the device rotates.
     */
    static int screenWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    static int screenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    static String getAndroidId(Context context) {

        // Returns the device's Settings.Secure ANDROID_ID string, which buildUserInfo puts into
        // the user block.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The value is read only when READ_PHONE_STATE is granted. It is stored in SdkConfig.imei,
     * which buildUserInfo sends as "imei".
     */
    public static void readImei(Context context) {
        if (hasPhoneStatePermission(context)) {
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reads the IMEI of SIM slot 0 only; TelephonyManager.getImei was added in API 26.
            String imei = tMgr.getImei(0);
            SdkConfig.getInstance().imei = imei;
        }
    }

    static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    static String getDeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    static String getPlatformName() {
        return "android";
    }

    static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    static String getLanguage(Context context) {

        // Two-letter ISO 639 code of the primary configuration locale, for example "en".
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * The MCC is the first three digits of the SIM operator string: "310260" gives "310", and
     * parseInt drops leading zeros, so "050" would give "50"; an empty or short string throws and
     * "" is returned.
     */
    static String getMobileCountryCode(Context context) {
        String mcc = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tm.getSimOperator();
            String mcc_mnc = networkOperator.substring(0, 3);
            mcc = String.valueOf(Integer.parseInt(mcc_mnc));
        } catch (Exception ex) {
        }
        return mcc;
    }

    /**
     * The MNC is everything after the first three digits: "310260" gives "260", while "31001"
     * gives "1" because parseInt drops the leading zero; failures return "".
     */
    static String getMobileNetworkCode(Context context) {
        String mnc = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tm.getSimOperator();
            mnc = String.valueOf(Integer.parseInt(networkOperator.substring(3)));
        } catch (Exception ex) {
        }
        return mnc;
    }


    /**
     * Scans the enabled providers and keeps the fix with the smallest accuracy radius, so gps at 5
     * m beats network at 30 m; without ACCESS_FINE_LOCATION no provider is read and null is
     * returned, even if coarse location is granted.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager mLocationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = null;
            if (ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager
                    .PERMISSION_GRANTED) {
                l = mLocationManager.getLastKnownLocation(provider);
            }
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    public static double getLatitude2(Context context) {
        try {
            // Each of the three location getters repeats the provider scan, so latitude, longitude
            // and accuracy can come from different fixes if a new fix arrives in between.
            Location location = getLastKnownLocation(context);
            // A null location throws here and is caught, giving 0, which cannot be told apart from
            // a real latitude of 0.
            double latitude = location.getLatitude();
            String lat = String.valueOf(latitude);
            // String.valueOf of a double is never empty, so any found location returns its
            // latitude.
            if (!TextUtils.isEmpty(lat)) {
                return latitude;
            }
        } catch (Exception e) {
            Logger.logError("getlatitude " + e.getMessage());
        }
        return 0;
    }

    public static double getLongitude2(Context context) {
        try {
            Location location = getLastKnownLocation(context);
            // A null location throws here and is caught, giving 0.
            double longitude = location.getLongitude();
            String lon = String.valueOf(longitude);
            if (!TextUtils.isEmpty(lon)) {
                return longitude;
            }
        } catch (Exception e) {
            Logger.logError("getlongitude " + e.getMessage());
        }
        return 0;
    }

    public static double getLocationAccuracy(Context context) {
        try {
            Location location = getLastKnownLocation(context);
            // Accuracy is a float radius in meters, widened to double; a null location gives 0.
            float accuracy = location.getAccuracy();
            String acc = String.valueOf(accuracy);
            if (!TextUtils.isEmpty(acc)) {
                return accuracy;
            }
        } catch (Exception e) {
            Logger.logError("getaccuracy " + e.getMessage());
        }
        return 0;
    }

    public static int getDeviceDensity(Context context) {
        try {
            // densityDpi is the screen density bucket in dots per inch, for example 480.
            int density = context.getResources().getDisplayMetrics().densityDpi;

            return density;

        } catch (Exception e) {
            Logger.logError("getDeviceDensity " + e.getMessage());
        }
        return 0;
    }

    /**
     * Returns 1 when the user has limited ad tracking and 0 otherwise. The lookup blocks, and the
     * Play Services client throws on the main thread. Any failure, including a missing Play
     * Services, falls through to 0. The flag is cached in SdkConfig.optOut.
     */
    public static int getAdTrackingOptOut(Context context) {
        int isAdTrackingEnabled = 0;
        boolean value;
        try {
            // getAdvertisingIdInfo blocks on a binder call to Play Services, and buildDeviceInfo
            // calls this on whatever thread builds the body.
            value = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext()).isLimitAdTrackingEnabled();
            Logger.logError("OPt_Out--------methodcall--------- " + value);
            SdkConfig.getInstance().optOut = value;
            isAdTrackingEnabled = SdkConfig.getInstance().optOut ? 1 : 0;
            return SdkConfig.getInstance().optOut ? 1 : 0;

        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAdTrackingEnabled;
    }


    public static String getUserAgent(Context context) {
        String userAgent = "";
        try {
            // A missing class or a VerifyError ends in the catch, and the method returns "".
            Class.forName("android.os.AsyncTask");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                // From API 17 the default user agent is read statically, without creating a
                // WebView.
                userAgent = WebSettings.getDefaultUserAgent(context);
                // Replaces each backslash-space-slash sequence with a single slash.
                userAgent = userAgent.replace("\\ /", "/");
            } else {
                // Before API 17 a temporary WebView is created only to read its user agent, then
                // destroyed.
                WebView webView = new WebView(context);
                userAgent = webView.getSettings().getUserAgentString();
                userAgent = userAgent.replace("\\ /", "/");
                webView.destroy();

            }
        } catch (Exception | VerifyError e) {
            //ClassNotFoundException should be ok
        }
        return userAgent;
    }

    /**
     * Maps the active network to a label: "wifi" for Wi-Fi, 2G or 3G for the listed mobile
     * subtypes, and "4G" for other mobile subtypes such as LTE, unless the subtype name reads
     * TD-SCDMA, WCDMA or CDMA2000. No permission, no active network, or any other network type all
     * give "2G".
     */
    static String getNetworkType(Context context) {
        if (!hasNetworkStatePermission(context)) {
            return "2G";
        }

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) return "2G";
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            String subType = activeNetwork.getSubtypeName();
            switch (activeNetwork.getSubtype()) {
                case TelephonyManager
                        .NETWORK_TYPE_GPRS:
                    return "2G";
                case TelephonyManager
                        .NETWORK_TYPE_EDGE:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "3G";
                default:
                    if (subType.equalsIgnoreCase("TD-SCDMA") || subType.equalsIgnoreCase("WCDMA") || subType.equalsIgnoreCase("CDMA2000")) {
                        return "3G";
                    } else {
                        return "4G";
                    }
            }
        } else {
            return "2G";
        }
    }

    /**
     * Unknown states count as connected: without the permission or without an active network this
     * returns true; only a known network that is not connected gives false.
     */
    static boolean isNetworkConnected(Context context) {

        if (!hasNetworkStatePermission(context)) return true;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.isConnected();
        }
        return true;
    }

    static String formatDate(String format) {
        // A new formatter on each call, with the default locale and time zone, so these helpers do
        // not share the static formatters above.
        DateFormat df = new SimpleDateFormat(format);
        Date today = new Date();
        return df.format(today);

    }
    static String getCurrentDate() {
        return formatDate("yyyy-MM-dd");
    }

    static String getCurrentTime() {
        return formatDate("HH:mm:ss");
    }

    public static int nextRequestCount() {
        // Each counter is a read-modify-write on a SdkConfig field that returns the new value, so
        // the first call after a count of 0 returns 1; none of them is synchronized.
        SdkConfig.getInstance().requestCount++;
        return SdkConfig.getInstance().requestCount;
    }

    public static int nextSessionCount() {
        SdkConfig.getInstance().sessionCount++;
        return SdkConfig.getInstance().sessionCount;
    }

    public static int nextCrashCount() {
        SdkConfig.getInstance().crashCount++;
        return SdkConfig.getInstance().crashCount;
    }

    public static int nextScreenCount() {
        SdkConfig.getInstance().screenCount++;
        return SdkConfig.getInstance().screenCount;
    }

    public static int nextErrorCount() {
        SdkConfig.getInstance().errorCount++;
        return SdkConfig.getInstance().errorCount;
    }

    public static int nextPageCount() {
        SdkConfig.getInstance().pageCount++;
        return SdkConfig.getInstance().pageCount;
    }

    public static int nextBatchCount() {
        SdkConfig.getInstance().batchCount++;
        return SdkConfig.getInstance().batchCount;
    }


    static UserInfo buildUserInfo(Context context) {
        UserInfo info = new UserInfo();
        // Values are copied from SdkConfig at call time; imei holds whatever readImei stored, and
        // remains unset if the phone-state permission was never granted.
        info.userId = SdkConfig.getInstance().userId;
        info.advertisingId = "";
        info.appKey = SdkConfig.getInstance().advertisingId;
        // The only field read from the system rather than from SdkConfig.
        info.androidId = getAndroidId(context);
        info.imei = SdkConfig.getInstance().imei;
        return info;
    }


    /**
     * appKey here is SdkConfig.appKey, the same value that postJson sends as the "appkey" query
     * parameter and that builds the tracker host name.
     */
    static ApplicationData buildAppInfo(Context context) {

        ApplicationData appData = new ApplicationData();
        appData.appKey = SdkConfig.getInstance().appKey;
        appData.appVersion = SdkConfig.getInstance().getAppVersion();
        appData.channel = SdkConfig.getInstance().channel;
        appData.sdkVersion = "4.1.2";
        appData.installSource = SdkConfig.getInstance().installSource;
        appData.installTime = SdkConfig.getInstance().installTime;
        return appData;
    }

    static DeviceData buildDeviceInfo(Context context) {

        // The costliest builder: it queries telephony, connectivity, location, Play Services and
        // WebView settings on the calling thread, and getAdTrackingOptOut also rewrites
        // SdkConfig.optOut.
        DeviceData deviceData = new DeviceData();
        deviceData.model = PepperUtil.getDeviceModel();
        deviceData.brand = PepperUtil.getDeviceManufacturer();
        deviceData.os = PepperUtil.getPlatformName();
        deviceData.osVersion = PepperUtil.getOsVersion();
        deviceData.screenWidth = PepperUtil.screenWidth(context);
        deviceData.screenHeight = PepperUtil.screenHeight(context);
        deviceData.language = PepperUtil.getLanguage(context);
        deviceData.mcc = PepperUtil.getMobileCountryCode(context);
        deviceData.mnc = PepperUtil.getMobileNetworkCode(context);
        deviceData.network = PepperUtil.getNetworkType(context);
        deviceData.latitude = PepperUtil.getLatitude2(context);
        deviceData.longitude = PepperUtil.getLongitude2(context);
        deviceData.accuracy = PepperUtil.getLocationAccuracy(context);
        deviceData.devDensity = PepperUtil.getDeviceDensity(context);
        deviceData.optOut = PepperUtil.getAdTrackingOptOut(context);
        deviceData.userAgent = PepperUtil.getUserAgent(context);

        return deviceData;
    }

    static CampaignData buildCampaignInfo(Context context) {

        // Plain copy of the campaign fields in SdkConfig; nothing here validates or fills them.
        CampaignData campaignData = new CampaignData();
        campaignData.channelId = SdkConfig.getInstance().channelId;
        campaignData.clickId = SdkConfig.getInstance().clickId;
        campaignData.campaignId = SdkConfig.getInstance().campaignId;
        campaignData.name = SdkConfig.getInstance().campaignName;
        campaignData.paid = SdkConfig.getInstance().paid;
        return campaignData;
    }

    static MiscCustomData buildMiscInfo(Context context) {

        // Copies the five custom slots from SdkConfig unchanged.
        MiscCustomData miscData = new MiscCustomData();
        miscData.customOne = SdkConfig.getInstance().customOne;
        miscData.customTwo = SdkConfig.getInstance().customTwo;
        miscData.customThree = SdkConfig.getInstance().customThree;
        miscData.customFour = SdkConfig.getInstance().customFour;
        miscData.customFive = SdkConfig.getInstance().customFive;
        return miscData;
    }

    /**
     * Building the referrer also overwrites SdkConfig.openTime with the current time.
     */
    static Referrer buildReferrerInfo(Context context) {
        // The Referrer is constructed from the stored install referrer value in SdkConfig.
        Referrer rf = new Referrer(SdkConfig.getInstance().installReferrer);
        rf.opentime = recordOpenTime(context);
        return rf;
    }


    /**
     * Turns each map entry into a {"name", "value"} object: {a=1} gives
     * [{"name":"a","value":"1"}]; order follows the map's iteration, and an entry whose JSON put
     * fails is logged and left out.
     */
    static JSONArray toJsonArray(Map<String, String> pairs) {

        JSONArray arr = new JSONArray();
        for (Iterator<String> iterator = pairs.keySet().iterator(); iterator.hasNext(); ) {
            try {
                String name = iterator.next();
                JSONObject ob = new JSONObject();
                ob.put("name", name);
                ob.put("value", pairs.get(name));
                arr.put(ob);
            } catch (JSONException e) {
                Logger.logException("fail to create json object", e);
            }
        }
        return arr;

    }

    /**
     * Splits on & and then on =, without URL decoding: "a=1&b" gives {a=1, b=""}, "a=1=2" has
     * three parts and so gives a=""; a repeated key keeps its last value; an empty query gives one
     * entry with key "".
     */
    public static Map<String, String> parseQueryString(String query) {
        Map<String, String> map = new HashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            String[] kv = pair.split("=");
            String value = kv.length == 2 ? kv[1] : "";
            map.put(kv[0], value);
        }
        return map;
    }

    /**
     * Fills installSource and installTime once each, only while empty, so later calls leave stored
     * values alone.
     */
    public static void recordInstallInfo(Context context) {

        try {
            if (TextUtils.isEmpty(SdkConfig.getInstance().installSource)) {
                // getInstallerPackageName returns null when the installer is unknown, for example
                // after sideloading, and installSource then stays empty, so the lookup is repeated
                // on the next call.
                String source = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                if (source != null) {
                    Log.d("pepper", "source != null");
                    SdkConfig.getInstance().installSource = source;
                }
            }

            if (TextUtils.isEmpty(SdkConfig.getInstance().installTime)) {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                // The install time is taken as the last-modified time of the APK file at
                // sourceDir, so it can move when that file is replaced.
                File f = new File(applicationInfo.sourceDir);
                java.sql.Date timestamp = new java.sql.Date(f.lastModified());
                DateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                // The time is formatted in a fixed zone named by ID rather than in the device's
                // zone, with English month names, for example "05 Mar ...".
                format.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                String installedDate = format.format(timestamp);
                SdkConfig.getInstance().installTime = installedDate;
            }
        } catch (Exception ex) {
            Logger.logException("Exception throws while getting install info", ex);
        }
    }

    /**
     * Records the current time in seconds as the open time.
     *
     * @param context
     * @return the open time, otherwise -1
     */
    private static long recordOpenTime(Context context) {
        // Stays -1 only if reading the clock or storing the value throws.
        long openTime = -1;
        try {
            // The value is in seconds since the epoch, not milliseconds, even though it is stored
            // in openTime.
            openTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);

        /* save open time  */
            SdkConfig.getInstance().openTime = openTime;
        } catch (Exception e) {
            Logger.logDebug("Exception---------getOpenTime" + e.getMessage());
        }
        return openTime;
    }

    public static String toSnakeCase(String str) {
        // Each run of whitespace becomes one underscore and the result is lowercased with the
        // default locale: "Add  To Cart" gives "add_to_cart".
        return str.replaceAll("\\s+", "_").toLowerCase();
    }

    public static void scheduleLogService(Context context) {
        try {
            // Does nothing from Android N on, where scheduleJobService is used instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) return;
            Intent ai = new Intent(context, LogService.class);
            // The same intent and request code 0 produce the same PendingIntent, so calling this
            // again replaces the pending alarm rather than adding another one.
            PendingIntent alarmIntent = PendingIntent.getService(context, 0, ai, 0);
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // One-shot wake-up alarm 15 minutes of elapsed realtime from now; it does not repeat,
            // so the service has to be rescheduled each time.
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    alarmIntent);
        } catch (Exception e) {
            Logger.logException("Unable to schedule LogService", e);
            Logger.logDebug("Exception Unable to schedule LogService :----" + e.getMessage());
        }
    }

    /**
     * From Android N, replaces job 1000 with a one-shot AppJobService job that needs any network
     * and runs no sooner than 15 minutes (900000 ms) and no later than 60 minutes (3600000 ms)
     * from now.
     */
    public static void scheduleJobService(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
                if (allPendingJobs != null) {
                    for (int i = 0; i < allPendingJobs.size(); i++) {
                        // Any pending job with ID 1000 is cancelled first; JobScheduler.schedule
                        // with the same ID would replace it too.
                        if (allPendingJobs.get(i).getId() == 1000) {
                            jobScheduler.cancel(1000);
                        }
                    }
                }
                JobInfo jobInfo;
                // JobScheduler rejects setPersisted(true) without RECEIVE_BOOT_COMPLETED, so the
                // job survives reboots only when that permission is granted.
                if (context.getPackageManager().checkPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    Logger.logDebug("if chk");
                    jobInfo = new JobInfo.Builder(1000, new ComponentName(context, AppJobService.class))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setRequiresCharging(false)
                            .setRequiresDeviceIdle(false)
                            .setPersisted(false)
                            .setMinimumLatency(900000)
                            .setOverrideDeadline(3600000)
                            .build();
                } else {
                    Logger.logDebug("else chk");
                    jobInfo = new JobInfo.Builder(1000, new ComponentName(context, AppJobService.class))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setRequiresCharging(false)
                            .setRequiresDeviceIdle(false)
                            .setPersisted(true)
                            .setMinimumLatency(900000)
                            .setOverrideDeadline(3600000)
                            .build();
                }
                jobScheduler.schedule(jobInfo);
            }
        } catch (Exception e) {
            Logger.logDebug("Exception Jobservice::----" + e.getMessage());
        }

    }


    /**
     * Runs only while SdkConfig.advertisingId is empty, and stores the advertising ID there. "0" is
     * stored when Play Services gives no ID.
     */
    public static void fetchGoogleAdId(final Context context) {
        Logger.logDebug("getGoogleAdvertisingtID --S");
        if (TextUtils.isEmpty(SdkConfig.getInstance().advertisingId)) {
            Logger.logDebug("getGoogleAdvertisingtID get advertisingID");
            // doInBackground runs the blocking Play Services calls off the main thread, and
            // onPostExecute stores the result on the main thread.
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
                    String id = "0";
                    try {
                        // When the first lookup failed, it is tried once more at once; if both
                        // fail, the default value stays.
                        if (adInfo == null) {
                            Logger.logDebug("else call GID----------");
                            try {
                                id = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext()).getId();
                            } catch (GooglePlayServicesNotAvailableException e) {
                                e.printStackTrace();
                            } catch (GooglePlayServicesRepairableException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {

                            Logger.logDebug("If call GID----------");
                            id = adInfo.getId();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return id;

                }

                @Override
                protected void onPostExecute(String s) {
                    // Overwrites advertisingId unconditionally, even when both lookups failed.
                    SdkConfig.getInstance().advertisingId = s;
                    Logger.logError("onPostExecute-------Config.getInstance().advertisingID---------" + SdkConfig.getInstance().advertisingId);
                    Logger.logError("getGoogleAdvertisingtID advertId = " + s);

                    // try to init again
                    if (TextUtils.isEmpty(SdkConfig.getInstance().userId) && TransactionManager.getInstance(context, 10).isInstallReferrerReceived()) {
                        TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
                        Logger.logError("PAgent didn't initialized, try to register again.");
                    }
                }
            }.execute();
        }

    }


    /**
     * Fetches the advertising ID into advertisingIdCheck while that is empty. For a registered user, a
     * value that differs from advertisingId replaces advertisingId, is uploaded and is saved with the config.
     */
    public static void fetchGoogleAdIdSecondary(final Context context) {
        Logger.logDebug("getGoogleAdvertisingtID --Chk");
        // Runs at most once per empty advertisingIdCheck; after a fetch, later calls do nothing
        // until that field is cleared.
        if (TextUtils.isEmpty(SdkConfig.getInstance().advertisingIdCheck)) {
            Logger.logDebug("getGoogleAdvertisingtID get advertisingID----Chk");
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
                    String id = "0";

                    try {
                        // Same two-attempt lookup as fetchGoogleAdId, with the same default when
                        // both attempts fail.
                        if (adInfo == null) {
                            Logger.logDebug("else call GID----------Chk");
                            try {
                                id = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext()).getId();
                            } catch (GooglePlayServicesNotAvailableException e) {
                                e.printStackTrace();
                            } catch (GooglePlayServicesRepairableException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {

                            Logger.logDebug("If call GID----------Chk");
                            id = adInfo.getId();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return id;

                }

                @Override
                protected void onPostExecute(String s) {
                    Logger.logError("onPostExecute----------------Chk" + " " + s);
                    SdkConfig.getInstance().advertisingIdCheck = s;
                    // Comparison and upload happen only for a registered user; otherwise the
                    // fetched value is stored as advertisingIdCheck alone.
                    if (!TextUtils.isEmpty(SdkConfig.getInstance().userId)) {
                        // advertisingIdCheck is the value just fetched, never null here, so equals is
                        // called on it rather than on advertisingId.
                        if (SdkConfig.getInstance().advertisingIdCheck.equals(SdkConfig.getInstance().advertisingId)) {
                            Logger.logError("Both are Same-----------------");
                        } else {
                            Logger.logError("Both are Same--------------diffrent------");
                            // advertisingId is updated before uploadGaid so its non-empty check
                            // passes, and the config is then saved so the new ID survives
                            // restarts.
                            SdkConfig.getInstance().advertisingId = SdkConfig.getInstance().advertisingIdCheck;
                            uploadGaid(s);

                            AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                        }

                    }



                }

            }.execute();
        }

    }

    /**
     * Sends the ID only when the user ID, the app key and advertisingId are all set. Otherwise the ID is
     * re-fetched and the upload tried again every 30 s until they are.
     */
    static void uploadGaid(final String Gid) {
        try {
            String userid = SdkConfig.getInstance().userId;
            String appKey = SdkConfig.getInstance().appKey;
            // All three values must be non-empty; otherwise the else branch waits 30 s and tries
            // again, with no limit on the number of attempts.
            if (!TextUtils.isEmpty(userid) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(SdkConfig.getInstance().advertisingId)) {
                final JSONObject body = new JSONObject();
                // The body names the user, the new advertising ID and the app key; the app key is
                // also sent again as a query parameter by postJson.
                body.put("user", userid);
                body.put("gaid", Gid);
                body.put("appkey", appKey);

                Logger.logDebug("if---------------------------GAID------------CHKKKKKKKKKKKKKK");
                // The post runs on its own thread, since uploadGaidUpdate blocks and this can be
                // called from onPostExecute on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PepperUtil.uploadGaidUpdate(body, new ResponseListener() {
                            @Override
                            public void onResponse(int result, JSONObject resObj) {
                                Logger.logDebug("GAIDServerResponse:-----------" + resObj);
                                Logger.logDebug("GAIDServerStatuscode:--------" + result);
                                // Any response without success=true, including network failures,
                                // schedules one more attempt 30 s later with the current advertisingId.
                                boolean success = resObj.optBoolean("success");
                                if (success) {
                                    Logger.logDebug("GAID" + "  " + "uploaded----");
                                } else {
                                    // Each failure creates a new Timer whose task cancels the
                                    // timer, so the timer's thread ends after its single run.
                                    Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {

                                        @Override
                                        public void run() {
                                            timer.cancel();
                                            // The retry sends the current advertisingId rather
                                            // than the Gid passed in, so a newer ID replaces one
                                            // that failed.
                                            uploadGaid(SdkConfig.getInstance().advertisingId);
                                            Logger.logDebug("GAID upload failed");
                                        }
                                    }, 30000);
                                }
                            }
                        });
                    }
                }).start();
            } else {

                Logger.logDebug("else-------------------GAID--------------------CHKKKKKKKKKKKKKK");
                // Every 30 s this path starts a new fetch and then calls uploadGaid at once; the
                // fetch runs asynchronously, so this call still sees the old advertisingId and the
                // loop continues until the fetched value has been stored.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        timer.cancel();
                        // Uses the Context held in SdkConfig, because no Context is passed to this
                        // method; fetchGoogleAdId does nothing while advertisingId is already set.
                        fetchGoogleAdId(SdkConfig.getInstance().context);
                        uploadGaid(SdkConfig.getInstance().advertisingId);
                        Logger.logDebug("GAID upload failed");
                    }
                }, 30000);

            }
        } catch (Exception e) {
            // An exception while building the body only logs it, and no retry is scheduled from
            // here.
            Logger.logException("upload fcm token failed: ", e);
        }
    }

}
