/*
 * Keeps the agent's shared runtime state in one lazily created instance. This covers the key and
 * channel given at init, attribution and install details, event bookkeeping, session and location
 * values, and the Context that uploads and getAppVersion need. Other classes read and write the
 * fields directly, so a value set by one call, such as context in init, is what every later call
 * sees.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.HashSet;

class AppConfig {
    final String sdkVersion="3.3.0";
    Context context;
    Boolean isEventAlreadyFired ;
    Boolean calledBrowser;
    String advertisingId = "";
    String userId = null;
    String appKey = null;
    String channel = "Organic";
    String installReferrer = null;
    String logUploadUrl=SdkUtils.logUrl;
    String fcmToken = "";

    /**
     * -1 means no partner has been recorded yet. PAgent's profile helpers send it as the string
     * "-1" in partnerId, and campaignId's default becomes campaignOpenId the same way.
     */
    int channelId = -1;
    String clickId = "";
    int campaignId = -1;
    String campaignName = "";

    String advertisingIdCheck = "";
    String installSource = "";
    String installTime = "";
    int paid = -1;

    int eventCount = 0;
    boolean fcmTokenSent = false;
    HashSet<String> blockedEvents = new HashSet<String>();
    HashMap<String, String> uniqueEvents = new HashMap<String, String>();
    Session userProfile;
    /**
     * Holds seconds, not milliseconds, because flush compares it with the current time divided by
     * 1000. Its starting value of 0 lets the first flush after the instance is created pass.
     */
    Long lastFlushTime = Long.valueOf(0);
    Boolean uninstallFlag = false;
    Boolean deepLinkFlag = false;
    Boolean firstLaunch = false;
    long openTime = -1;
    long referrerClickTime = -1;
    long installBeginTime = -1;
    long customUniqueTime;
    SessionRecord currentSession;

    Long longitude;
    Long latitude;
    Long locationTime;
    Boolean debugEnabled = true;
    int sessionTimeout = 30;
    boolean reportLocationEnabled = false;
    ActionTransaction activityFlow;
    /**
     * Same value that TransactionManager resets its backoff to after retrying.
     */
    static int DEFAULT_RETRY_SECONDS = 10;


    /**
     * Falls back to "1.0" when the package manager cannot find this package. context must already
     * have been set by init, because it is read directly here.
     */
    public String getAppVersion(){
        String version = "1.0";
        try{
            version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(),0).versionName;
        }
        catch (PackageManager.NameNotFoundException e){
            Logger.error("fail to get app version",e);
        }

        return version;

    }

    private static AppConfig instance = null;

    private AppConfig(){
        isEventAlreadyFired = false;
        calledBrowser = false;
    };

    public static AppConfig getInstance(){
        if(instance == null){
            instance = new AppConfig();
        }

        return instance;
    }
}
