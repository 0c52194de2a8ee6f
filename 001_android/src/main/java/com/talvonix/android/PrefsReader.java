/*
 * Reads string values from a private SharedPreferences file, one getter per key, opening the
 * preferences once in the constructor so each getter is a single lookup.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the "IMH" preferences written by PrefsWriter; every getter returns "" when its key is
 * absent. The shared value field is overwritten by each call.
 */
public class PrefsReader {
    String prefsName = "IMH";
    int prefsMode = Context.MODE_PRIVATE;
    private SharedPreferences prefs;
    boolean ok = false;
    String tag = "ReadPref";
    String value = "";
    Context context;


    public PrefsReader(Context aContext) {
        context = aContext;
        // prefsName and prefsMode are read only here, so changing those fields after construction
        // has no effect on which file is read.
        prefs = context.getSharedPreferences(prefsName, prefsMode);
    }

    public String getPackageName() {
        value = "";
        value = prefs.getString("pkgname", "");
        return value;
    }

    public String getClassName() {
        value = "";
        value = prefs.getString("classname", "");
        return value;
    }

    public String getDataUrl() {
        value = "";
        value = prefs.getString("dataurl", "");
        return value;
    }

    public String getDlp() {
        value = "";
        value = prefs.getString("dlp", "");
        return value;
    }

    public String getPrimary() {
        value = "";
        // The short keys "p" and "c" must stay identical to those PrefsWriter.savePrimary and
        // saveChannel write, or these getters return "".
        value = prefs.getString("p", "");
        return value;
    }

    public String getChannel() {
        value = "";
        value = prefs.getString("c", "");
        return value;
    }
}
