/*
 * Holds the process-wide settings and state of the agent in one lazily created instance, which any
 * class reads and writes directly through getInstance. It stores keys, endpoint paths, attribution
 * and campaign values, event counters and device identifiers. It also offers helpers that read the
 * app's version info, derive a device ID and test bits of integer config values. The context field
 * must be set before getAppVersion or getDeviceId is called, since both use it.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.HashSet;

class Config {
	private static String TAG = "Config";
	String userId = null;
	final String agentVersion = "4.1.5";
	/**
	 * Joins the agent version and a build suffix with an underscore.
	 */
	final String agentVersionName = agentVersion + "_" + "29Feb20";
	int db_version = 24;
	String appKey = null;
	String channel = "Organic";
	String referrer = null;
	Boolean debugEnabled = true;
	int sessionTimeout = 30;
	String sessionid = "0";
	boolean reportLocationEnabled = false;
	Long longitude;
	Long latitude;
	Long uploadLogTime;
	Context context;
	Window window;
	Session session;
    Flow flow;
	HashSet<String> blockEvent = new HashSet<>();
	HashMap<String,String> uniqueEvent = new HashMap<String,String>();
	Long storedTimeStamp = 0L;

    Boolean uninstallFlag = false;
    Boolean deepLinkFlag = false;
    Boolean CustomFlag = false;
    String fcmToken = "";

	String advertisingID = "";
	String advertisingIDchk = "";

	Boolean opt_out;
	String installSource = "";
	String installTime = "";
	long install_e = -1;
    long opentime = -1;
    long g_clicktime = -1;
    long g_installstart = -1;
    Boolean calledBrowser = false;
    long customTime;
    Boolean isEventAlreadyFired = false;
    Boolean isEventpermFired = false;

	String assists = "";
	int channelId = -1;
	String clickId = "";
	int campaignId = -1;
	String name = "";
	int paid = -1;
	int isFraud = 0;
	String fingerprintId = "";
	String publisher = "";
    int flowIdCount = 0;
    boolean sendFcmtrue = false;
	int event_count = 0;
	int event_count_counting = 0;
	int event_count_computing = 0;
	int event_count_unique = 0;
	int event_count_unique_cus = 0;
	int event_count_unique_per = 0;
	int event_count_revenue =0;

	String custom_one = "";
	String custom_two = "";
	String custom_three = "";
	String custom_four = "";
	String custom_five = "";

	String deviceId = "";
	String IMEI = "";

	boolean isfirstlaunch = false;

	String akey = "H601534781589594";
	String zkey = "I429351241583377";
    String fkey = "I812947806229142";

	String sdk_shtdown="";
	String savelogurl = "";

	String _reg_log = "/intf/a/1/new";
	String _user_log = "/intf/a/1/log";
	String _fcm_log = "/intf/a/1/fcmtoken";
	String _gaid_update = "/intf/a/1/updategaid";
	String Base_url = "http://log2-stg.talvonix.net";
	String Base_url_update = "";
	int reinstall = -1;
	String logUploadUrl = "";
	String regUploadUrl = "";
	int sdkstatus;
	String updateapp = "";

	String version_code;

	String dlpdataurl;

	/**
	 * Returns the installed versionName, or 1.0 when the package lookup fails.
	 */
	public String getAppVersion() {

		String version = "1.0";
		try {

			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e(TAG, "getAppVersion Exception = ",e);
		}
		return version;
		
	}
	
	/**
	 * Reads versionCode as a string, saves it through SavePref and copies it into version_code. On
	 * any failure, both the return value and version_code fall back to 1. It uses the context
	 * passed in, not the field.
	 */
	public String getAppVersionCode(Context context) {

		String versioncode = "1";
		SavePref savePref;

		try {
			versioncode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
			savePref = new SavePref(context);
            savePref.saveVersionCode(versioncode);
            version_code = versioncode;

		} catch (Exception e) {
			LogUtils.e(TAG, "getAppVersionCode Exception = ",e);
		}

		version_code = versioncode;

		return versioncode;
		
	}

	/**
	 * Reads ANDROID_ID and both returns its Base64 form and stores it in deviceId. Flag 0 is
	 * Base64.DEFAULT, which adds a trailing line break. An empty or missing ID clears deviceId and
	 * returns an empty string.
	 */
	public String getDeviceId() {
		String aa = "";
		String return_id = "";
		aa = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if(TextUtils.isEmpty(aa)) {
			getInstance().deviceId = "";
			return_id = "";
		}
		else {
			try {
				byte[] data = aa.getBytes("UTF-8");
				String base64 = Base64.encodeToString(data, 0);
				getInstance().deviceId = base64;
				return_id = base64;
			} catch (Exception e) {
				LogUtils.e(TAG,"getDeviceId Exception = "+ e.getMessage());
			}
		}
		return return_id;
	}

	/**
	 * Never returns null: a null or empty userId gives an empty string.
	 */
	public static String getUSerId() {

		String aa = "";
		if(TextUtils.isEmpty(getInstance().userId)) {
			aa = "";
		}else {
			aa = getInstance().userId;
		}
		return aa;

	}

	public static String convertIntoBinary(int value){
		LogUtils.v(TAG, "Call convertIntoBinary");
		String converted_value = "";

		converted_value = Integer.toBinaryString(value);
		return converted_value;
	}

	/**
	 * Returns 1 if any bit of binToCheck is set in cfgValue. For cfgValue 6 (110) and binToCheck 4
	 * (100), 6 & 4 = 4 gives 1; for binToCheck 1, 6 & 1 = 0 gives 0.
	 */
	public static int checkForBinValue(int cfgValue, int binToCheck){
		return ((cfgValue & binToCheck) > 0) ? 1 : 0;
	}

	/**
	 * Returns bit k of x, counting from 0 at the least significant bit. For x 6 (110) and k 1, (6
	 * >> 1) & 1 = 1.
	 */
	public static int getBitdata(int x, int k) {
		return (x >> k) & 1;
	}

	private static Config instance = null;
	private Config(){ }
	/**
	 * Builds the shared instance on first use; every later caller gets the same object and its
	 * mutable fields.
	 */
	public static Config getInstance(){
		if(instance == null){
			instance = new Config();
		}
		return instance;
	}
	
}
