/*
 * Saves single values into the private "IMH" SharedPreferences file, under short keys that
 * PrefsReader reads back, and clears them as a group. Each save method opens its own editor,
 * writes one key, commits it and logs the value at verbose level. The context given to the
 * constructor is kept so that clear() can fetch the preferences again.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsWriter {

    String prefsName = "IMH";
    int mode = Context.MODE_PRIVATE;
    String logTag = "SavePref";
    Context context = null;
    private SharedPreferences prefs;

    public PrefsWriter(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(prefsName, mode);
    }

    public void savePkgname(String newpkgname) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pkgname", newpkgname);
        // commit() writes to disk before it returns, so a PrefsReader created right after sees the
        // value; its boolean result is not checked.
        editor.commit();
        TalvoNixLogger.verbose(logTag, "savePkgname - Value = " + newpkgname);
    }

    public void saveClassname(String newclassname) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("classname", newclassname);
        editor.commit();
        TalvoNixLogger.verbose(logTag, "saveClassname - Value = " + newclassname);
    }

    public void saveDataurl(String newdataurl) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dataurl", newdataurl);
        editor.commit();
        TalvoNixLogger.verbose(logTag, "saveDataurl - Value = " + newdataurl);
    }

    public void saveDlp(String newdlp) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dlp", newdlp);
        editor.commit();
        TalvoNixLogger.verbose(logTag, "saveDlp - Value = " + newdlp);
    }

    public void saveCampaign(String newcampaign) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("c", newcampaign);
        editor.commit();
        TalvoNixLogger.verbose(logTag, "saveCampaign - Value = " + newcampaign);
    }

    public void savePartner(String newpartner) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("p", newpartner);
        editor.commit();
        TalvoNixLogger.verbose(logTag, "savePartner - Value = " + newpartner);
    }

    /**
     * The "source" key has no matching getter in PrefsReader.
     */
    public void saveMediaSource(String mediaSource) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("source", mediaSource);
        editor.commit();
        TalvoNixLogger.verbose(logTag, "saveMediaSource - Value = " + mediaSource);
    }

    /**
     * The db version is kept as an int under the key "sdk".
     */
    public void saveDbVersion(int dbVersion) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sdk", dbVersion);
        editor.commit();
        TalvoNixLogger.verbose(logTag, "saveDbVersion - Value = " + dbVersion);
    }

    /**
     * RegisterUserTask calls this after the server returns a non-empty user id; the value goes
     * under "uid".
     */
    public void saveTalvoNixUserId(String userId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uid", userId);
        editor.commit();
        TalvoNixLogger.verbose(logTag, "saveTalvoNixUserId - Value = " + userId);
    }

    public void saveVersionCode(String code) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vcode", code);
        editor.commit();
        TalvoNixLogger.verbose(logTag, "saveVersionCode - Value = " + code);
    }

    /**
     * Removes the saved keys in one batch. apply() returns at once and writes in the background,
     * unlike the commit() used by the save methods.
     */
    public void clear() {
        prefs = this.context.getSharedPreferences(prefsName, mode);
        SharedPreferences.Editor editor = prefs.edit();
        editor = prefs.edit();
        editor.remove("pkgname");
        editor.remove("classname");
        editor.remove("dataurl");
        editor.remove("dlp");
        editor.remove("c");
        editor.remove("p");
        // Removing a key that was never written, such as "time" here, has no effect.
        editor.remove("time");
        editor.remove("source");
        editor.remove("sdk");
        editor.remove("uid");
        editor.apply();
    }
}
