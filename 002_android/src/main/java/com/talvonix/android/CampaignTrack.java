/*
 * Carries campaign attribution values and turns them into a flat JSON object whose keys match the
 * field names.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTrack {

	/**
	 * Defaults mark unset values: -1 for the numeric ids and paid, empty strings for text, 0 for
	 * cost and INR for currency.
	 */
	int channelId = -1;
	String clickId = "";
	int id = -1;
	String name = "";
	int paid = -1;
	String result = "";
	String publisher = "";
	String offlineId = "";
	String currency = "INR";
	int cost = 0;
	String attribution = "";
	String assists = "";

	private String TAG = getClass().getName();

    /**
     * Writes every field, defaults included, so the receiver always gets all twelve keys. On a
     * JSONException the object built so far is returned.
     */
    JSONObject toJson() {

        JSONObject obj = new JSONObject();

        try {
            obj.put("channelId", channelId);
            obj.put("clickId", clickId);
            obj.put("id", id);
            obj.put("name", name);
            obj.put("paid", paid);
            obj.put("result", result);
            obj.put("publisher", publisher);
            obj.put("offlineId", offlineId);
            obj.put("currency", currency);
            obj.put("cost", cost);
            obj.put("attribution", attribution);
            obj.put("assists", assists);
        }
        catch (JSONException e) {
            LogUtils.e(TAG, "Fail to create json" ,e);
        }
        return obj;
    }
}
