/*
 * Holds the campaign attribution of a launch and serializes it to a JSONObject, with campaignId
 * written under the key "id".
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaign data of current launching session.
 */

public class CampaignData {
    int channelId;
    String clickId;
    int campaignId;
    String name;
    int paid;

    /**
     * Numeric fields start at -1 and strings start empty, so an unset campaign serializes as -1
     * values and empty strings rather than missing keys.
     */
    public CampaignData() {
        this.channelId = -1;
        this.clickId = "";
        this.campaignId = -1;
        this.name = "";
        this.paid = -1;
    }

    /**
     * Create JSON format of Campaign Data
     *
     * @return JSONObject format of Campaign Data.
     */
    JSONObject toJson() {
        JSONObject campaignJson = new JSONObject();

        try {
            campaignJson.put("channelId", channelId);
            campaignJson.put("clickId", clickId);
            campaignJson.put("id", campaignId);
            campaignJson.put("name", name);
            campaignJson.put("paid", paid);
        } catch (JSONException e) {
            Logger.logException("fail to create jsonApplication", e);
        }
        return campaignJson;
    }
}
