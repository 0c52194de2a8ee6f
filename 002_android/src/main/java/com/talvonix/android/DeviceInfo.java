package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device information container for analytics reporting.
 * Stores device metadata including OS details, screen metrics,
 * carrier codes, network and location data.
 */
class DeviceInfo {
    /** Device model name */
    String model = "";

    /** Device brand/manufacturer */
    String brand = "";

    /** Operating system name */
    String os = "";

    /** Operating system version */
    String osVersion = "";

    /** Screen width in pixels */
    int screenWidth = 0;

    /** Screen height in pixels */
    int screenHeight = 0;

    /** Language code */
    String language = "";

    /** Mobile Country Code from carrier */
    String mcc = "";

    /** Mobile Network Code from carrier */
    String mnc = "";

    /** Network type */
    String network = "2G";

    /** Device latitude coordinate */
    double latitude = 0.0;

    /** Device longitude coordinate */
    double longitude = 0.0;

    /** Location accuracy */
    double accuracy = 0.0;

    /** Device screen density */
    int devDensity = 0;

    /** User opt-out flag for tracking/analytics */
    int optOut = 0;

    /** HTTP User-Agent string */
    String userAgent = "";

    /** Log tag for debugging */
    private String tag = DeviceInfo.class.getName();

    /**
     * Converts device information to JSON format.
     * @return JSONObject containing all device information fields
     */
    JSONObject toJson(){
        JSONObject json = new JSONObject();
        try{
            // org.json drops a key whose value is null, so a null String field is missing from the
            // output rather than sent as null.
            json.put("model",model);
            json.put("brand",brand);
            json.put("os",os);
            json.put("osVersion",osVersion);
            json.put("screenWidth",screenWidth);
            json.put("screenHeight",screenHeight);
            json.put("language",language);
            json.put("mcc",mcc);
            json.put("mnc",mnc);
            json.put("network",network);
            // A NaN or infinite double makes put throw. The keys after it are then left out, and
            // the partly filled object is still returned.
            json.put("latitude",latitude);
            json.put("longitude",longitude);
            json.put("accuracy",accuracy);
            json.put("devDensity",devDensity);
            // Wire names here are snake case, unlike the field names, so renaming the fields
            // leaves the JSON keys unchanged.
            json.put("opt_out",optOut);
            json.put("user_agent",userAgent);
        }catch (JSONException e){
            TalvoNixLogger.logException(tag, "Fail to create json",e);
        }
        return json;
    }
}
