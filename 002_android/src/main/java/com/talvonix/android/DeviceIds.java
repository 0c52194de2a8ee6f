/*
 * Holds device identifiers and a fraud flag, and serializes all seven fields into one JSON object
 * under their field names, so an unset string goes out as "".
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceIds {

    public String id = "";
    public String idfa = "";
    public String advertisingId = "";
    public String deviceId = "";
    public String imei = "";
    /**
     * Starts at -1 and is written to JSON as a number, unlike the string fields.
     */
    int isFraud = -1;
    String fingerprintId = "";
    private String tag = DeviceIds.class.getName();

    JSONObject toJson() {
        JSONObject deviceIdsJson = new JSONObject();
        try {
            deviceIdsJson.put("id", id);
            deviceIdsJson.put("idfa", idfa);
            deviceIdsJson.put("advertisingId", advertisingId);
            deviceIdsJson.put("deviceId", deviceId);
            deviceIdsJson.put("imei", imei);
            deviceIdsJson.put("isFraud", isFraud);
            deviceIdsJson.put("fingerprintId", fingerprintId);
        } catch (JSONException e) {
            // Logs the error and still returns the partly filled object, so this method never
            // returns null.
            TalvoNixLogger.logException(tag, "Fail to create json =", e);
        }
        return deviceIdsJson;
    }

}
