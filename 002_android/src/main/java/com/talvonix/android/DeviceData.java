/*
 * Holds device, locale, network, location and screen details for a launch and serializes them into
 * one flat JSONObject. Keys are camelCase except opt_out and user_agent.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device data of current launching session.
 */

class DeviceData {
    String brand;
    double latitude;
    double longitude;
    double accuracy;
    String language;
    String mcc;
    String mnc;
    String model;
    String network;
    String os;
    String osVersion;
    int screenWidth;
    int screenHeight;
    int devDensity;
    int optOut;

    String userAgent;

    /**
     * network defaults to "2G" while every other string starts empty and all numbers start at
     * zero. A device with no location set is therefore written as latitude 0, longitude 0,
     * accuracy 0.
     */
    DeviceData() {
        this.model = "";
        this.brand = "";
        this.os = "";
        this.osVersion = "";
        this.screenWidth = 0;
        this.screenHeight = 0;
        this.language = "";
        this.mcc = "";
        this.mnc = "";
        this.network = "2G";
        this.latitude = 0;
        this.longitude = 0;
        this.accuracy = 0;
        this.devDensity = 0;
        this.optOut = 0;
        this.userAgent = "";
    }

    /**
     * Create JSON format of Device Data
     * @return JSONObject format of Device Data.
     */
    JSONObject toJson() {
        JSONObject deviceJson = new JSONObject();
        try {
            deviceJson.put("model", model);
            deviceJson.put("brand", brand);
            deviceJson.put("os", os);
            deviceJson.put("osVersion", osVersion);
            deviceJson.put("screenWidth", screenWidth);
            deviceJson.put("screenHeight", screenHeight);
            deviceJson.put("language", language);
            deviceJson.put("mcc", mcc);
            deviceJson.put("mnc", mnc);
            deviceJson.put("network", network);
            deviceJson.put("latitude", latitude);
            deviceJson.put("longitude", longitude);
            deviceJson.put("accuracy", accuracy);
            deviceJson.put("devDensity", devDensity);
            // This key and user_agent are the two snake_case names; readers of this JSON must use
            // them exactly as written.
            deviceJson.put("opt_out", optOut);
            deviceJson.put("user_agent", userAgent);
        } catch (JSONException e) {
            // put throws JSONException for NaN or infinite doubles such as latitude; the keys put
            // before it are kept and the partial object is returned.
            Logger.logException("fail to create jsonDevice", e);
        }
        return deviceJson;
    }
}
