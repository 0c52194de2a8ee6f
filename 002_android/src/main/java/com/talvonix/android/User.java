/*
 * Holds a device's identifiers and fraud fields and turns them into a JSONObject with one key per
 * field. The defaults are empty strings and isFraud -1, so fields that were never set still appear
 * in the output.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class User {
    private String TAG = getClass().getName();
    public String id= "";
    public String idfa = "";
    public String advertisingId = "";
    public String deviceId = "";
    public String imei= "";
    int  isFraud = -1;
    String fingerprintId = "";


    /**
     * A JSONException is logged, and the partly filled object is still returned.
     */
    JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("idfa", idfa);
            obj.put("advertisingId", advertisingId);
            obj.put("deviceId", deviceId);
            obj.put("imei", imei);
            obj.put("isFraud", isFraud);
            obj.put("fingerprintId", fingerprintId);
        } catch (JSONException e) {
            LogUtils.e(TAG,"Fail to create json =",e);
        }
        return obj;
    }
}
