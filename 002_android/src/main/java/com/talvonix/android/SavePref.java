/*
 * A small wrapper over one private SharedPreferences file that stores single values under fixed
 * short keys. The constructor opens the file once. Each save method makes an editor, writes one
 * key, commits synchronously, records the commit outcome in result and then logs the value.
 * clearAll removes a subset of those keys in one batch with an asynchronous apply.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SavePref {
    private SharedPreferences prefs;
    /**
     * Name of the preferences file; every instance reads and writes this same file, so a value
     * saved through one instance, such as the user id written during registration, is seen by the
     * others.
     */
    String myprefs = "IMH";
    /**
     * MODE_PRIVATE limits the file to this app.
     */
    int mode = Context.MODE_PRIVATE;
    Context ctx;
    /**
     * Set to the outcome of the latest commit(); it is reset to false before each write, so a
     * write that throws leaves it false.
     */
    boolean result = false;
    String TAG = "SavePref";
    public SavePref(Context context) {
        ctx = context;
        prefs = ctx.getSharedPreferences(myprefs, mode);
    }
    /**
     * Every save method follows this pattern: commit() blocks the calling thread until the value
     * reaches disk and returns true on success.
     */
    public void savePkgname(String res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pkgname", res);
        result = editor.commit();
        LogUtils.v(TAG,"savePkgname - Value = "+res);
    }
    public void saveClassname(String res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("classname", res);
        result = editor.commit();
        LogUtils.v(TAG,"saveClassname - Value = "+res);
    }
    public void saveDataurl(String res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dataurl", res);
        result = editor.commit();
        LogUtils.v(TAG,"saveDataurl - Value = "+res);
    }
    public void saveDlp(String res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dlp", res);
        result = editor.commit();
        LogUtils.v(TAG,"saveDlp - Value = "+res);
    }
    public void saveCampaign(String res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("c", res);
        result = editor.commit();
        LogUtils.v(TAG,"saveCampaign - Value = "+res);
    }
    public void savePartner(String res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("p", res);
        result = editor.commit();
        LogUtils.v(TAG,"savePartner - Value = "+res);
    }
    public void savetime(String res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("time", res);
        result = editor.commit();
        LogUtils.v(TAG,"savetime - Value = "+res);
    }
    public void saveMediaSource(String res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("source", res);
        result = editor.commit();
        LogUtils.v(TAG,"saveMediaSource - Value = "+res);
    }
    public void saveUniqueTime(String res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uTime", res);
        result = editor.commit();
        LogUtils.v(TAG,"saveUniqueTime - Value = "+res);
    }
    /**
     * Stores the advertising id under "gaid"; clearAll does not remove this key.
     */
    public void saveGaid(String res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gaid", res);
        result = editor.commit();
        LogUtils.v(TAG,"saveGaid - Value = "+res);
    }
    /**
     * putBoolean takes a primitive, so the Boolean argument is unboxed and a null value throws
     * NullPointerException before anything is written.
     */
    public void saveManualflow(Boolean res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("manualflow", res);
        result = editor.commit();
        LogUtils.v(TAG,"saveManualflow - Value = "+res);
    }
    /**
     * Stored as an int under the key "sdk", the only int-valued key in this class.
     */
    public void saveDbVersion(int res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sdk", res);
        result = editor.commit();
        LogUtils.v(TAG,"saveDbVersion - Value = "+res);
    }
    public void saveTalvoNixUserId(String res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uid", res);
        result = editor.commit();
        LogUtils.v(TAG,"saveTalvoNixUserId - Value = "+res);
    }
    public void saveSDKDisableState(String res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sdkcmnd", res);
        result = editor.commit();
        LogUtils.v(TAG,"saveSDKDisableState - Value = "+res);
    }
    public void saveVersionCode(String res){
        result = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vcode", res);
        result = editor.commit();
        LogUtils.v(TAG,"saveVersionCode - Value = "+res);
    }
    /**
     * Removes ten of the fifteen keys that the save methods write; "uTime", "gaid", "manualflow",
     * "sdkcmnd" and "vcode" remain.
     */
    public void clearAll(){
        prefs = ctx.getSharedPreferences(myprefs, mode);
        SharedPreferences.Editor editor = prefs.edit();
        editor = prefs.edit();
        editor.remove("pkgname");
        editor.remove("classname");
        editor.remove("dataurl");
        editor.remove("dlp");
        editor.remove("c");
        editor.remove("p");
        editor.remove("time");
        editor.remove("source");
        editor.remove("sdk");
        editor.remove("uid");
        // apply() updates memory at once and writes to disk in the background; unlike the save
        // methods, it leaves result unchanged.
        editor.apply();
    }
}
