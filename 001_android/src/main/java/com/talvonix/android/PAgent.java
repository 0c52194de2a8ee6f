/*
 * Public static API that apps call to report lifecycle changes, events, profile data and deep
 * links. Event reports are built as Event objects with count 1 and the current date and time, and
 * are stored through AgentDatabase; parameter maps are turned into JSON by SdkUtils. Uploading is
 * requested by flush, which asks TransactionManager for an immediate upload at most once per 60
 * seconds, tracked in AppConfig.lastFlushTime. init stores the key, channel and context, loads the
 * saved config, gathers install and advertising data, and starts lifecycle tracking and user
 * registration. The profile and attribution helpers attach the campaign and partner ids held in
 * AppConfig to the events they send.
 */
package com.talvonix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static entry point of the agent. All state lives in the shared AppConfig instance, so an init
 * overload must run first: flush, and so any upload, needs the context that init stores.
 */
public class PAgent {
    /**
     * Measured in seconds, because flush divides System.currentTimeMillis() by 1000 before
     * comparing it with the last flush time.
     */
    private static int USER_FLUSH_TIME = 60;
    public static String _AppKey = "";

    public static String M = "M";
    public static String F = "F";
    public static String O = "O";

    private static TransactionManager agentService = null;

    /**
     * Both arguments are unboxed, so a null Long throws NullPointerException. AppConfig starts
     * lastFlushTime at 0, so it is not null unless something assigns null.
     */
    public static Long diffTime(Long now, Long last){
        return now - last;
    }
    /**
     * The window runs from the last accepted flush, because lastFlushTime moves only when this
     * returns true. Example: with last = 1000, a call at 1059 gives 59 < 60 and returns false
     * without touching last. A call at 1060 returns true and sets last to 1060. If the device
     * clock moves backwards, the difference is negative and flushing stays blocked until time
     * passes the stored value.
     */
    public static boolean checkIfToFlush(Long currentTime, int time){
        if(diffTime(currentTime,AppConfig.getInstance().lastFlushTime) >= time){
            AppConfig.getInstance().lastFlushTime = currentTime;
            return true;
        }
        return false;
    }

    public static String getVersion(){

        return AppConfig.getInstance().sdkVersion;
    }

    public static void setDebugEnabled(boolean enableDebug){
        AppConfig.getInstance().debugEnabled = enableDebug;
    }

    public static void setReportLocationEnabled(boolean enableLocation){
        AppConfig.getInstance().reportLocationEnabled = enableLocation;
    }


    public static void setLocation(long latitude, long longitude){
        AppConfig.getInstance().longitude = longitude;
        AppConfig.getInstance().latitude = latitude;
    }

    public static void setSessionTimeout(int sessionTimeout){
        AppConfig.getInstance().sessionTimeout = sessionTimeout;
    }

    /**
     * The appKey argument is the one stored and used. The manifest key read first is only logged
     * here, and is kept in _AppKey by the lookup method.
     */
    public static  void init(Context context,String appKey,String channel){
        try {
            if(context != null){
                Logger.init();
                SdkUtils.registering=false;
                String appk=PAgent.TalvonixGetKey(context);
                Logger.warn("appkey init---------------- "+appk);

                // With an empty appKey nothing else runs: context is not stored and no service
                // starts, so a later flush only logs that the agent is not initialized.
                if(TextUtils.isEmpty(appKey)){
                    Logger.warn("appkey can't be empty");
                }else{
                    AppConfig.getInstance().appKey = appKey;
                    AppConfig.getInstance().channel = channel;
                    Logger.info("PAgent init, appkey=" + appKey + ", channel=" + channel);

                    SdkUtils.checkAdvertisingId(context);
                    Logger.warn("PAgent-------------Before--" + AppConfig.getInstance().advertisingIdCheck);
                    // The context is put on the config before loadConfig receives that config, and
                    // before flush needs it to reach TransactionManager.
                    AppConfig.getInstance().context = context;
                    AgentDatabase.getInstance().loadConfig(AppConfig.getInstance());

                    SdkUtils.fillInstallInfo(context);
                    SdkUtils.fetchAdvertisingId(context);
                    Logger.warn("PAgent---------------"+ AppConfig.getInstance().advertisingId);
                    // The 10-second referrer wait applies only when this call creates the
                    // TransactionManager. Later getInstance calls return the existing one and
                    // ignore their arguments.
                    TransactionManager.ensureInstance(context, 10);
                    // Only this overload keeps the service in agentService, and setCurrentScreen
                    // and removeCurrentScreen need that field.
                    agentService = TransactionManager.getInstance(context, 10);
                    agentService.handleAction(TransactionManager.ACTION_REGISTER_LIFECYCLE);

                    // handleAction ignores this until a referrer has been marked received and
                    // advertisingId is non-empty. Otherwise the service's wait thread sends it again
                    // after its delay.
                    TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
                    // This flush is subject to the same 60-second window as every other flush, so
                    // it may only log and return.
                    PAgent.flush();
                }
            }else{
                Logger.warn("context-Incoming error");
            }
        } catch (Exception e) {
            Logger.info("PAgent_init"+e.getMessage());
        }
    }
    /**
     * The key comes only from the manifest metadata. Unlike the other overload, this one does not
     * call checkAdvertisingId, does not keep the service in agentService, and does not flush.
     * After it, the screen tracking methods therefore log their blank-object error unless the
     * other init has also run.
     */
    public static  void init(Context context,String channel){
        try {
            if(context != null){
                Logger.init();
                SdkUtils.registering=false;
                String appkey=PAgent.TalvonixGetKey(context);
                if(TextUtils.isEmpty(appkey)){
                    Logger.warn("appkey can't be empty");
                }else{
                    AppConfig.getInstance().appKey = appkey;
                    AppConfig.getInstance().channel = channel;
                    Logger.info("PAgent init, appkey=" + appkey + ", channel=" + channel);
                    AppConfig.getInstance().context = context;
                    AgentDatabase.getInstance().loadConfig(AppConfig.getInstance());
                    SdkUtils.fillInstallInfo(context);
                    SdkUtils.fetchAdvertisingId(context);
                    TransactionManager.ensureInstance(context, 10);
                    TransactionManager.getInstance(context, 10).handleAction(TransactionManager.ACTION_REGISTER_LIFECYCLE);
                    TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
                }
            }else{
                Logger.warn("context-Incoming error");
            }

        } catch (Exception e) {
            Logger.info("PAgent_init"+e.getMessage());
        }
    }
    /**
     * Records the pause time under the activity name taken from the context's toString. No
     * exception handling is wrapped around it, so a name that getActivityName cannot parse throws
     * to the caller.
     */
    public  static  void onPause(Context context){
        if(context != null){
            String activity = getActivityName(context);
            AgentDatabase.getInstance().updateWindow(activity,System.currentTimeMillis());
            Logger.info(activity + " onPause...");
        }else{
            Logger.warn("Agent Not initialized...");
        }
    }

    /**
     * Builds a SessionRecord and keeps it only in AppConfig.currentSession. Nothing is written to
     * the database here, and a later onResume replaces the record.
     */
    public  static void onResume(Context context){
        if(context != null){
            String activity = getActivityName(context);
            SessionRecord session = new SessionRecord();
            session.activityName = activity;
            session.extra = "";
            session.timestamp = System.currentTimeMillis();
            session.date = SdkUtils.getDate();
            session.time = SdkUtils.getTime();
            AppConfig.getInstance().currentSession = session;

            Logger.info(activity + " onResume...");
        }else{
            Logger.warn("Agent not initialized");
        }
    }

    /**
     * Exceptions, including those from the database insert, are logged and dropped, so a failed
     * event is lost without reaching the caller.
     */
    public static void onEvent(String id){
        try{
            Event event = new Event();
            event.name = id;
            event.timestamp = System.currentTimeMillis();
            event.date = SdkUtils.getDate();
            event.time = SdkUtils.getTime();

            event.count = 1;
            AgentDatabase.getInstance().insertEvent(event);

            Logger.info("onEvent=" + id);
        } catch (Exception e) {
            Logger.info("PAgent_ionEvent"+e.getMessage());
        }

    }
    /**
     * The event is stored before flushing. If flush is inside its 60-second window, the event
     * waits in the database for a later upload.
     */
    public static void onSimpleEvent(String id){
        onEvent(id);

        flush();
    }

    public static void onEvent(String id,Map<String, String> params){
        try{
            Event event = new Event();
            event.name = id;
            event.timestamp = System.currentTimeMillis();
            event.date = SdkUtils.getDate();
            event.time = SdkUtils.getTime();

            event.params = SdkUtils.mapToJsonArray(params);
            event.count = 1;
            AgentDatabase.getInstance().insertEvent(event);
        } catch (Exception e) {
            Logger.info("PAgent_init"+e.getMessage());
        }
    }
    /**
     * Same steps as onComputingEvent: store the event with its parameters, then ask for a flush.
     */
    public static void onCountingEvent(String id,Map<String, String> params){
        onEvent(id, params);
        flush();
    }

    public static void onComputingEvent(String id,Map<String, String> params){
        onEvent(id, params);
        flush();
    }

    /**
     * Differs from the two-argument version only in storing through addUniqueEvent instead of
     * insertEvent.
     */
    public static void onEvent(String id,Map<String, String> params, Boolean isDailyUnique){
        try{
            Event event = new Event();
            event.name = id;
            event.timestamp = System.currentTimeMillis();
            event.date = SdkUtils.getDate();
            event.time = SdkUtils.getTime();
            event.params = SdkUtils.mapToJsonArray(params);
            event.count = 1;
            AgentDatabase.getInstance().addUniqueEvent(event);
        } catch (Exception e) {
            Logger.info("PAgent_init"+e.getMessage());
        }

    }
    public  static void onDailyUnique(String id,Map<String, String> params, Boolean isDailyUnique){
        onEvent(id,params,isDailyUnique);
        flush();
    }

    /**
     * Stored through addPermanentUniqueEvent. Unlike onDailyUnique, the flush runs inside the try,
     * so an exception from the insert also skips the flush.
     */
    public  static void onPermanentUnique(String id,Map<String, String> params, Boolean isDailyUnique){
        try{
            Event event = new Event();
            event.name = id;
            event.timestamp = System.currentTimeMillis();
            event.date = SdkUtils.getDate();
            event.time = SdkUtils.getTime();
            event.params = SdkUtils.mapToJsonArray(params);
            event.count = 1;
            AgentDatabase.getInstance().addPermanentUniqueEvent(event);
            flush();
        } catch (Exception e) {
            Logger.info("PAgent_init"+e.getMessage());
        }
    }

    public  static void onCustomUnique(String id,Map<String, String> params, long month){
        try{
            // The month value is kept on the shared config, not on the event, before
            // addCustomUniqueEvent is called. Each call overwrites the value left by the previous
            // one.
            AppConfig.getInstance().customUniqueTime = month;
            Event event = new Event();
            event.name = id;
            event.timestamp = System.currentTimeMillis();
            event.date = SdkUtils.getDate();
            event.time = SdkUtils.getTime();
            event.params = SdkUtils.mapToJsonArray(params);
            event.count = 1;
            AgentDatabase.getInstance().addCustomUniqueEvent(event);
            flush();
        } catch (Exception e) {
            Logger.info("PAgent_init"+e.getMessage());
        }
    }

    /**
     * Finds the event by name and records the current time in milliseconds as its end. No new
     * event is created.
     */
    public  static void onEventEnd(String id){
        try{
            AgentDatabase.getInstance().updateEvent(id,System.currentTimeMillis());
            Logger.info("onEventEnd=" + id);
        } catch (Exception e) {
            Logger.info("PAgent_init"+e.getMessage());
        }

    }

    public static  void flush(){
        // Seconds since the epoch, which matches the units of lastFlushTime and USER_FLUSH_TIME.
        Long currentDeviceTime = System.currentTimeMillis()/1000;
        boolean checkTime = checkIfToFlush(currentDeviceTime,USER_FLUSH_TIME);

        if (checkTime == true) {

            // context is set only by init, so before init the request is logged and dropped.
            // checkIfToFlush has already moved lastFlushTime by then, which blocks the next 60
            // seconds as well.
            Context context = AppConfig.getInstance().context;
            if(context != null){
                Logger.info("ACTION_UPLOAD_LOG_IMMEDIATE-----------call-------------PAgent-------------");
                TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_UPLOAD_LOG_IMMEDIATE");
            }else{
                Logger.warn("PAgent didn't initialized");
            }
        } else {
            Logger.warn("Wait!! Log is sent once in 60 sec");
        }
    }


    /**
     * Relies on the default Object.toString format, "package.Class@hash". For
     * "com.example.MainActivity@1a2b", the start index points just after the last '.' and the end
     * index at '@', giving "MainActivity". A string without '@' gives indexOf -1, and substring
     * then throws StringIndexOutOfBoundsException.
     */
    private static String getActivityName(Context context){
        String name = context.toString();
        int nameStart = name.lastIndexOf(".") + 1;
        int nameEnd = name.indexOf("@");
        return name.substring(nameStart, nameEnd);
    }


    /**
     * The amount is sent as a decimal string, so 250 becomes "250" under the "_revenue" event. No
     * flush is requested.
     */
    public static void onRevenue(int eventValue){
        Map<String, String> revenueData = new HashMap<>();
        revenueData.put("amount", String.valueOf(eventValue));
        onEvent("_revenue", revenueData);
    }

    /**
     * Each code matches a case in setGender's switch, and setGender returns the constant for the
     * case it takes.
     */
    public enum Gender{
        Men("M"),
        women("F"),
        others("O");
        public final String code;
        Gender(String code) {
            this.code = code;
        }
    }

    public static void onDeepLink(final Context context) {
        try {
            // A context that is not an Activity throws ClassCastException here. The catch at the
            // end logs it, and no event is sent.
            final Activity activity = (Activity) context;
            final Intent intent = activity.getIntent();
            String action = intent.getAction();
            String getUrl = intent.getDataString();
            Logger.info("test_" + "onDeepLink():------------- " + getUrl);
            if (intent != null && Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
                String MyUriString = intent.getDataString();
                Logger.info("pepper_" + "onDeepLink():------------- " + MyUriString);

                String urlToParse = MyUriString;

                final Map<String, Object> map = new LinkedHashMap<String, Object>();

                // Takes the text between the first and second '?'. A link with no '?' throws
                // ArrayIndexOutOfBoundsException, which is caught, so nothing is recorded.
                String query = urlToParse.split("\\?")[1];
                for (String param : query.split("&")) {
                    // key and value are split at the first '=' only
                    int separator = param.indexOf("=");
                    String key = URLDecoder.decode(param.substring(0, separator), "UTF-8");
                    String value = "";
                    value = URLDecoder.decode(param.substring(separator + 1), "UTF-8");
                    map.put(key, value);
                }
                if (map.containsKey("c") && map.containsKey("p")) {
                    String c = (String) map.get("c");
                    String p = (String) map.get("p");
                    Map<String, String> Segmentation = new HashMap<>();
                    Segmentation.put("campaignOpenId", c);
                    Segmentation.put("partnerId", p);

                    onEvent("_reengagement", Segmentation);
                } else {
                    Logger.info("deeplink_else :------------c & p null");
                }
            } else {
                Logger.info("deeplink_else:------------" + "action" + "view" + action);
            }
        } catch (Exception e) {
            Logger.error("Exception thrown in DeepLink", e);
            Logger.info("Deeplink_Exception:----------" + e.getMessage());
        }
    }

    /**
     * Returns "" when ReferrerParams construction throws.
     */
    public static String getMediaSource() {
        String ret = "";

        try {
            // Parses whatever install referrer is stored on the config and returns its source
            // field.
            ReferrerParams in = new ReferrerParams(AppConfig.getInstance().installReferrer);
            ret = in.source;
            Logger.info("Referrer---------------ret"+"------"+ret);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    public static void setAge(Context context, int year, int month, int day){
        try {
            PrefsReader reader = new  PrefsReader(context);
            Calendar dob = Calendar.getInstance();
            Calendar today = Calendar.getInstance();

            // Calendar months are zero-based, so callers pass 0 for January. The time of day
            // remains the current one, and only the date fields change.
            dob.set(year, month, day);

            // The year difference is reduced by one while this year's birthday has not arrived.
            // Example: a difference of 24 years with today at day 100 and the birthday at day 120
            // gives 23.
            int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

            if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)){
                age--;
            }

            Integer ageInt = new Integer(age);
            String age_seg = ageInt.toString();
            if (!TextUtils.isEmpty(age_seg)) {
                Logger.info("setAge-------------------if" + age_seg);
                // channelId and campaignId default to -1, so until attribution fills them in the
                // event carries "-1" for both ids.
                String partner = String.valueOf(AppConfig.getInstance().channelId);
                String campaign = String.valueOf(AppConfig.getInstance().campaignId);
                if (TextUtils.isEmpty(campaign)) {
                    campaign = "-1";
                    partner = "-1";

                    Map<String, String> Segmentation = new HashMap<>();
                    Segmentation.put("campaignOpenId", campaign);
                    Segmentation.put("partnerId", partner);

                    Segmentation.put("_age", age_seg);

                    // The event holds campaignOpenId, partnerId and the age as a decimal string
                    // under "_age", and a flush is requested right after.
                    onEvent("_age", Segmentation);
                    flush();

                } else {

                    Map<String, String> Segmentation = new HashMap<>();
                    Segmentation.put("campaignOpenId", campaign);
                    Segmentation.put("partnerId", partner);
                    Segmentation.put("_age", age_seg);

                    onEvent("_age", Segmentation);
                    flush();
                }
            }else {
                Logger.info("setAge-------------------else age null");
            }

        }catch (Exception e) { Logger.info("setAge Exception-----"+e.getMessage()); }
    }

    /**
     * Sends the given age unchanged, with the same keys and flush as the date-of-birth version, so
     * negative or implausible values are passed through.
     */
    public static  void setAge(Context context, int age) {
        try {
            PrefsReader reader = new  PrefsReader(context);
            Integer ageInt = new Integer(age);
            String age_seg = ageInt.toString();

            if (!TextUtils.isEmpty(age_seg)) {
                Logger.info("setAge-------------------if" + age_seg);
                String partner = String.valueOf(AppConfig.getInstance().channelId);
                String campaign = String.valueOf(AppConfig.getInstance().campaignId);

                if (TextUtils.isEmpty(campaign)) {
                    campaign = "-1";
                    partner = "-1";
                    Map<String, String> Segmentation = new HashMap<>();
                    Segmentation.put("campaignOpenId", campaign);
                    Segmentation.put("partnerId", partner);
                    Segmentation.put("_age", age_seg);

                    onEvent("_age", Segmentation);
                    flush();
                } else {

                    Map<String, String> Segmentation = new HashMap<>();
                    Segmentation.put("campaignOpenId", campaign);
                    Segmentation.put("partnerId", partner);
                    Segmentation.put("_age", age_seg);

                    onEvent("_age", Segmentation);
                    flush();
                }
            }else {
                Logger.info("setAge-------------------else age null");
            }
        }catch (Exception e) { Logger.info("setAge Exception-----"+e.getMessage()); }
    }

    /**
     * Maps "M", "F" and "O" to "Male", "Female" and "Others", stores a "_gender" event with the
     * campaign and partner ids, flushes, and returns the matching enum constant. Any other string
     * sends nothing and returns null. The match is case-sensitive, so "m" returns null. A null
     * gender throws NullPointerException from the switch, because this method has no try block.
     */
    public static Gender setGender(Context context, String gender) {
        String setGen;
        PrefsReader reader = new  PrefsReader(context);

        String partner = String.valueOf(AppConfig.getInstance().channelId);
        String campaign = String.valueOf(AppConfig.getInstance().campaignId);
        if(TextUtils.isEmpty(campaign)) {
            campaign = "-1";
            partner = "-1";
            switch (gender) {
                case "M":
                    setGen = "Male";
                    Map<String, String> Segmentation = new HashMap<>();
                    Segmentation.put("campaignOpenId", campaign);
                    Segmentation.put("partnerId", partner);
                    Segmentation.put("_gender", setGen);

                    onEvent("_gender", Segmentation);
                    flush();
                    return Gender.Men;
                case "F":
                    setGen = "Female";
                    Map<String, String> Segmentation1 = new HashMap<>();
                    Segmentation1.put("campaignOpenId", campaign);
                    Segmentation1.put("partnerId", partner);
                    Segmentation1.put("_gender", setGen);

                    onEvent("_gender", Segmentation1);
                    flush();
                    return Gender.women;

                case "O":
                    setGen = "Others";
                    Map<String, String> Segmentation2 = new HashMap<>();
                    Segmentation2.put("campaignOpenId", campaign);
                    Segmentation2.put("partnerId", partner);
                    Segmentation2.put("_gender", setGen);

                    onEvent("_gender", Segmentation2);
                    flush();
                    return Gender.others;
            }
        } else{
        Logger.info("getDay------else----chk--");

        switch (gender) {
            case "M":
                setGen = "Male";
                Map<String, String> Segmentation = new HashMap<>();
                Segmentation.put("campaignOpenId", campaign);
                Segmentation.put("partnerId", partner);
                Segmentation.put("_gender", setGen);

                onEvent("_gender", Segmentation);
                flush();
                return Gender.Men;
            case "F":
                setGen = "Female";
                Map<String, String> Segmentation1 = new HashMap<>();
                Segmentation1.put("campaignOpenId", campaign);
                Segmentation1.put("partnerId", partner);
                Segmentation1.put("_gender", setGen);

                onEvent("_gender", Segmentation1);
                flush();
                return Gender.women;

            case "O":
                setGen = "Others";
                Map<String, String> Segmentation2 = new HashMap<>();
                Segmentation2.put("campaignOpenId", campaign);
                Segmentation2.put("partnerId", partner);
                Segmentation2.put("_gender", setGen);

                onEvent("_gender", Segmentation2);
                flush();
                return Gender.others;
            }
        }
        Logger.info("getDay--------final----" + gender);
        return null;
    }

    /**
     * Launches the stored deferred target only while deepLinkFlag is false.
     */
    public static void deferredDeepLink(Context context){
        String campaignopenid = "";
        String partnerid = "";
        String packageName = "";
        String className = "";
        String getDid = "";
        String referer_url = AppConfig.getInstance().installReferrer;
        ReferrerParams refrInfo = new ReferrerParams(referer_url);
        PrefsWriter writer = new PrefsWriter(context);
        PrefsReader reader = new  PrefsReader(context);
        // The package, class and data URL for the deferred launch come from saved preferences,
        // along with the partner and campaign ids.
        packageName = reader.getPackageName();
        className = reader.getClassName();
        getDid = reader.getDataUrl();
        partnerid = reader.getPrimary();
        campaignopenid = reader.getChannel();

        // All three launch values must be non-empty, and no deferred link may have been handled in
        // this process yet.
        if(!"".equals(packageName) && !"".equals(className) && !"".equals(getDid) && (!AppConfig.getInstance().deepLinkFlag)) {
            final Uri finURL = Uri.parse(getDid);
            try {
                Logger.info("deferred Deeplink Start");
                Intent cls = new Intent(Intent.ACTION_VIEW, Uri.parse(getDid));
                cls.setClassName(packageName, className);
                // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in need not be an
                // Activity.
                cls.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only an activity that its app exports is opened.
                ActivityInfo target = cls.resolveActivityInfo(context.getPackageManager(), 0);
                if (target != null && target.exported) {
                    context.startActivity(cls);
                    // The "_deferred" event is counted only after startActivity returns without
                    // throwing.
                    DeferredDeepLinkCount(campaignopenid, partnerid);
                }

            } catch (ActivityNotFoundException e) {
                Logger.info("ActivityNotFoundException"+e.getMessage());
            } catch (Exception e) {
                Logger.info("deferredDeeplink"+e.getMessage());
            }
           finally {
                // the stored deferred link is consumed only once
                AppConfig.getInstance().deepLinkFlag = true;
                Logger.info("pepper_" + "deferredDeeplink finally");
                // Clearing the saved values here, even when the launch failed or the target was
                // not exported, means a new process also finds nothing to launch. deepLinkFlag
                // itself lives only in memory.
                writer.savePkgName("");
                writer.saveClassName("");
                writer.saveDataUrl("");
            }
        }
    }

    /**
     * Nothing is sent when the campaign id is empty, but an empty partner id is still sent.
     * Exceptions are logged and dropped.
     */
    public static void DeferredDeepLinkCount(String campaignopenid, String partnerid) {
        try {
            if(!"".equals(campaignopenid)) {
                Map<String, String> Segmentation = new HashMap<>();
                Segmentation.put("campaignOpenId", campaignopenid);
                Segmentation.put("partnerId", partnerid);

                onEvent("_deferred", Segmentation);
                flush();

            }
        } catch (Exception e) {
            Logger.info("onDeferredDeepLink Exception :----------"+e.getMessage());
        }
    }

    /**
     * Reads the "apikey" entry from the application's manifest metadata. If the application has no
     * metadata, the NullPointerException is caught and "" is returned. If the entry is absent,
     * Bundle.getString returns null, and both the result and _AppKey become null.
     */
    public static String TalvonixGetKey(Context context) {
        String apiKey="";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            apiKey=aBundle.getString("apikey");
            Logger.info("PAgent myApiKey Value is: --------- "+apiKey);
            _AppKey = apiKey;
            Logger.warn("PAgent myApiKey Value is: ---TalvonixGetKey------ "+_AppKey);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info("PAgent Failed to load meta-data, NameNotFound: ------- " + e.getMessage());
        } catch (NullPointerException e) {
            Logger.info("PAgent Failed to load meta-data, NullPointer: ------- " + e.getMessage());
        }
        return apiKey;
    }

    /**
     * Does nothing useful until the three-argument init has stored agentService and the lifecycle
     * task exists. Exceptions from the tracker are ignored silently.
     */
    public static void setCurrentScreen(Context context, String currentView) {
        try {

            if (agentService != null && agentService.lifecycleTransaction != null) {

                agentService.lifecycleTransaction.onFlowStart(context, currentView);
            } else
                Log.e("PAgent", "Issue in LifeCycleTransaction Object Blank");
        }catch (Exception e){ }
    }

    /**
     * Needs the same state as setCurrentScreen and forwards to onFlowStop on the same tracker.
     */
    public static void removeCurrentScreen(Context context, String currentView) {
        try {
            if (agentService != null && agentService.lifecycleTransaction != null) {
                agentService.lifecycleTransaction.onFlowStop(context, currentView);
            } else
                Log.e("PAgent", "Issue in LifeCycleTransaction Remove Screen ");
        }catch (Exception e){ }
    }

    /**
     * The config is saved right away so that uninstallFlag survives a restart.
     */
    public static void onTokenRefresh(String token) {
        try {
            // Only the token and flag change here. Sending them to a server is left to other code.
            AppConfig.getInstance().fcmToken = token;
            AppConfig.getInstance().uninstallFlag = true;
            AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());

        } catch (Exception e) {
            Logger.error("Exception thrown in pagent onTokenRefresh()", e);
        }
    }
}
