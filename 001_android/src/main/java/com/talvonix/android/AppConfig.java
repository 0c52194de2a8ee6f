package com.talvonix.android;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Lazily created process-wide holder whose package-private fields are read and written directly by
 * the agent classes.
 */
class AgentConfig {
    final String sdkVersion="3.3.0";
    Context context;
    Boolean initialized ;
    Boolean agentReady;
    String sessionId = "";
    String deviceId = null;
    String appKey = null;
    String defaultChannel = "Organic";
    String referrerUrl = null;
    String platform=TalvonixUtil.logUrl;
    String pushToken = "";

    /**
     * Stays at -1 until a campaign is known. setAge and setGender send these values as strings.
     */
    int partnerId = -1;
    String campaignName = "";
    int campaignOpenId = -1;
    String deepLinkUrl = "";

    String installReferrerRaw = "";
    String installSource = "";
    String installTime = "";
    int lastErrorCode = -1;

    int eventCount = 0;
    boolean sessionActive = false;
    HashSet<String> seenEvents = new HashSet<String>();
    HashMap<String, String> eventParams = new HashMap<String, String>();
    Session userProfile;
    /**
     * Holds seconds as set by flush. The initial 0 lets the first flush through.
     */
    Long lastFlushTime = Long.valueOf(0);
    Boolean tokenChanged = false;
    Boolean deferredDone = false;
    Boolean firstLaunch = false;
    long activityStartTime = -1;
    long activityPauseTime = -1;
    long sessionStartTime = -1;
    long customUniqueValue;
    SessionRecord currentSession;

    Long longitude;
    Long latitude;
    Long locationTime;
    Boolean debugEnabled = true;
    int sessionTimeout = 30;
    boolean reportLocationEnabled = false;
    ActionTransaction deviceInfo;
    /**
     * Same value that TransactionService resets its backoff to after retrying.
     */
    static int DEFAULT_RETRY_SECONDS = 10;


    /**
     * Needs context set by init. Returns "1.0" when the package is not found.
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

    private static AgentConfig instance = null;

    private AgentConfig(){
        initialized = false;
        agentReady = false;
    };

    public static AgentConfig getInstance(){
        if(instance == null){
            instance = new AgentConfig();
        }

        return instance;
    }
}
