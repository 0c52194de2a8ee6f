/*
 * Holds one recorded event's fields and turns them into a JSON object through toJson, which writes
 * a set of fields under fixed keys.
 */
package com.talvonix.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventRecord {
    public int eventType=0;
    public String name = "";
    public String date = "";
    public String time = "";
    public JSONArray params = new JSONArray();
    public long startTime = 0;
    public long endTime = 0;
    public int duration = 0;
    public int count = 0;
    public long eventE = 0;
    public String eventTypeName = "";
    private String logTag = EventRecord.class.getName();

    /**
     * Keys do not always match field names: eventE goes out as "event_e" and eventTypeName as
     * "e_typ". eventType, startTime and endTime are never written. If a put throws, the exception
     * is logged and the partly filled object is still returned, never null.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("date", date);
            json.put("time", time);
            json.put("params", params);
            json.put("duration", duration);
            json.put("count", count);
            json.put("event_e",eventE);
            json.put("e_typ",eventTypeName);
        } catch (JSONException ex) {
            TalvoNixLogger.logException(logTag, "Fail to create json = ", ex);
        }
        return json;
    }
}
