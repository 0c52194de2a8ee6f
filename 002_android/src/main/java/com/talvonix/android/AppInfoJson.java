/*
 * Collects app identity fields that callers fill in and turns them, together with install data
 * read from the AppConfig singleton, into one JSONObject through toJson. Each string field
 * defaults to "", so a field left unset is sent as an empty string rather than left out.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class AppInfoJson {
    private String className = AppInfoJson.class.getName();
    String appKey = "";
    String version = "";
    String versionCode = "";
    String channel = "";
    String packageName = "";


    /**
     * Builds a new object on every call. If any put throws, the failure is logged and the partly
     * filled object is still returned, never null.
     */
    JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", appKey);
            jsonObject.put("version", version);
            jsonObject.put("versioncode", versionCode);
            jsonObject.put("channel", channel);
            jsonObject.put("sdkVersion", "4.1.13");
            jsonObject.put("installSource",AppConfig.getInstance().installSource);
            jsonObject.put("installTime",AppConfig.getInstance().installTime);
            jsonObject.put("install_e",AppConfig.getInstance().installEpoch);
            jsonObject.put("packageName",packageName);
            jsonObject.put("reinstall",AppConfig.getInstance().reinstall);
            jsonObject.put("updateapp",AppConfig.getInstance().previousVersionCode);

        } catch (JSONException e) {
            TalvoNixLogger.logException(className, "Fail to create json", e);
        }
        return jsonObject;
    }
}
