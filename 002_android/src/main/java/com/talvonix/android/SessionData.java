/*
 * Holds one session's id, date, time and length and serializes them to JSON; startMillis and
 * endMillis are kept but not sent.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class SessionData {

    /**
     * Defaults to the string "0", so an unset session still sends an id.
     */
    public String sessionId = "0";
    public String date = "";
    public String time = "";
    public int duration = 0;
    public long startMillis = 0;
    public long endMillis = 0;
    public long sessionEpoch = 0;
    private String tag = SessionData.class.getName();

    JSONObject toJson() {
        JSONObject sessionObj = new JSONObject();
        try {
            sessionObj.put("session_id", sessionId);
            sessionObj.put("date", date);
            sessionObj.put("time", time);
            sessionObj.put("duration", duration);
            // sessionEpoch is sent under the key "session_e".
            sessionObj.put("session_e", sessionEpoch);
        } catch (JSONException e) {
            // On failure the partly built object is still returned.
            TalvoNixLogger.logException(tag, "Fail to create jsonSession = ", e);
        }
        return sessionObj;
    }
}
