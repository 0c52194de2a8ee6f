/*
 * Acts as a pass-through Activity for incoming deep-link URIs. onCreate reads the launching
 * intent. With no data URI it simply starts the host app's launcher activity. With a URI it reads
 * the target package, class and data URL from query parameters, stores the data URL in the
 * "MyPref" preferences and tries to open the named activity through deepLink. A successful open
 * records a "_reengagement" event through onDeepLinkCount and clears the deferred values that
 * InstallReceiver saved. When the package or class is missing, the launcher activity is started
 * with the data URL attached as an extra.
 */
package com.talvonix.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;

public class DeepLinking extends Activity {

    private static String TAG = "DeepLinking";
    /**
     * Filled from URI query parameters in onCreate. getQueryParameter returns null for an absent
     * parameter, so these fields may hold null rather than "".
     */
    String dlpkgName = "", dlclassName = "", dlpdataurl = "", dlp = "",openId="",partnerId="";
    PrefsReader readPref;
    PrefsWriter savePref;
    Context context;
    boolean isSuccess = false;

    /**
     * Returns true only when the explicit intent resolves to an exported activity and that
     * activity has been started. The data string becomes the intent's URI and is also passed as
     * the "TalvoNixDataUrl" extra. On an exception, the host app's launcher activity is started as
     * a fallback, but false is still returned.
     */
    private static boolean deepLink(Context activity, String pkgName, String className, String data) {
        boolean status = false;
        try {
            Intent dlIntent = new Intent(Intent.ACTION_VIEW, data == null ? null : Uri.parse(data));
            dlIntent.setClassName(pkgName, className);
            dlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName componentName = dlIntent.resolveActivity(activity.getPackageManager());
            // The null check comes first, so intents that resolve to nothing never reach the
            // exported test. A component that is not exported is not started.
            if (componentName != null && dlIntent.resolveActivityInfo(activity.getPackageManager(), 0).exported) {
                dlIntent.putExtra("TalvoNixDataUrl", data);
                activity.startActivity(dlIntent);
                status = true;
            }
            return status;
        } catch (Exception e) {
            try {
                TalvoNixLogger.error(TAG,"DeepLinkService Exception = " + e.getMessage());
                // The cast assumes the Context is an Activity. If it is not, the
                // ClassCastException is caught by the inner Throwable handler and false is
                // returned.
                Intent launch = ((Activity) activity).getPackageManager().getLaunchIntentForPackage(((Activity) activity).getPackageName());
                if (launch != null) {
                    TalvoNixLogger.debug(TAG,"Class not found - start intent");
                    ((Activity) activity).startActivity(launch);
                } else {
                    TalvoNixLogger.error(TAG,"Class not found and Intent also didn't fire");
                }
            } catch (Throwable thr) {
                return false;
            }
            return false;
        } catch (Throwable thr) {
            return false;
        }
    }

    /**
     * The event is skipped only when c is exactly "". A null c passes the test, because
     * "".equals(null) is false.
     */
    public static void onDeepLinkCount(Context context, String c, String p) {
        if (!"".equals(c)) {
            try {
                HashMap<String, String> dldata = new HashMap<String, String>();
                dldata.put("campaignOpenId", c);
                dldata.put("partnerId", p);
                PAgent.onEvent("_reengagement", dldata);
                PAgent.flush();
            } catch (Exception e1) {
                TalvoNixLogger.logException(TAG, "onDeepLinkCount Exception",e1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {

            readPref = new PrefsReader(context);
            savePref = new PrefsWriter(context);



            Uri uri = null;

            Intent launchIntent;
            Intent getintent = ((Activity) context).getIntent();
            String action = getintent.getAction();
            uri = getintent.getData();
            TalvoNixLogger.debug(TAG, "URI = " + uri);
            TalvoNixLogger.verbose(TAG, "Action = " + action);
            TalvoNixLogger.verbose(TAG, "Intent = " + getintent);

            // Without a data URI there is nothing to route, so the host app opens normally.
            if (uri == null) {
                TalvoNixLogger.debug(TAG, "URI Null or Action View Null ");
                launchIntent = ((Activity) context).getPackageManager().
                        getLaunchIntentForPackage(((Activity) context).getPackageName());
                if (launchIntent != null) {
                    TalvoNixLogger.debug(TAG, "Launch Application Intent Not Null");
                    ((Activity) context).startActivity(launchIntent);
                } else {
                    TalvoNixLogger.error(TAG, "Launch Application Intent Null");
                }
            } else {
                TalvoNixLogger.debug(TAG, "uri != null and Action view");
                dlpkgName = uri.getQueryParameter("pkgName");
                dlclassName = uri.getQueryParameter("className");
                dlpdataurl = uri.getQueryParameter("dataUrl");
                dlp = uri.getQueryParameter("dlp");
                partnerId = uri.getQueryParameter("p");
                openId = uri.getQueryParameter("c");
                // The data URL is written here whatever the outcome of the routing below,
                // including when deepLink fails.
                SharedPreferences myPrefs = this.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor myEditor = myPrefs.edit();
                myEditor.putString("data", dlpdataurl);
                myEditor.apply();
                TalvoNixLogger.verbose(TAG, "PackageName = " + dlpkgName);
                TalvoNixLogger.verbose(TAG, "ClassName = " + dlclassName);
                TalvoNixLogger.verbose(TAG, "Data = " + dlpdataurl);
                TalvoNixLogger.verbose(TAG, "DLP = " + dlp);
                TalvoNixLogger.verbose(TAG, "Openid = " + openId);
                TalvoNixLogger.verbose(TAG, "Partner id = " + partnerId);
                // Both the package and the class must be non-empty. TextUtils.isEmpty treats null
                // as empty, so missing parameters take the fallback branch.
                if (!TextUtils.isEmpty(dlpkgName) && !TextUtils.isEmpty(dlclassName)) {
                    TalvoNixLogger.verbose(TAG, "PackageName not Empty");
                    isSuccess = deepLink(context, dlpkgName, dlclassName, dlpdataurl);
                    if (isSuccess) {
                        onDeepLinkCount(context, openId, partnerId);
                        AppConfig.getInstance().deepLinkFlag = true;
                        TalvoNixLogger.debug(TAG,"Reset Values Deferred Deeplink");
                        // After a successful open, the package, class and data URL that
                        // InstallReceiver saved through PrefsWriter are reset to empty strings.
                        savePref.savePkgname("");
                        savePref.saveClassname("");
                        savePref.saveDataurl("");
                    } else {
                        TalvoNixLogger.error(TAG, "Deeplink count not increased");

                    }
                } else {
                    TalvoNixLogger.error(TAG, "Class or Package Empty");

                    try {

                        Intent launchApp = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                        // If there is no launcher intent, Class.forName("") throws
                        // ClassNotFoundException, which is caught below and only logged.
                        Intent launchdeeplink = new Intent(this, Class.forName(launchApp != null ? launchApp.getComponent().getClassName() : ""));
                        launchdeeplink.putExtra("TalvoNixDataUrl", dlpdataurl);
                        this.startActivity(launchdeeplink);
                    } catch (ClassNotFoundException e) {
                        TalvoNixLogger.error(TAG, "Launch Application Exception" + e.getException());
                        e.printStackTrace();
                    }


                }

            }
        } catch (Exception e) {
            // Any other failure during routing is logged, and no further fallback is tried.
            TalvoNixLogger.error(TAG, "Deep Linking Exception = " + e.getMessage());
        }
    }
}
