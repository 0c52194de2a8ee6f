/*
 * Holds attribution values taken from an install referrer. The constructor parses the string with
 * Utils.parseReferer and copies each known key into a public field, leaving "" for any key absent.
 * toJson returns the utm fields and anid together with the open and Play timestamps read from
 * Config.
 */
package com.talvonix.android;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Referrer {

    private String TAG = getClass().getName();
    public String source = "";
    public String medium = "";
    public String term = "";
    public String content = "";
    public String name = "";
    public String adNetwork = "";
    public String pkgName = "";
    public String className = "";
    public String dataUrl = "";
    public String dlp = "";
    public String partner_id = "";
    public String camp_id = "";
    /**
     * Starts at -1; toJson reports Config's opentime, not this field.
     */
    public long opentime=-1;

    public void setPkgName(String pkgName){
        this.pkgName=pkgName;
    }
    public void setClassName(String className){
        this.className=className;
    }
    public void setDataUrl(String dataUrl){
        this.dataUrl=dataUrl;
    }
    public void setPartner_id(String partner_id){
        this.partner_id=partner_id;
    }
    public void setCamp_id(String camp_id){
        this.camp_id=camp_id;
    }

    public Referrer() {
    }

    /**
     * A null referrer leaves every field at its default.
     */
    public Referrer(String referrer) {
        if (referrer == null) {
            return;
        }

        try {
            // For a map holding utm_source=a and c=42, source becomes "a", camp_id becomes "42"
            // and the rest stay "".
            Map<String, String> params = Utils.parseReferer(referrer);
            LogUtils.d(TAG,"Referrer params ="+params);
            if (params.get("utm_source") != null) {
                this.source = params.get("utm_source");
            }
            if (params.get("utm_medium") != null) {
                this.medium = params.get("utm_medium");
            }
            if (params.get("utm_term") != null) {
                this.term = params.get("utm_term");
            }
            if (params.get("utm_content") != null) {
                this.content = params.get("utm_content");
            }
            if (params.get("utm_campaign") != null) {
                // utm_campaign fills name; camp_id comes only from the separate "c" key.
                this.name = params.get("utm_campaign");
            }
            if (params.get("anid") != null) {
                this.adNetwork = params.get("anid");
            }

            if (params.get("pkgName") != null) {
                this.pkgName = params.get("pkgName");
            }

            if (params.get("className") != null) {
                this.className = params.get("className");
            }

            if (params.get("dataUrl") != null) {
                this.dataUrl = params.get("dataUrl");
            }
            if (params.get("c") != null) {
                this.camp_id = params.get("c");
            }
            if (params.get("p") != null) {
                this.partner_id = params.get("p");
            }
            if (params.get("dlp") != null) {
                this.dlp = params.get("dlp");
            }

        } catch (Exception e) {
            // A failure partway keeps the fields already copied and leaves the rest empty.
            LogUtils.e(TAG, "Failed to parse referrer", e);
        }
    }

    /**
     * Package-private; always returns an object, partly filled if a put fails.
     */
    JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("utm_source", this.source);
            obj.put("utm_medium", this.medium);
            obj.put("utm_term", this.term);
            obj.put("utm_content", this.content);
            obj.put("utm_campaign", this.name);
            obj.put("anid", this.adNetwork);
            // These three values come from Config, so every Referrer reports the same ones.
            obj.put("opentime", Config.getInstance().opentime);
            obj.put("g_clicktime" , Config.getInstance().g_clicktime);
            obj.put("g_installstart" , Config.getInstance().g_installstart);

        } catch (JSONException e) {
            LogUtils.e(TAG, "Failed to create json", e);
        }

        return obj;
    }
}
