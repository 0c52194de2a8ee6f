/*
 * Builds the application-info JSON sent with requests: key, version and channel come from fields
 * that callers set on this object, while sdkVersion, install source and install time are read from
 * the AppConfig singleton at the moment toJson runs.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class AppInfoJson {
    String apiKey = "";
    String version = "";
    String channel = "";
    String sdkVersion = "3.3.0";
    String packageName = "";
    String userId = "";


    /**
     * sdkVersion, installSource and installTime come from AppConfig, not from this object's
     * fields. If put fails, the partly filled object is still returned.
     */
    JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try {
            // JSON keys differ from field names here: apiKey is written under "key", so anything
            // that reads this object must use that key.
            obj.put("key",apiKey);
            obj.put("version",version);
            obj.put("channel",channel);
            obj.put("sdkVersion",AppConfig.getInstance().sdkVersion);
            obj.put("installSource",AppConfig.getInstance().installSource);
            obj.put("installTime",AppConfig.getInstance().installTime);
        }catch (JSONException e){
            Logger.error("fail to create jsonApplication", e);
        }
        return obj;
    }
}
