/*
 * Holds conversion attributes filled in by callers and turns them into a JSONObject through
 * toJson, one key per field. Numeric fields default to -1 (cost to 0), strings to "", and currency
 * to "INR", so unset values are still sent rather than left out.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversionData {

    int channelId = -1;
    String clickId = "";
    int id = -1;
    String name = "";
    int paid = -1;
    String result = "";
    String publisher = "";
    String offlineId = "";
    String currency = "INR";
    int cost = 0;
    String attribution = "";
    String assists = "";

    private String className = ConversionData.class.getName();


    /**
     * Each call builds a new object. A JSONException is logged, and whatever was added before it
     * is returned.
     */
    JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channelId", channelId);
            jsonObject.put("clickId", clickId);
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("paid", paid);
            jsonObject.put("result", result);
            jsonObject.put("publisher", publisher);
            jsonObject.put("offlineId", offlineId);
            jsonObject.put("currency", currency);
            jsonObject.put("cost", cost);
            jsonObject.put("attribution", attribution);
            jsonObject.put("assists", assists);

        } catch (JSONException e) {
            TalvoNixLogger.logException(className, "Fail to create json", e);
        }
        return jsonObject;
    }
}
