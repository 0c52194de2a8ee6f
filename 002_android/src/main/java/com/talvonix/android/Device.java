/*
 * Holds device attributes and turns all of them into a JSON object whose keys equal the field
 * names.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class Device {
	
	String model = "";
	String brand = "";
	String os = "";
	String osVersion = "";
	int screenWidth = 0;
	int screenHeight = 0;
	String language = "";
	String mcc = "";
	String mnc = "";
	/**
	 * These defaults apply until a caller fills the fields: network 2G, zero for the numeric
	 * values and empty strings for text.
	 */
	String network = "2G";
	double latitude = 0;
	double longitude = 0;
	double accuracy = 0;
	int devDensity = 0; 
	int opt_out = 0;
	String user_agent = "";

	private String TAG = getClass().getName();

	/**
	 * Writes every field, defaults included. On a JSONException the object built up to that point
	 * is returned.
	 */
	JSONObject toJson() {

		JSONObject obj = new JSONObject();
		try {
			obj.put("model", model);
			obj.put("brand", brand);
			obj.put("os", os);
			obj.put("osVersion", osVersion);
			obj.put("screenWidth", screenWidth);
			obj.put("screenHeight", screenHeight);
			obj.put("language", language);
			obj.put("mcc", mcc);
			obj.put("mnc", mnc);
			obj.put("network", network);
			obj.put("latitude", latitude);
			obj.put("longitude", longitude);
			obj.put("accuracy", accuracy);			
			obj.put("devDensity", devDensity);
			obj.put("opt_out", opt_out);
			obj.put("user_agent", user_agent);

		} catch (JSONException e) {
			LogUtils.e(TAG, "Fail to create json",e );
		}
		return obj;
	}
}
