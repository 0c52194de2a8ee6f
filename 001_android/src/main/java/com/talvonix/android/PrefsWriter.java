/*
 * Persists string values to a private SharedPreferences file, one save method per key. Each call
 * opens a fresh editor, puts one key, commits synchronously, stores the outcome in ok and logs the
 * value. Callers can read ok right after a save to learn whether that write reached storage, since
 * the next save overwrites it.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Writes the same "IMH" preferences file that PrefsReader reads; the keys must match on both sides.
 */
public class PrefsWriter {
    String prefsName = "IMH";
    int prefsMode = Context.MODE_PRIVATE;
    private SharedPreferences prefs;
    boolean ok = false;
    String tag = "SavePref";
    Context context;

    public PrefsWriter(Context aContext) {
        context = aContext;
        // The file is opened once, so every save method writes to the same SharedPreferences
        // instance.
        prefs = context.getSharedPreferences(prefsName, prefsMode);
    }

    void log(String s) {
        Log.i(tag, s);
    }

    public void savePkgName(String value) {
        // Reset before writing, so a save that throws before commit leaves ok false rather than
        // the previous call's result.
        ok = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pkgname", value);
        // commit writes synchronously and reports success; ok holds the result of the latest save
        // only.
        ok = editor.commit();
        // Logs the saved value under the "SavePref" tag.
        log(value + "");
    }

    public void saveClassName(String value) {
        ok = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("classname", value);
        ok = editor.commit();
        log(value + "");
    }

    public void saveDataUrl(String value) {
        ok = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dataurl", value);
        ok = editor.commit();
        log(value + "");
    }

    public void saveDlp(String value) {
        ok = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dlp", value);
        ok = editor.commit();
        log(value + "");
    }

    public void saveChannel(String value) {
        ok = false;
        SharedPreferences.Editor editor = prefs.edit();
        // "c" and "p" are short keys; PrefsReader.getChannel and getPrimary read them back under
        // the same names.
        editor.putString("c", value);
        ok = editor.commit();
        log(value + "");
    }

    public void savePrimary(String value) {
        ok = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("p", value);
        ok = editor.commit();
        log(value + "");
    }

    /**
     * No getter in PrefsReader reads the "source" key written here.
     */
    public void saveSource(String value) {
        ok = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("source", value);
        ok = editor.commit();
        log(value + "");
    }

}
