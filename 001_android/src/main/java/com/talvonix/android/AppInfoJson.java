package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class AppInfo {
    String apiKey = "";
    String version = "";
    String channel = "";
    String sdkVersion = "3.3.0";
    String packageName = "";
    String userId = "";


    /**
     * sdkVersion, installSource and installTime come from AgentConfig, not from this object's
     * fields. If put fails, the partly filled object is still returned.
     */
    JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("key",apiKey);
            obj.put("version",version);
            obj.put("channel",channel);
            obj.put("sdkVersion",AgentConfig.getInstance().sdkVersion);
            obj.put("installSource",AgentConfig.getInstance().installSource);
            obj.put("installTime",AgentConfig.getInstance().installTime);
        }catch (JSONException e){
            Logger.error("fail to create jsonApplication", e);
        }
        return obj;
    }
}
