/*
 * Describes one recorded event and turns it into JSON for upload.
 */
package com.talvonix.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Event {

	public int eventId = 0;
	public String name = "";
	public String date = "";
	public String time = "";
	public JSONArray params = new JSONArray();
	public long start = 0;
	public long end = 0;
	public int duration = 0;
	public int ecount = 0;
	public long event_e = 0;
	public String e_typ = "";

	private String TAG = getClass().getName();
	
	/**
	 * Sends only part of the state: eventId, start and end are left out, ecount goes out under the
	 * key count, and params is embedded as a JSON array.
	 */
	JSONObject toJson() {

		JSONObject obj = new JSONObject();
		try {
			obj.put("name", name);
			obj.put("date", date);
			obj.put("time", time);
			obj.put("params", params);
			obj.put("duration", duration);
			obj.put("count", ecount);
			obj.put("event_e", event_e);
			obj.put("e_typ", e_typ);
		} catch (JSONException e) {
			LogUtils.e(TAG, "Fail to create json = " , e);
		}
		return obj;
	}
}
