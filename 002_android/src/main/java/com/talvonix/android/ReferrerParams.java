/*
 * Parses an install referrer string as a query string and fills campaign fields from it, then
 * serializes part of them to JSON. The constructor copies each recognized key into its field only
 * when the key is present, so an absent key leaves the field as "". toJson sends the utm values
 * and anid, together with three timing values read from the AppConfig singleton.
 */
package com.talvonix.android;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferrerParams {

    public String utmSource = "";
    public String utmMedium = "";
    public String utmTerm = "";
    public String utmContent = "";
    public String utmCampaign = "";
    public String anid = "";
    public String pkgName = "";
    public String className = "";
    public String dataUrl = "";
    public String dlp = "";
    public String partner = "";
    public String campaign = "";

    private String tag = ReferrerParams.class.getName();

    /**
     * A null referrer returns at once and leaves every field "".
     */
    public ReferrerParams(String referrer) {
        if (referrer == null) {
            return;
        }

        // If parsing or a lookup throws, the exception is logged; fields set before the failure
        // keep their values and the rest stay "".
        try {
            Map<String, String> referrerParams = SdkUtils.parseQueryString(referrer);
            TalvoNixLogger.debug(tag, "Referrer params =" + referrerParams);
            if (referrerParams.get("utm_source") != null) {
                this.utmSource = referrerParams.get("utm_source");
            }
            if (referrerParams.get("utm_medium") != null) {
                this.utmMedium = referrerParams.get("utm_medium");
            }
            if (referrerParams.get("utm_term") != null) {
                this.utmTerm = referrerParams.get("utm_term");
            }
            if (referrerParams.get("utm_content") != null) {
                this.utmContent = referrerParams.get("utm_content");
            }
            if (referrerParams.get("utm_campaign") != null) {
                this.utmCampaign = referrerParams.get("utm_campaign");
            }
            if (referrerParams.get("anid") != null) {
                this.anid = referrerParams.get("anid");
            }
            // Keys are matched exactly as parsed, for example "pkgName" and "className" here,
            // while the short keys "c" and "p" fill campaign and partner.
            if (referrerParams.get("pkgName") != null) {
                this.pkgName = referrerParams.get("pkgName");
            }
            if (referrerParams.get("className") != null) {
                this.className = referrerParams.get("className");
            }
            if (referrerParams.get("dataUrl") != null) {
                this.dataUrl = referrerParams.get("dataUrl");
            }
            if (referrerParams.get("c") != null) {
                this.campaign = referrerParams.get("c");
            }
            if (referrerParams.get("p") != null) {
                this.partner = referrerParams.get("p");
            }
            if (referrerParams.get("dlp") != null) {
                this.dlp = referrerParams.get("dlp");
            }

        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "Failed to parse referrer", e);
        }
    }

    /**
     * pkgName, className, dataUrl, dlp, partner and campaign are not written here; only the utm
     * fields, anid and the AppConfig times are.
     */
    JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("utm_source", utmSource);
            jsonObj.put("utm_medium", utmMedium);
            jsonObj.put("utm_term", utmTerm);
            jsonObj.put("utm_content", utmContent);
            jsonObj.put("utm_campaign", utmCampaign);
            jsonObj.put("anid", anid);
            // These three values come from AppConfig at the moment toJson is called, not from the
            // referrer string.
            jsonObj.put("opentime", AppConfig.getInstance().openTime);
            jsonObj.put("g_clicktime", AppConfig.getInstance().referrerClickTime);
            jsonObj.put("g_installstart", AppConfig.getInstance().installBeginTime);
        } catch (JSONException e) {
            TalvoNixLogger.logException(tag, "Failed to create json", e);
        }
        return jsonObj;
    }
}
