/*
 * Holds one tracked event's name, date, time, duration, count and parameter array and serializes
 * them to a JSONObject. startTime and endTime are kept on the object but toJson does not write
 * them.
 */
package com.talvonix.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventData
 */

class EventData {

    public int eventId;
    public String name;
    public String date;
    public String time;
    public int duration;
    /**
     * count is a string, so it serializes as text and defaults to "0".
     */
    public String count;
    public JSONArray params;

    public long startTime;
    public long endTime;

    /** Constructor of EventData
     */
    EventData() {
        this.eventId = 0;
        this.name = "";
        this.date = "";
        this.time = "";
        // params starts as an empty array rather than null, so toJson writes a params key for a
        // new event.
        this.params = new JSONArray();
        this.startTime = 0;
        this.endTime = 0;
        this.duration = 0;
        this.count = "0";
    }

    /**
     * Create JSON format of Event Data.
     * @return JSONObject format of Event Data.
     */
    JSONObject toJson() {
        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("name", name);
            eventJson.put("date", date);
            eventJson.put("time", time);
            eventJson.put("params", params);
            eventJson.put("duration", duration);
            eventJson.put("count", count);
        } catch (JSONException e) {
            Logger.logException("fail to create jsonEvent", e);
        }
        return eventJson;
    }
}
