/*
 * Read-only view of the private SharedPreferences file "IMH", opened once in the constructor. Each
 * getter returns one stored value, or "" when its key is absent (0 for getDbVersion).
 */
package com.talvonix.android;

import android.content.Context;
import android.content.SharedPreferences;

public class ReadPref {

    String myprefs = "IMH";
    int mode = Context.MODE_PRIVATE;
    private SharedPreferences prefs;
    boolean result = false;
    String TAG = "ReadPref";
    Context ctx;
   /**
    * A scratch field shared by every getter and overwritten on each call; the returned value is
    * what counts.
    */
   String res="";
    int resInt,z;

    public ReadPref(Context context) {
        this.ctx=context;
        prefs = ctx.getSharedPreferences(myprefs, mode);
    }

    /**
     * Opens the same "IMH" file through the context passed in, independent of the one given to the
     * constructor.
     */
    public SharedPreferences getUserSettings(Context context) {
        return context.getSharedPreferences(myprefs, Context.MODE_PRIVATE);
    }

    public String getPkgname(){
        res="";
        res = prefs.getString("pkgname","");

        return res;
    }

    public String getClassname(){
        res="";
        res = prefs.getString("classname", "");

        return res;
    }

    public String getDataurl() {
        res="";
        res = prefs.getString("dataurl","");

        return res;
    }

    public String gettime(){
        res="";
        res = prefs.getString("time","");

        return res;
    }

    public String getDlp(){
        res="";
        res = prefs.getString("dlp","");

        return res;
    }

    /**
     * The short keys "p" and "c" match the referrer parameters that Referrer reads for partner and
     * campaign.
     */
    public String getPartner(){
        res="";
        res = prefs.getString("p","");

        return res;
    }

    public String getCampaign(){
        res="";
        res = prefs.getString("c","");

        return res;
    }

    public String getMediaSource(){
        res="";
        res = prefs.getString("source","");

        return res;
    }

    public String getUniqueTime(){
        res="";
        res = prefs.getString("uTime","");

        return res;
    }

    public String getgaid(){
        res="";
        res = prefs.getString("gaid","");

        return res;
    }

    /**
     * Read with getInt under "sdk", which throws ClassCastException if that key was stored with
     * another type.
     */
    public int getDbVersion(){
        resInt=0;
        resInt = prefs.getInt("sdk",0);

        return resInt;
    }
    public String getTalvoNixUserId(){
        res="";
        res = prefs.getString("uid","");

        return res;
    }
    public String getSDKDisableState(){
        res="";
        res = prefs.getString("sdkcmnd","");

        return res;
    }

    public String getVersionCode(){
        res="";
        res = prefs.getString("vcode","");

        return res;
    }

}
