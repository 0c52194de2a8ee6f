/*
 * Reads string and int values from the private "IMH" SharedPreferences file, which is the same
 * file, with the same keys, that PrefsWriter saves to. A key that was never written comes back as
 * "" or 0. Each getter stores its result in lastString or lastInt before returning it.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsReader {

    String prefsName = "IMH";
    int mode = Context.MODE_PRIVATE;
    Context context = null;
    private SharedPreferences prefs;
    /**
     * Holds the value of the most recent string getter; each getter first resets it to "" and then
     * overwrites it.
     */
    String lastString = "";
    int lastInt = 0;

    public PrefsReader(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(prefsName, mode);
    }

    public String getPkgname() {
        lastString = "";
        lastString = prefs.getString("pkgname", "");
        return lastString;
    }

    public String getClassname() {
        lastString = "";
        lastString = prefs.getString("classname", "");
        return lastString;
    }

    public String getDataurl() {
        lastString = "";
        lastString = prefs.getString("dataurl", "");
        return lastString;
    }

    public String getDlp() {
        lastString = "";
        lastString = prefs.getString("dlp", "");
        return lastString;
    }

    public String getPartner() {
        lastString = "";
        lastString = prefs.getString("p", "");
        return lastString;
    }

    public String getCampaign() {
        lastString = "";
        lastString = prefs.getString("c", "");
        return lastString;
    }

    /**
     * Reads the "sdk" key, which PrefsWriter.saveDbVersion writes.
     */
    public int getDbVersion() {
        lastInt = 0;
        lastInt = prefs.getInt("sdk", 0);
        return lastInt;
    }

    public String getVersionCode() {
        lastString = "";
        lastString = prefs.getString("vcode", "");
        return lastString;
    }

}
