/*
 * Holds install-referrer attribution values and turns the campaign part into JSON. The String
 * constructor passes the referrer to SdkUtils.parseQuery and copies each recognised key into its
 * field; toJson then writes the utm fields and anid together with timing values taken from
 * AppConfig. Fields such as pkgName, dataUrl, dlp, primary and channel are filled by parsing but
 * are kept for other code rather than serialized.
 */
package com.talvonix.android;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every string field defaults to "", so toJson never writes null for them; referrerTime of -1
 * means not set.
 */
public class ReferrerParams {
    public String source = "";
    public String medium = "";
    public String term = "";
    public String content = "";
    public String campaign = "";
    public String adNetworkId = "";
    public String pkgName = "";
    public String className = "";
    public String dataUrl = "";
    public String dlp = "";
    public String primary = "";
    public String channel = "";
    public long referrerTime = -1;

    public ReferrerParams() {

    }

    /**
     * A null referrer keeps all defaults. On a parse failure, fields already assigned keep their
     * values.
     */
    public ReferrerParams(String referrer) {
        if (referrer == null) {
            return;
        }
        try {
            // Example: if the map holds utm_source=x and c=y, source becomes "x", channel becomes
            // "y", and every other field keeps "".
            Map<String, String> params = SdkUtils.parseQuery(referrer);
            // Logs the whole parsed map, so every referrer parameter appears in the info log.
            Logger.info("pepper_Referrer_param---" + params);
            // Only keys present in the query overwrite a field; missing keys leave "".
            if (params.get("utm_source") != null)
                source = params.get("utm_source");

            if (params.get("utm_medium") != null)
                medium = params.get("utm_medium");

            if (params.get("utm_term") != null)
                term = params.get("utm_term");

            if (params.get("utm_content") != null)
                content = params.get("utm_content");

            if (params.get("utm_campaign") != null)
                campaign = params.get("utm_campaign");
            // The anid value lands in adNetworkId, which toJson writes back under the same "anid"
            // key.
            if (params.get("anid") != null)
                adNetworkId = params.get("anid");
            if (params.get("pkgName") != null)
                pkgName = params.get("pkgName");
            if (params.get("className") != null)
                className = params.get("className");
            if (params.get("dataUrl") != null)
                dataUrl = params.get("dataUrl");
            // The short keys c and p feed channel and primary, the same names PrefsWriter stores
            // them under.
            if (params.get("c") != null)
                channel = params.get("c");
            if (params.get("p") != null)
                primary = params.get("p");
            if (params.get("dlp") != null)
                dlp = params.get("dlp");

        } catch (Exception e) {
            // Any Exception inside the try, including one from parseQuery, is caught, so a
            // malformed referrer does not make construction throw.
            Logger.error("failed to parse referrer", e);
        }
    }

    /**
     * Serializes only the utm fields and anid. The three timing values are read from AppConfig
     * when this is called, not from this object.
     */
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("utm_source", source);
            jsonObject.put("utm_medium", medium);
            jsonObject.put("utm_term", term);
            jsonObject.put("utm_content", content);
            jsonObject.put("utm_campaign", campaign);
            jsonObject.put("anid", adNetworkId);
            // Because these three are looked up on every call, two calls can give different output
            // if AppConfig changes in between, even when this object's fields are unchanged.
            jsonObject.put("opentime", AppConfig.getInstance().openTime);
            jsonObject.put("g_clicktime", AppConfig.getInstance().referrerClickTime);
            jsonObject.put("g_installstart", AppConfig.getInstance().installBeginTime);

        } catch (JSONException e) {
            Logger.error("failed to create json", e);
        }
        return jsonObject;
    }
}
