/*
 * Describes one screen visit and turns it into JSON for upload; toJson writes name, referer, date,
 * hour and duration but leaves out windowId, start and end.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class Window {
    private String TAG = getClass().getName();
    public int windowId = 0;
    public String name = "";
    public String referer = "";
    public String date = "";
    public String hour = "";
    public long start = 0;
    public long end = 0;
    public int duration = 0;

    /**
     * On a JSONException the object built so far is returned.
     */
    JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {

            obj.put("name", name);
            obj.put("referer", referer);
            obj.put("date", date);
            obj.put("hour", hour);
            obj.put("duration", duration);
        } catch (JSONException e) {
            LogUtils.e(TAG,"Fail to create json",e);
        }
        return obj;
    }
}
