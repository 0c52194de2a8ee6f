package com.talvonix.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single analytics event with all its properties and metadata.
 * Contains event details such as name, timing information, parameters, and value tracking.
 */
class LogEvent {

    /** Row id in the AgentEvent table */
    public int eventId = 0;

    /** Event name identifier */
    public String eventName = "";

    /** Event creation date */
    public String eventDate = "";

    /** Event creation time */
    public String eventTime = "";

    /** Event parameters as JSON array */
    public JSONArray params = new JSONArray();

    /** Event start timestamp */
    public long startTime = 0;

    /** Event end timestamp */
    public long endTime = 0;

    /** Event duration */
    public int duration = 0;

    /** Event occurrence count */
    public int count = 0;

    /** Event time in epoch milliseconds */
    public long eventEpoch = 0;

    /** Event type identifier */
    public String eventType = "";

    /** Log tag for debugging */
    private String tag = LogEvent.class.getName();

    /**
     * Converts event object to JSON format.
     *
     * @return JSONObject representation of the event
     */
    JSONObject toJson() {
        // eventId, startTime and endTime are not written. Only the eight keys below reach the
        // JSON, and a null String field drops its key.
        JSONObject json = new JSONObject();
        try {
            json.put("name", eventName);
            json.put("date", eventDate);
            json.put("time", eventTime);
            // Stored as a nested array, not as a string.
            json.put("params",params);
            json.put("duration",duration);
            json.put("count",count);
            // The short wire names event_e and e_typ carry eventEpoch and eventType.
            json.put("event_e",eventEpoch);
            json.put("e_typ",eventType);
        } catch (JSONException e) {
            TalvoNixLogger.logException(tag, "Fail to create json = ", e);
        }
        return json;
    }
}
