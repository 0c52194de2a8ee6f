/*
 * Holds the application's identity fields and turns them into a JSON object for upload.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class Application {

	private String TAG = getClass().getName();
	
	String key = "";
	String version = "";
	String versioncode = "";
	String channel = "";
	String sdkVersion = "4.1.5";
	String installSource = "";
	String installTime = "";
    long install_e = -1;
	String packageName = "";
    int reinstall = -1;
	String updateapp = "";

	
	/**
	 * Only key, version, versioncode, channel and packageName come from this object. The SDK
	 * version, install data, reinstall and updateapp are read from the Config singleton at call
	 * time, so the matching fields here are never sent. On a JSONException the partly filled
	 * object is still returned.
	 */
	JSONObject toJson() {

		JSONObject obj = new JSONObject();
		try {
			obj.put("key", key);
			obj.put("version", version);
			obj.put("versioncode", versioncode);
			obj.put("channel", channel);
			obj.put("sdkVersion", Config.getInstance().agentVersion);
			obj.put("installSource", Config.getInstance().installSource);
			obj.put("installTime", Config.getInstance().installTime);
			obj.put("install_e", Config.getInstance().install_e);
			obj.put("packageName", packageName);
            obj.put("reinstall",Config.getInstance().reinstall);
			obj.put("updateapp", Config.getInstance().updateapp);

		} catch (JSONException e) {
			LogUtils.e(TAG, "Fail to create json",e );
		}
		return obj;
	}
	
	
}
