/*
 * Holds the id, start date and time, duration and start/end timestamps of one period of user
 * activity, and turns only its date, time and duration into a JSONObject; sessionId, startMillis
 * and endMillis stay out of the JSON.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

/**A Session is a period of user activity in your app.*/
class Session {
    /**session id.*/
    public long sessionId = 0;
    /**session start date.*/
    public String date = "";
    /**session start time.*/
    public String time = "";
    /**session duration.*/
    public int duration = 0;
    /**session start timestamps.*/
    public long startMillis = 0;
    /**session end timestamps.*/
    public long endMillis = 0;

    /**transform session to json.*/
    JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("date", date);
            object.put("time", time);
            object.put("duration", duration);
        } catch (JSONException e) {
            Logger.logException("fail to create jsonSession", e);
        }
        return object;
    }
}
