/*
 * Builds JSON payloads for user registration, activity logs and advertising-ID updates from the
 * shared Config singleton and from device and system queries, then posts them as gzip-compressed
 * HTTP requests, mostly on new threads. The create* helpers copy Config fields and platform
 * readings into model objects, whose toJson output is nested under fixed keys. registerUser,
 * uploadLog and gaidUpload all funnel into upload, which reports to an UploadCallback with 0 and
 * the parsed body on HTTP 200 and -1 otherwise. A response's "set" array is applied by
 * processSetChangeUrl to Config, which can redirect later uploads through url(), change the stored
 * SDK status or add blocked events. Periodic work is queued through AlarmManager below Android N
 * and JobScheduler from N up, while advertising-ID lookups run in AsyncTasks that can start
 * registration or a GAID re-upload.
 */
package com.talvonix.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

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
import java.util.Iterator;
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
 * Utility
 */
class Utils {

    private static String TAG = "Utils";
    /**
     * Both formatters use the device's default time zone and locale, so createTimeJson's date and
     * time strings are local wall-clock values.
     */
    public static SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
    /**
     * Read and written by registerUser and its worker thread; volatile so the worker's reset to
     * false is seen by callers on other threads.
     */
    static volatile Boolean isRegisterThreadAlive = false;
    /**
     * 15 * 60 * 1000 = 900000 ms; the cast makes the arithmetic run in long.
     */
    private static final long UPLOAD_LOG_TIME_INTERVAL = (long)15 * 60 * 1000; //15 minutes
    private static Context context;

    /**
     * Returns an object with "date" (yyyy-MM-dd), "time" (HH:mm:ss) and "time_e"; time_e is not
     * the raw clock but those two strings parsed back by returnEpochtime in the Asia/Kolkata zone,
     * in milliseconds, or -1 if parsing fails. On any exception the partly filled object is still
     * returned.
     */
    static JSONObject createTimeJson() {
        JSONObject timeobj = new JSONObject();
        long time_e = -1;
        try {
            Calendar ca = Calendar.getInstance();

            try {
                if (time_e == -1) {
                    //we don't have opentime, let's get CurrentTime
                    long now = ca.getTimeInMillis();
                    time_e = (int)(now / 1000L);
                }
            } catch (Exception e) {
                LogUtils.d(TAG, "getOpenTime - Exception = " + e.getMessage());
            }

            // Both strings are formatted from the same Calendar instant, so date and time cannot
            // straddle midnight.
            String date = sdf1.format(ca.getTime());
            String time = sdf2.format(ca.getTime());
            try {
                timeobj.put("date", date);
                timeobj.put("time", time);
                timeobj.put("time_e", returnEpochtime(date, time));
            } catch (JSONException e) {
                LogUtils.e(TAG,"jsontime Exception = ",e);
            }

        } catch (Exception e){
            LogUtils.e(TAG,"createTimeJson Exception = ",e );
        }

        return timeobj;
    }

    /**
     * The server-supplied Base_url_update, set by processSetChangeUrl, takes priority; only when
     * it is empty or null is the host built from the app key. Callers append an endpoint path held
     * in Config.
     */
    public static String url() {
        String url_base = "https://" + Config.getInstance().appKey + ".tracking.example";
        String sendurl;
        if(TextUtils.isEmpty(Config.getInstance().Base_url_update)){
            LogUtils.d(TAG, "Base_url_update is Empty");
            sendurl = url_base;
        }else {
            LogUtils.d(TAG, "Base_url_update is not Empty");
            sendurl = Config.getInstance().Base_url_update;
        }
        return sendurl;
    }

    /**
     * Posts only while sendFcmtrue is false; otherwise nothing is sent and the callback is not
     * invoked. upload runs on the calling thread here, so the caller must already be off the main
     * thread or the network call fails and is reported as -1.
     */
    static void fcmUploadToken(JSONObject json, UploadCallback callback) {
        LogUtils.e(TAG,"fcmUploadToken  = " + Config.getInstance().sendFcmtrue );
        try {
            if (Config.getInstance().sendFcmtrue == false) {
                upload(url() + Config.getInstance()._fcm_log, json, callback);
            } else {
                LogUtils.e(TAG, "sendFcmtrue == true");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronous post to the GAID endpoint; sendGaidToServer calls it from a thread of its own.
     */
    static void gaidUpload(JSONObject json, UploadCallback callback) {
        upload(url() + Config.getInstance()._gaid_update, json, callback);
    }

    /**
     * Callers detect failure through the "success" key, as sendGaidToServer does with optBoolean.
     */
    static JSONObject createErrorResp(String errorMsg) {
        JSONObject result = new JSONObject();

        try {
            result.put("success", false);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * The payload is built on the calling thread, and createDevice inside it does blocking work
     * such as location and Play services queries; only the upload itself moves to a new thread.
     */
    static void registerUser(final Context context, final UploadCallback callback) {
        try {
            final JSONObject json = new JSONObject();
            json.put("time", createTimeJson());
            json.put("user", createUser(context).toJson());
            json.put("application", createApplication(context).toJson());
            json.put("device", createDevice(context).toJson());
            json.put("referrer", createReferrer(context).toJson());

            // While a register upload is in flight this call returns quietly and its payload is
            // dropped; the flag is set before the thread starts and cleared after its upload.
            if (isRegisterThreadAlive == false) {
                isRegisterThreadAlive = true;

                Thread registerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d(TAG,"registerUser Thread start");
                        // upload invokes the callback before it returns, so the flag is still true
                        // during the callback; a registerUser call made from inside the callback
                        // is dropped.
                        upload(url() + Config.getInstance()._reg_log, json, callback);
                        isRegisterThreadAlive = false;
                        try {
                            // Runs after the upload whatever its outcome, pushing the stored FCM
                            // token when uninstallFlag is set.
                            if (Config.getInstance().uninstallFlag) {
                                LogUtils.d(TAG, "registerUser uninstallFlag = " + Config.getInstance().uninstallFlag);
                                FIIDService.sendRegistrationToServer(Config.getInstance().fcmToken);
                            } else {
                                LogUtils.d(TAG,"registerUser uninstallFlag = " + Config.getInstance().uninstallFlag );
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                });
                registerThread.start();
                LogUtils.v(TAG, "registerUser thread running with id = " + registerThread.getId() + " and state = " + registerThread.getState());
            }

        } catch (JSONException e) {
            // A failure while building the payload is reported to the callback synchronously with
            // -1, and the flag is cleared so a later call can try again.
            isRegisterThreadAlive = false;
            callback.onResponse(-1, createErrorResp(e.getMessage()));
        } catch (Exception e) {
            // Other failures are only logged; the callback is not called.
            isRegisterThreadAlive = false;
            LogUtils.e(TAG,"registerUser Exception = ",e);
        }
    }

    /**
     * Builds one log payload from the given lists and posts it on a new thread, so the callback
     * fires on that thread. The events list is modified in place: the caller's list loses any
     * blocked entries.
     */
    static void uploadLog(final Context context,
                          List<Session> sessions, List<Event> events, List<Window> windows,
                          List<Flow> flows, final UploadCallback callback) {
        JSONArray eventJson = new JSONArray();
        JSONArray windowJson = new JSONArray();
        JSONArray sessionJson = new JSONArray();
        JSONArray flowJson = new JSONArray();
        JSONObject timeobj = createTimeJson();

        //Remove unwanted events
        String key = createApplication(context).key;
        // Drops events whose "appKey-eventName" string is in blockEvent; events must be non-null
        // and support remove. The i-- keeps the index on the element that shifted down, e.g. with
        // [a, b] and a blocked, a is removed, i goes to -1, and the next pass checks b at index 0.
        for(int i = 0; i < events.size(); i++){
            if (Config.getInstance().blockEvent.contains(key + "-" + events.get(i).name)){
                events.remove(i);
                i--;
            }
        }

        if (null != events && !events.isEmpty()) {
            for (Event event : events) {
                eventJson.put(event.toJson());
            }
        }

        if (null != sessions && !sessions.isEmpty()) {
            for (Session session : sessions) {
                sessionJson.put(session.toJson());
            }
        }

        if (null != flows && !flows.isEmpty()) {
            for (Flow flow : flows) {
                // Flows contribute their stored content value as it is, while sessions and events
                // go through toJson.
                flowJson.put(flow.content);
            }
        }

        try {
            final JSONObject json = new JSONObject();
            json.put("time", timeobj);
            json.put("user", createUser(context).toJson());
            json.put("application", createApplication(context).toJson());
            json.put("device", createDevice(context).toJson());
            json.put("sessions", sessionJson);
            json.put("events", eventJson);
            json.put("windows", windowJson);
            json.put("flows", flowJson);
            json.put("campaign", createCampaign(context).toJson());
            json.put("misc", createmissdata(context).toJson());
            // The JSON is fully built before the thread starts, so the thread only reads the
            // finished object.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    upload(Utils.url() + Config.getInstance()._user_log, json, callback);
                }
            }).start();
        } catch (JSONException e) {
            LogUtils.e(TAG,"uploadLog upload Exception ",e);
            // Only JSON build failures are reported from here, synchronously, with -1.
            callback.onResponse(-1, createErrorResp(e.getMessage()));
        }
    }



    /**
     * Posts postJson gzip-compressed with identifying query parameters and waits up to 30 s each
     * to connect and to read. The callback gets 0 and the parsed response body on HTTP 200, or -1
     * and an error object for any other status or any exception. It does blocking network I/O, so
     * it must run off the main thread.
     */
    private static void upload(String url, JSONObject postJson, UploadCallback callback) {
        LogUtils.d(TAG, "upload - request to " + url);
        LogUtils.d(TAG, "upload - postJson = " + postJson.toString());

        /* I have to a logic here. When Sdk try to upload the register log
        It last for at-max 30 sec, so to prevent multiple registration data
        I add the register call flag here. So if it is true then it means we are
        still waiting for response, if it is false then we can try to upload new log again
        */

        //Append appKe, userid and deviceId to the base url
        try {
            // appkey, sdkVersion, Appversion and userid are URL-encoded as UTF-8 before being
            // appended to the query string.
            StringBuilder tokenUri = new StringBuilder();
            tokenUri.append("appkey=").append(URLEncoder.encode(Config.getInstance().appKey, "UTF-8"));
            tokenUri.append("&sdkVersion=").append(URLEncoder.encode("4.1.5", "UTF-8"));
            tokenUri.append("&Appversion=").append(URLEncoder.encode(Config.getInstance().getAppVersion(), "UTF-8"));
            tokenUri.append("&userid=").append(URLEncoder.encode(Config.getInstance().getUSerId(), "UTF-8"));
            tokenUri.append("&deviceId=").append(Config.getInstance().getDeviceId());
            URL u = new URL(url + "?" + tokenUri);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            // The header tells the server the body is gzip; the writer below wraps a
            // GZIPOutputStream, and close must come before getResponseCode because it writes the
            // gzip trailer that completes the body.
            conn.addRequestProperty("Content-Encoding", "gzip");

            PrintWriter out = new PrintWriter(new GZIPOutputStream(
                    conn.getOutputStream()));

            String text = postJson.toString();
            out.print(text);

            out.flush();
            out.close();

            // getResponseCode sends the request if it has not gone yet and blocks until the status
            // line arrives or the read timeout expires.
            int respCode = conn.getResponseCode();
            String resp = conn.getResponseMessage();
            LogUtils.d(TAG, "Response Code = " + respCode);
            LogUtils.v(TAG, "Response String = " + resp);
            if (respCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[4096];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int nread;
                // Reads the whole body into memory in 4096-byte chunks until read returns -1; a
                // body that is not a JSON object makes the constructor throw, and that failure is
                // reported as -1 by the catch below.
                while ((nread = in.read(buf)) > -1) {
                    baos.write(buf, 0, nread);
                }
                callback.onResponse(0, new JSONObject(baos.toString()));
                in.close();
            } else {
                // The status code is cached on the connection, so this second call returns the
                // same value without another request.
                callback.onResponse(-1, createErrorResp("statusCode: " + conn.getResponseCode()));
            }

            conn.disconnect();
        } catch (Exception e){
            LogUtils.e(TAG,"upload Exception = ", e);
            // Timeouts, unknown hosts, encoding errors and JSON errors all end here as -1 with an
            // error object.
            callback.onResponse(-1, createErrorResp(e.getMessage()));
        }
    }



    /**
     * True only when READ_PHONE_STATE is granted to this app's own package.
     */
    static boolean hasReadPhoneStatePermission(Context context) {
        PackageManager manager = context.getPackageManager();
        return PackageManager.PERMISSION_GRANTED ==
                manager.checkPermission("android.permission.READ_PHONE_STATE",
                        context.getPackageName());
    }

    /**
     * True only when ACCESS_NETWORK_STATE is granted to this app's own package; getNetworkType and
     * hasNetwork rely on it.
     */
    static boolean hasAccessNetworkStatePermission(Context context) {
        PackageManager manager = context.getPackageManager();
        return PackageManager.PERMISSION_GRANTED ==
                manager.checkPermission("android.permission.ACCESS_NETWORK_STATE",
                        context.getPackageName());
    }

    /**
     * Pixel size from the current resource configuration, so width and height swap with
     * orientation.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Read from Settings.Secure; createUser sends it as the user's deviceId.
     */
    static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    static String getIMEI(Context context) {
        return "";
    }

    /**
     * Stores the IMEI of slot 0 in Config.IMEI only when READ_PHONE_STATE is granted and the API
     * level is from O up to but not including Q; TelephonyManager.getImei(int) first appears in O.
     * Outside that range Config.IMEI is left as it was.
     */
    public static void getImei(Context context){
        if (Utils.hasReadPhoneStatePermission(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager.getImei(0);
            Config.getInstance().IMEI = imei;
        }
    }

    static String getModel() {
        return android.os.Build.MODEL;
    }

    static String getBrand() {
        return android.os.Build.MANUFACTURER;
    }

    static String getOS() {
        return "android";
    }

    static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Two-letter language code of the configuration's primary locale, such as "en".
     */
    static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Returns the network operator's numeric string from TelephonyManager when READ_PHONE_STATE is
     * granted, otherwise an empty string.
     */
    static String getIMSI(Context context) {
        if (hasReadPhoneStatePermission(context)) {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        } else
            return "";
    }

    /**
     * Takes the first three digits of the SIM operator string and passes them through
     * Integer.parseInt, so "12345" gives "123" and leading zeros are dropped. An empty or shorter
     * string throws inside the try and leaves "".
     */
    static String getMCC(Context context) {
        String mcc = "";

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tm.getSimOperator();
            mcc = String.valueOf(Integer.parseInt(networkOperator.substring(0, 3)));
        } catch (Exception ignored) {
        }

        return mcc;
    }

    /**
     * Takes everything after the third character, so "12345" gives "45" and "12301" gives "1"
     * because parseInt drops the leading zero. An empty string makes substring throw and the
     * result stays "".
     */
    static String getMNC(Context context) {
        String mnc = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tm.getSimOperator();
            mnc = String.valueOf(Integer.parseInt(networkOperator.substring(3)));
        } catch (Exception ignored) {
        }

        return mnc;
    }

    //below methods are used to get location details
    public static Location getLastKnownLocation(Context context) {
        // Among enabled providers, returns the last known fix with the smallest accuracy radius,
        // or null when none has a fix. Fixes are read only while ACCESS_FINE_LOCATION is granted;
        // without it l stays null and every provider is skipped.
        Location l = null;
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                l = mLocationManager.getLastKnownLocation(provider);
            }
            if (l == null) {
                continue;
            }
            // getAccuracy is a radius in meters, so smaller is better: a 12 m fix replaces a 30 m
            // one.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;

            }
        }
        return bestLocation;
    }

    /**
     * With no fix, getLastKnownLocation returns null and the call throws, which is caught, so 0
     * stands for both "no fix" and a real latitude of 0.
     */
    public static double getlatitude(Context context) {
        double lati = 0;
        try {
            Double aa = getLastKnownLocation(context).getLatitude();
            if (!TextUtils.isEmpty(String.valueOf(aa))) {
                lati = aa;
            }
        } catch (Exception e) {
            LogUtils.e(TAG,"getlatitude Exception = " + e.getMessage());
        }

        return lati;
    }

    /**
     * Same rule as getlatitude: 0 is returned whenever no fix is available or the lookup throws.
     */
    public static double getlongitude(Context context) {
        double longi = 0;
        try {
            Double aaa = getLastKnownLocation(context).getLongitude();
            if (!TextUtils.isEmpty(String.valueOf(aaa))) {
                longi = aaa;
            }
        } catch (Exception e) {
            LogUtils.e(TAG,"getlongitude Exception = " + e.getMessage());
        }

        return longi;
    }

    /**
     * Accuracy radius in meters of the chosen fix, or 0 when there is no fix.
     */
    public static double getaccuracy(Context context) {
        double accuracy = 0;
        try {
            float aaa = getLastKnownLocation(context).getAccuracy();
            if (!TextUtils.isEmpty(String.valueOf(aaa))) {
                accuracy = aaa;
            }
        } catch (Exception e) {
            LogUtils.e(TAG,"getaccuracy Excpetion = " + e.getMessage());
        }

        return accuracy;
    }


    /**
     * Screen density in dots per inch, such as 480; 0 if reading the metrics throws.
     */
    public static int getDeviceDensity(Context context) {
        int densityDpi = 0;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            densityDpi = dm.densityDpi;
        } catch (Exception e) {
            LogUtils.e(TAG,"getDeviceDensity Excpetion = " + e.getMessage());
        }
        return densityDpi;
    }


    /**
     * Returns 1 when limit-ad-tracking is enabled and 0 otherwise, and mirrors the flag into
     * Config.opt_out. getAdvertisingIdInfo blocks and throws on the main thread or without Play
     * services; those cases are caught and give 0, leaving Config.opt_out unchanged.
     */
    public static int getOptOut(Context context) {
        int optout = 0;
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            boolean aa = idInfo.isLimitAdTrackingEnabled();
            LogUtils.e(TAG,"getOptOut value = " + aa);
            Config.getInstance().opt_out = aa;
            if (Config.getInstance().opt_out == true) {
                optout = 1;
            }
            if (Config.getInstance().opt_out == false) {
                optout = 0;
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return optout;
    }


    /**
     * Returns the default WebView user agent with each backslash-space-slash sequence replaced by
     * a single slash. From API 17 it uses the static WebSettings call; earlier it builds a
     * WebView, which needs the UI thread, and destroys it. Any exception or VerifyError yields "".
     */
    public static String getUserAgent(Context context) {
        String deviceUA = "";
        try {
            Class.forName("android.os.AsyncTask");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                deviceUA = WebSettings.getDefaultUserAgent(context);
                deviceUA = deviceUA.replace("\\ /", "/");
            } else {
                WebView wv = new WebView(context);
                deviceUA = wv.getSettings().getUserAgentString();
                deviceUA = deviceUA.replace("\\ /", "/");
                wv.destroy();
            }
        } catch (Exception | VerifyError e) {
        }
        return deviceUA;
    }


    /**
     * Digits, then upper case, then lower case, so a digit value indexes its character directly:
     * 10 is 'A' and 36 is 'a'.
     */
    final static char[] BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * One shared generator for every generateId call.
     */
    private static final Random rand = new Random();

    /**
     * Encodes a (positive) value to base62 representation in a char[] of the specified size.
     *
     * @param value
     * @param length
     * @return base62 encoded representation of the given value.
     * @throws IllegalArgumentException if the given value cannot be represented in the specified
     *                                  length in base62
     */
    public static char[] encode(int value, int length) {
        // value must be non-negative, since a negative remainder would index outside BASE62. The
        // loop fills from the right, least significant digit last; e.g. value 125 and length 3
        // give 125 % 62 = 1, then 2 % 62 = 2, then '0', so "021".
        char[] data = new char[length];
        Arrays.fill(data, '0');
        for (int i = length - 1; i >= 0; i--) {
            data[i] = BASE62[value % 62];
            value /= 62;
        }
        // Anything left after length digits means the value did not fit; length 5 holds up to 62^5
        // - 1 = 916132831.
        if (value > 0) {
            throw new IllegalArgumentException("Invalid encoding length: " + length);
        }
        return data;
    }

    /**
     * Returns the current epoch milliseconds as decimal digits followed by five base62 characters
     * of a random int in [0, 268435455). That bound is below 62^5, so encode cannot throw here;
     * e.g. a random value of 125 adds "00021".
     */
    public static String generateId() {
        StringBuilder sb = new StringBuilder();
        int random = rand.nextInt(268435455);
        sb.append(System.currentTimeMillis()).append(encode(random, 5));

        LogUtils.v(TAG, "generateId - id = " + sb);
        return sb.toString();
    }

    /**
     * "2G" is the result when the permission is missing, when there is no active network, or when
     * that network is neither Wi-Fi nor mobile. Wi-Fi gives "wifi"; known mobile subtypes map to
     * "2G" or "3G"; other mobile subtypes are checked by subtype name for three 3G names, and
     * anything else, LTE included, becomes "4G".
     */
    static String getNetworkType(Context context) {
        String type = "2G";
        if (Utils.hasAccessNetworkStatePermission(context)) {
            ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectMgr.getActiveNetworkInfo();

            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) // wifi
                {
                    type = "wifi";
                    return type;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) // mobile netWork
                {
                    String subtypeName = info.getSubtypeName(); // 手机制式
                    switch (info.getSubtype()) {

                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            type = "2G";
                            return type;

                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            type = "3G";
                            return type;
                    }

                    // Reached only for subtypes not listed in the switch; the name comparison
                    // ignores case.
                    if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                            || subtypeName.equalsIgnoreCase("WCDMA")
                            || subtypeName.equalsIgnoreCase("CDMA2000")) {
                        type = "3G";
                        return type;
                    } else {
                        type = "4G";
                        return type;
                    }
                }
            }
        }
        return type;

    }


    /**
     * Returns false only when the permission is granted, there is an active network, and it
     * reports not connected; a missing permission or a null active network both give true.
     */
    static boolean hasNetwork(Context context) {

        if (Utils.hasAccessNetworkStatePermission(context)) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();

            if (info != null) {
                return info.isConnected();
            }
        }
        return true;
    }

    /**
     * A new formatter per call, in the default zone and locale; an invalid pattern throws
     * IllegalArgumentException to the caller.
     */
    static String formatCurrentTime(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date());
    }

    static String formatCurrentTimeToDate() {
        return formatCurrentTime("yyyy-MM-dd");
    }

    static String formatCurrentTimeToTime() {
        return formatCurrentTime("HH:mm:ss");
    }

    /**
     * Returns the next occurrence number for an event: the stored count of the last
     * case-insensitive name match plus one, so a stored 4 gives 5 and an unseen name gives 1.
     */
    public static int getEventCount(String name) {
        int count = 0;
        List<Event> events = DBUtils.getInstance().findAllEventCount();
        for (Event event : events) {
            if (event.name.equalsIgnoreCase(name)) {
                count = event.ecount;
            }
        }
        count++;
        return count;
    }

    /**
     * A snapshot of Config identifiers plus ANDROID_ID, taken at call time; idfa is set to an
     * empty string here.
     */
    static User createUser(Context context) {
        User user = new User();
        user.id = Config.getInstance().userId;
        user.idfa = "";
        user.advertisingId = Config.getInstance().advertisingID;
        user.deviceId = getAndroidId(context);
        user.imei = Config.getInstance().IMEI;
        user.isFraud = Config.getInstance().isFraud;
        user.fingerprintId = Config.getInstance().fingerprintId;
        return user;
    }

    /**
     * Reads Config and the package name at call time, so values updated later by fillInstallInfo
     * or clearAllData appear only in payloads built after those updates.
     */
    static Application createApplication(Context context) {
        Application app = new Application();
        app.key = Config.getInstance().appKey;
        app.version = Config.getInstance().getAppVersion();
        app.versioncode = Config.getInstance().getAppVersionCode(context);
        app.channel = Config.getInstance().channel;
        app.sdkVersion = "4.1.5";
        app.installSource = Config.getInstance().installSource;
        app.installTime = Config.getInstance().installTime;
        app.install_e = Config.getInstance().install_e;
        app.packageName = context.getPackageName();
        app.reinstall = Config.getInstance().reinstall;
        app.updateapp = Config.getInstance().updateapp;
        return app;
    }

    /**
     * Runs every device probe in turn. getOptOut blocks on Play services, and on the main thread
     * it yields 0, so the thread this runs on can change the opt_out value sent.
     */
    static Device createDevice(Context context) {
        Device device = new Device();
        device.model = getModel();
        device.brand = getBrand();
        device.os = getOS();
        device.osVersion = getOSVersion();
        device.screenWidth = getScreenWidth(context);
        device.screenHeight = getScreenHeight(context);
        device.language = getLanguage(context);
        device.mcc = getMCC(context);
        device.mnc = getMNC(context);
        device.network = getNetworkType(context);
        device.latitude = getlatitude(context);
        device.longitude = getlongitude(context);
        device.accuracy = getaccuracy(context);
        device.devDensity = getDeviceDensity(context);
        device.opt_out = getOptOut(context);
        device.user_agent = getUserAgent(context);
        return device;
    }


    /**
     * Only channelId, clickId, id, name, paid, publisher and assists come from Config; currency is
     * fixed at "INR", cost at 0, and result, offlineId and attribution are empty.
     */
    static CampaignTrack createCampaign(Context context) {
        CampaignTrack campaignTrack = new CampaignTrack();

        campaignTrack.channelId = Config.getInstance().channelId;
        campaignTrack.clickId = Config.getInstance().clickId;
        campaignTrack.id = Config.getInstance().campaignId;

        campaignTrack.name = Config.getInstance().name;
        campaignTrack.paid = Config.getInstance().paid;
        campaignTrack.result = "";
        campaignTrack.publisher = Config.getInstance().publisher;
        campaignTrack.offlineId = "";
        campaignTrack.currency = "INR";
        campaignTrack.cost = 0;
        campaignTrack.attribution = "";
        campaignTrack.assists = Config.getInstance().assists;
        return campaignTrack;

    }

    /**
     * Copies the five custom fields from Config as they stand at call time.
     */
    static MissDataTrack createmissdata(Context context) {
        MissDataTrack missDataTrack = new MissDataTrack();
        missDataTrack.custom_one = Config.getInstance().custom_one;
        missDataTrack.custom_two = Config.getInstance().custom_two;
        missDataTrack.custom_three = Config.getInstance().custom_three;
        missDataTrack.custom_four = Config.getInstance().custom_four;
        missDataTrack.custom_five = Config.getInstance().custom_five;
        return missDataTrack;
    }

    /**
     * opentime is the value stored by recordOpenTime, in epoch seconds.
     */
    static Referrer createReferrer(Context context) {

        String referrer = Config.getInstance().referrer;
        Referrer ref = new Referrer(referrer);
        ref.opentime = Config.getInstance().opentime;
        return ref;
    }

    /**
     * Turns each entry into {"name": key, "value": value}, in keySet iteration order; e.g. {a=1}
     * becomes [{"name":"a","value":"1"}]. JSONObject.put with a null value removes the key, so a
     * null map value leaves only "name".
     */
    static JSONArray mapToJsonString(Map<String, String> map) {
        JSONArray array = new JSONArray();
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            try {
                String key = (String) iterator.next();
                JSONObject object = new JSONObject();
                object.put("name", key);
                object.put("value", map.get(key));
                array.put(object);
            } catch (JSONException e) {
                LogUtils.e(TAG,"mapToJsonString Exception = ",e );
            }

        }
        return array;
    }

    /**
     * Splits on "&" and then "=". A pair that is not exactly key=value gets "", so "a=1&b&c=x=y"
     * gives {a=1, b="", c=""}. A repeated key keeps its last value, "" yields {""=""}, and a null
     * argument throws.
     */
    public static Map<String, String> parseReferer(String referer) {
        Map<String, String> result = new HashMap<>();
        String[] pairs = referer.split("&");
        for (String pair : pairs) {
            String[] kv = pair.split("=");
            String v = "";
            if (kv.length == 2) {
                v = kv[1];
            }
            result.put(kv[0], v);
        }
        return result;
    }

    /**
     * Each field is filled only while it is empty, so a successful run happens once. A null
     * installer name leaves installSource empty, and the lookup repeats on later calls.
     */
    public static void fillInstallInfo(Context context) {
        try {
            if (TextUtils.isEmpty(Config.getInstance().installSource)) {
                PackageManager pm = context.getPackageManager();
                String source = pm.getInstallerPackageName(context.getPackageName());
                if (source != null) {
                    LogUtils.d(TAG, "getInstallInfo - source != null");
                    Config.getInstance().installSource = source;
                }
            }

            if (TextUtils.isEmpty(Config.getInstance().installTime)) {
                PackageManager pm = context.getPackageManager();
                // The install time is taken as the last-modified time of the installed APK file,
                // formatted in English in the Asia/Kolkata zone; install_e is the millisecond
                // value obtained by parsing that string back.
                java.sql.Date date = new java.sql.Date(new File(pm.getApplicationInfo(context.getPackageName(), 0).sourceDir).lastModified());
                DateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                String installTime = format.format(date);
                Config.getInstance().installTime = installTime;
                Date date1 = format.parse(installTime);
                long Iepoch = date1.getTime();
                Config.getInstance().install_e = Iepoch;
                LogUtils.e(TAG, "getInstallInfo - Iepoch = " + Iepoch);
            }

        } catch (Exception e) {
            // A failure part way, such as the package not being found, leaves any field already
            // set in place.
            LogUtils.e(TAG, "getInstallInfo Exception = ", e);
        }


    }


    /**
     * Records the current epoch seconds as opentime only while isfirstlaunch is false, then sets
     * the flag and saves Config, so later calls only log. Dividing by 1000 drops the milliseconds:
     * 5999 ms becomes 5.
     */
    public static void recordOpenTime(Context context) {

        long open_time = -1;
        try {
            if (open_time == -1) {
                //we don't have opentime, let's get CurrentTime
                if (Config.getInstance().isfirstlaunch == false) {
                    Calendar calendar = Calendar.getInstance();
                    long now = calendar.getTimeInMillis();
                    open_time = (int)(now / 1000L);


                    Config.getInstance().opentime = open_time;
                    DBUtils.getInstance().saveConfig(Config.getInstance());
                    Config.getInstance().isfirstlaunch = true;
                    DBUtils.getInstance().saveConfig(Config.getInstance());
                }else {
                    LogUtils.e(TAG,"getOpenTime - isfirstlaunch = "+Config.getInstance().isfirstlaunch);
                }
            }

        } catch (Exception e) {
            LogUtils.d(TAG, "getOpenTime Exception = " + e.getMessage());
        }
    }

    /**
     * Compares the stored version code with the app's current one. On any mismatch, including when
     * ReadPref returns a value that differs on first run, it keeps the old code in
     * Config.updateapp, saves the new code, deletes the local database, clears the preferences and
     * saves the database version again. The current version code must be non-null for equals.
     */
    public static void clearAllData(Context context) {
        int dbdataversion = Config.getInstance().db_version;
        LogUtils.d(TAG, "clearAllData - dbdataversion = " + dbdataversion);
        ReadPref readPref = new ReadPref(context);
        SavePref savePref = new SavePref(context);
        int dataresd = readPref.getDbVersion();
        LogUtils.d(TAG, "clearAllData - ReadPrefrence dataresd = " + dataresd);

        String previous_appvrsn = readPref.getVersionCode();
        String cvc = Config.getInstance().getAppVersionCode(context);

        if (!cvc.equals(previous_appvrsn)) {
            Config.getInstance().updateapp = previous_appvrsn;
            savePref.saveVersionCode(cvc);
            context.deleteDatabase("PepperAgent.db");
            savePref.clearAll();
            savePref.saveDbVersion(Config.getInstance().db_version);
        }
    }


    /**
     * Stores the given status, or 0 when null, saves Config, lets shutdownSDK derive sdk_shtdown
     * from it, and returns the stored value.
     */
    public static int getSDKStatus(Integer getstatus) {
        if (getstatus != null) {
            Config.getInstance().sdkstatus = getstatus;
            DBUtils.getInstance().saveConfig(Config.getInstance());
            shutdownSDK();
        } else {
            Config.getInstance().sdkstatus = 0;
            DBUtils.getInstance().saveConfig(Config.getInstance());
            shutdownSDK();
        }
        return Config.getInstance().sdkstatus;
    }


    /**
     * sdk_shtdown is the string form of Config.getBitdata(sdkstatus, 7) and is saved together with
     * the rest of Config.
     */
    public static void shutdownSDK() {
        Config.convertIntoBinary(Config.getInstance().sdkstatus);
        int status_return = Config.getInstance().sdkstatus;
        String sht_down = String.valueOf(Config.getBitdata(status_return, 7));
        Config.getInstance().sdk_shtdown = sht_down;
        DBUtils.getInstance().saveConfig(Config.getInstance());
    }




    /**
     * Replaces each whitespace run with one underscore, then lowercases in the default locale:
     * "Add To Cart" gives "add_to_cart" and " a  b " gives "_a_b_".
     */
    public static String getLowerstring(String upperstring) {
        String removespace = "";
        String lowerstring = "";
        //replace each run of white space with one underscore
        removespace = upperstring.replaceAll("\\s+", "_");
        //it's turn to lower case which will check each caharcter
        lowerstring = removespace.toLowerCase();

        return lowerstring;

    }

    /**
     * Parses "date time" as yyyy-MM-dd HH:mm:ss in the Asia/Kolkata zone and returns epoch
     * milliseconds; input that does not parse returns -1. The formatter is lenient by default, so
     * out-of-range fields roll over instead of failing.
     */
    public static long returnEpochtime(String date, String time) {
        String aa = date + " " + time;
        long epoch = -1;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone gmtTime = TimeZone.getTimeZone("Asia/Kolkata");
        df.setTimeZone(gmtTime);
        try {
            Date date1 = df.parse(aa);
            epoch = date1.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return epoch;
    }


    /**
     * Returns the database version stored in preferences through ReadPref.
     */
    private static int getSDKVersion(Context context) {
        ReadPref readPref = new ReadPref(context);
        return readPref.getDbVersion();
    }

    /**
     * Below API 24 it sets a one-shot wake-up alarm that starts LogService 15 minutes of elapsed
     * real time from now. Each call builds an equal PendingIntent with request code 0, so
     * AlarmManager.set replaces any pending alarm instead of adding another.
     */
    public static void scheduleAlarmService(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Intent intent = new Intent(context, LogService.class);
                PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
                AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + UPLOAD_LOG_TIME_INTERVAL,pintent);
            }
        } catch (Exception e){
            LogUtils.e(TAG, "scheduleAlarmService Exception = ",e);
        }


    }

    /**
     * From API 24 it keeps at most one job with id 1000: any pending one is cancelled and a new
     * one is scheduled to run no sooner than 15 minutes and no later than 15 * 60 * 1000 * 4 =
     * 3600000 ms, one hour, on any network.
     */
    public static void scheduleJobService(Context context){
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
                JobScheduler js = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                List<JobInfo> jobs = js.getAllPendingJobs();
                if (jobs != null) {
                    for (int i = 0; i < jobs.size(); i++) {
                        if (jobs.get(i).getId() == 1000) {
                            js.cancel(1000);
                        }
                    }
                }
                PackageManager pm = context.getPackageManager();
                final int hasPerm = pm.checkPermission(
                        "android.permission.RECEIVE_BOOT_COMPLETED",
                        context.getPackageName());
                // setPersisted(true) requires RECEIVE_BOOT_COMPLETED, and scheduling throws
                // without it, so the job survives reboot only when the permission is granted.
                if(hasPerm != PackageManager.PERMISSION_GRANTED){
                    LogUtils.v(TAG,"scheduleJobService - RECEIVE_BOOT_COMPLETED Not Granted");
                    JobInfo.Builder builder = new JobInfo.Builder(1000, new ComponentName(context,AppJobService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setRequiresCharging(false).setRequiresDeviceIdle(false).setPersisted(false);
                    builder.setMinimumLatency(15 * 60 * 1000);
                    builder.setOverrideDeadline(15 * 60 * 1000 * 4);
                    js.schedule(builder.build());
                } else {
                    LogUtils.v(TAG,"scheduleJobService - RECEIVE_BOOT_COMPLETED Granted");
                    JobInfo.Builder builder = new JobInfo.Builder(1000, new ComponentName(context,AppJobService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setRequiresCharging(false).setRequiresDeviceIdle(false).setPersisted(true);
                    builder.setMinimumLatency(15 * 60 * 1000);
                    builder.setOverrideDeadline(15 * 60 * 1000 * 4);
                    js.schedule(builder.build());
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG,"scheduleJobService - Exception = " + e.getMessage() );
        }
    }


    /**
     * Runs only while Config.advertisingID is empty. The background step queries Play services
     * and, if the first result is null, tries once more; "0" is returned when both fail.
     * onPostExecute runs on the main thread and stores the result, including "0", which makes the
     * field non-empty so later calls do nothing. If no user id exists yet and AgentService allows
     * it, registration is started so its payload can carry the id.
     */
    public static void getGoogleAdvertisingtID(final Context mContext) {
        LogUtils.v(TAG,"getGoogleAdvertisingtID start");
        if (TextUtils.isEmpty(Config.getInstance().advertisingID)) {
            LogUtils.d(TAG, "getGoogleAdvertisingtID - advertisingID is Empty");
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    AdvertisingIdClient.Info idInfo = null;
                    try {
                        idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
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
                            LogUtils.d(TAG, "getGoogleAdvertisingtID idInfo Not Null");
                            advertId = idInfo.getId();
                        } else {
                            LogUtils.d(TAG, "getGoogleAdvertisingtID idInfo is NULL ");
                            try {
                                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
                                advertId = idInfo.getId();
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
                    // getId can also return null, which would be stored as is in onPostExecute.
                    return advertId;
                }

                @Override
                protected void onPostExecute(String advertId) {
                    Config.getInstance().advertisingID = advertId;
                    LogUtils.d(TAG, "getGoogleAdvertisingtID onPostExecute advertisingID = " + Config.getInstance().advertisingID);
                    LogUtils.v(TAG,"getGoogleAdvertisingtID advertId = " + advertId);

                    // An empty userId means registration has not succeeded yet, so it is retried
                    // here after the id is known.
                    if (TextUtils.isEmpty(Config.getInstance().userId)) {
                        if (AgentService.getInstance(mContext, 10).isCanRegister()) {
                            AgentService.getInstance(mContext, 10).onAction("com.pepper.android.ACTION_REGISTER_USER");
                            LogUtils.e(TAG, "getGoogleAdvertisingtID PAgent didn't initialized, try to register again.");
                        }
                    }


                }
            };
            task.execute();
        }
    }

    /**
     * Runs only while advertisingIDchk is empty and fetches the id again the same way. Once a user
     * id exists and the fetched value differs from the stored advertisingID, it adopts the new
     * value, sends it with sendGaidToServer and saves Config.
     */
    public static void getGoogleAdvertisingtIDChk(final Context mContext) {
        LogUtils.d(TAG, "getGoogleAdvertisingtID Start");
        if (TextUtils.isEmpty(Config.getInstance().advertisingIDchk)) {
            LogUtils.d(TAG, "getGoogleAdvertisingtID advertisingID is Empty");
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    AdvertisingIdClient.Info idInfo = null;
                    try {
                        idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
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
                            LogUtils.d(TAG, "getGoogleAdvertisingtIDChk idInfo Not NULL");
                            advertId = idInfo.getId();
                        } else {
                            LogUtils.d(TAG, "getGoogleAdvertisingtIDChk idInfo NULL");
                            try {
                                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
                                advertId = idInfo.getId();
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
                    return advertId;
                }

                @Override
                protected void onPostExecute(String advertId) {
                    LogUtils.v(TAG,"getGoogleAdvertisingtIDChk advertId = " + advertId);
                    Config.getInstance().advertisingIDchk = advertId;
                    if (!TextUtils.isEmpty(Config.getInstance().userId)) {
                        // advertisingIDchk holds the value just fetched, "0" when both lookups
                        // failed, so the comparison runs against the id stored earlier.
                        if(Config.getInstance().advertisingIDchk.equals(Config.getInstance().advertisingID)) {
                            LogUtils.e(TAG, "getGoogleAdvertisingtIDChk onPostExecuteBoth - Same advertisingID");
                        }else {
                            LogUtils.e(TAG, "getGoogleAdvertisingtIDChk onPostExecute - Different advertisingID");
                            Config.getInstance().advertisingID = Config.getInstance().advertisingIDchk;
                            sendGaidToServer(advertId);
                            DBUtils.getInstance().saveConfig(Config.getInstance());

                        }
                    }

                }
            };
            task.execute();
        }
    }

    /**
     * Sends only when userId, appKey and Config.advertisingID are all non-empty, posting {user,
     * gaid, appkey, version, versioncode} from a new thread. A response without success=true
     * schedules another attempt 30 s later with the current Config.advertisingID, and this repeats
     * until one succeeds.
     */
    static void sendGaidToServer(final String gid) {
        try {
            String userId = Config.getInstance().userId;
            String appKey = Config.getInstance().appKey;

            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(Config.getInstance().advertisingID)){
                final JSONObject obj1 = new JSONObject();
                obj1.put("user", userId);
                obj1.put("gaid", gid);
                obj1.put("appkey", appKey);
                obj1.put("version",Config.getInstance().getAppVersion());
                obj1.put("versioncode",Config.getInstance().version_code);
                LogUtils.v(TAG,"sendGaidToServer userId, appKey, GAID not NULL");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        gaidUpload(obj1, new UploadCallback() {
                            @Override
                            public void onResponse(int statusCode, JSONObject response) {
                                LogUtils.v(TAG,"sendGaidToServer - Response = " + response);
                                LogUtils.d(TAG,"sendGaidToServer - Statuscode = " + statusCode );
                                if (response.optBoolean("success")) {
                                    LogUtils.d(TAG, "sendGaidToServer - GAID uploaded");
                                    // A successful response can also carry "set" directives,
                                    // applied to Config here.
                                    processSetChangeUrl(response);
                                } else {
                                    Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Cancelling inside the task ends this Timer's thread
                                            // after its single run; each retry creates its own
                                            // Timer.
                                            timer.cancel();
                                            sendGaidToServer(Config.getInstance().advertisingID);
                                            LogUtils.e(TAG, "sendGaidToServer - GAID upload failed");
                                        }
                                    }, 30000);
                                }
                            }
                        });
                    }
                }).start();
            }else {
                LogUtils.d(TAG,"sendGaidToServer userId, appKey, GAID not NULL");
                // With a required field missing, it waits 30 s, starts an advertising-id fetch and
                // calls itself again. The fetch is asynchronous, so that call may still see the
                // old empty value and wait another 30 s.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        getGoogleAdvertisingtID(Config.getInstance().context);
                        sendGaidToServer(Config.getInstance().advertisingID);
                        LogUtils.d(TAG, "sendGaidToServer - GAID upload failed");
                    }
                }, 30000);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "sendGaidToServer - Exception =  ", e);
        }
    }

    /**
     * Applies a response's "set" array of "key=value" strings in order. An entry that does not
     * split into exactly two parts on "=" is skipped, so "a=b=c" or "sdkstatus=" does nothing.
     * log_upload_url replaces Base_url_update and saves it, and url() then uses it for later
     * uploads. For any other key, an empty Base_url_update is filled from Base_url.
     */
    public static void processSetChangeUrl(JSONObject resp) {
        try {
            if (resp.has("set")) {
                LogUtils.d(TAG, "processSetChangeUrl - found set directive ");
                JSONArray items = resp.getJSONArray("set");
                if (items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                        String line = items.getString(i);
                        LogUtils.v(TAG, "processSetChangeUrl - line = " + line);
                        String[] kv = line.split("=");
                        if (kv.length == 2) {
                            if ("log_upload_url".equals(kv[0])) {
                                LogUtils.v(TAG, "processSetChangeUrl - log_upload_url = " + kv[1]);
                                String as = kv[1];
                                Config.getInstance().Base_url_update = as;
                                DBUtils.getInstance().saveConfig(Config.getInstance());
                                LogUtils.v(TAG,"processSetChangeUrl -  Base url = " + Config.getInstance().Base_url);
                                LogUtils.v(TAG,"processSetChangeUrl -  Base_url_update = " +Config.getInstance().Base_url_update);
                            } else if (TextUtils.isEmpty(Config.getInstance().Base_url_update)) {
                                Config.getInstance().Base_url_update = Config.getInstance().Base_url;
                                DBUtils.getInstance().saveConfig(Config.getInstance());
                            }

                            if ("sdkstatus".equals(kv[0])) {
                                LogUtils.d(TAG, "processSetChangeUrl - update sdkstatus " + kv[1]);
                                String as = kv[1];
                                LogUtils.v(TAG, "processSetChangeUrl - sdkstatus = " + as);

                                if (TextUtils.isEmpty(as)) {
                                    getSDKStatus(0);
                                } else {
                                    // A value that is not an integer throws NumberFormatException,
                                    // which the outer catch handles, and entries after it in the
                                    // array are not processed.
                                    getSDKStatus(Integer.valueOf(as));
                                }

                            }

                            if ("blockEvent".equals(kv[0])){
                                LogUtils.d(TAG, "processSetChangeUrl - blockEvent =" + kv[1]);
                                // The value is a comma-separated list of "appKey-eventName"
                                // strings, the form uploadLog matches against; each is trimmed and
                                // added only if absent, so "k-a, k-a" adds "k-a" once.
                                String[] test = kv[1].toString().split(",");
                                for (int j = 0; j < test.length; j++) {
                                    if(Config.getInstance().blockEvent.contains(test[j].trim()));
                                    else{
                                        Config.getInstance().blockEvent.add(test[j].trim());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception e){
            // Entries before the failing one keep their effect, since each change is applied as
            // soon as it is read.
            LogUtils.e(TAG, "processSetChangeUrl - Exception = " + e.getMessage());
        }
    }
}
