package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holder with no logic. Every counter and timestamp starts at 0.
 */
class TimingInfo {

    public int windowId = 0;
    public long startTime = 0;
    public long endTime = 0;
    public int duration = 0;
    // A window (screen) also has its name, date and hour; only these and the duration are sent.
    public String name = "";
    public String date = "";
    public String hour = "";

    JSONObject toJson() {
        JSONObject window = new JSONObject();
        try {
            window.put("name", name);
            window.put("date", date);
            window.put("hour", hour);
            window.put("duration", duration);
        } catch (JSONException e) {
            TalvoNixLogger.logException("TimingInfo", "Fail to create json = ", e);
        }
        return window;
    }
}
