/*
 * Holds the application identity reported for a launch and turns it into a JSONObject. Install
 * source and install time are not stored here but are read from the shared SdkConfig instance each
 * time toJson runs.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application data of current launching session.
 */

class ApplicationData {
    String appKey;
    String appVersion;
    String campaign;
    String channel;
    String sdkVersion;
    String deviceId;

    /**
     * Strings start empty rather than null, so each key is still written when a field was never
     * set.
     */
    ApplicationData() {
        this.appKey = "";
        this.appVersion = "";
        this.channel = "";
        this.sdkVersion = "4.1.2";
        this.campaign = "";
        this.deviceId = "";
    }

    /**
     * Create JSON format of App Data
     *
     * @return JSONObject format of App Data.
     */
    JSONObject toJson() {
        JSONObject appJson = new JSONObject();

        try {
            appJson.put("key", appKey);
            appJson.put("version", appVersion);
            appJson.put("channel", channel);
            appJson.put("sdkVersion", "4.1.2");
            appJson.put("installSource", SdkConfig.getInstance().installSource);
            appJson.put("installTime", SdkConfig.getInstance().installTime);
        } catch (JSONException e) {
            // On failure the object is still returned, holding whatever keys were put before the
            // exception.
            Logger.logException("fail to create jsonApplication", e);
        }
        return appJson;
    }
}
