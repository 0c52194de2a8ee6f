/*
 * Handles an incoming VIEW link whose query names a target package and activity: it forwards the
 * user there and records a re-engagement event, and otherwise opens this app's own launcher
 * activity. onCreate reads pkgName, className, dataUrl, dlp, p and c from the link, and deepLink
 * attempts the explicit launch. onDeepLinkCount reports through PAgent only after a launch
 * succeeded. On success the package, class and data-URL preferences, which InstallReceiver fills
 * from the install referrer, are emptied and AppConfig.deepLinkFlag is set.
 */
package com.talvonix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkTest extends Activity {

    Context context;
    /**
     * The dl fields start empty but are overwritten by getQueryParameter, which yields null for an
     * absent parameter; the TextUtils.isEmpty checks below treat null and empty alike.
     */
    String dlpkgName = "";
    String dlclassName = "";
    String dldataUrl = "";
    String dlp = "";
    String openId = "";
    String partnerId = "";
    PrefsReader readPref;
    PrefsWriter savePref;
    boolean isSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deeplinkdemo);
        context = this;
        try {

            readPref = new PrefsReader(context);
            savePref = new PrefsWriter(context);

            readPref.getPackageName();
            readPref.getClassName();
            readPref.getDataUrl();
            readPref.getDlp();

            Intent appLinkIntent = ((Activity) context).getIntent();

            String appLinkAction = appLinkIntent.getAction();

            Uri appLinkData = appLinkIntent.getData();
            AppLogger.log("Papper appLinkDataTest------------ " + appLinkData);
            AppLogger.log("Papper appLinkActionTest------------ " + appLinkAction);
            AppLogger.log("Papper appLinkIntentTest------------ " + appLinkIntent);


            // only a VIEW intent with data is handled here
            if (appLinkData != null && Intent.ACTION_VIEW.equals(appLinkAction)) {
                AppLogger.log("case1------------DeeplinkTest----call");
                dlpkgName = appLinkData.getQueryParameter("pkgName");
                dlclassName = appLinkData.getQueryParameter("className");
                dldataUrl = appLinkData.getQueryParameter("dataUrl");
                dlp = appLinkData.getQueryParameter("dlp");
                partnerId = appLinkData.getQueryParameter("p");
                openId = appLinkData.getQueryParameter("c");

                AppLogger.log("pepper dlpkgName---test----------- " + dlpkgName);
                AppLogger.log("pepper dlclassName---test----------- " + dlclassName);
                AppLogger.log("pepper dldata-----test------- " + dldataUrl);
                AppLogger.log("pepper  dlp-----test------- " + dlp);
                AppLogger.log("pepper  c------test---openId--- " + openId);
                AppLogger.log("pepper  p-----test----partnerId--- " + partnerId);

                // An explicit component needs both package and class; if either is missing or
                // empty, the app's own launcher activity is opened instead.
                if (!TextUtils.isEmpty(dlpkgName) && !TextUtils.isEmpty(dlclassName)) {
                    AppLogger.log("CAll ------------if-----------deep---------");

                    isSuccess = deepLink(context, dlpkgName, dlclassName, dldataUrl);

                    // isSuccess is false both when the launch threw and when the target did not
                    // resolve or was not exported; in the second case nothing else is started from
                    // here.
                    if (isSuccess) {
                        onDeepLinkCount(context, openId, partnerId);
                        AppConfig.getInstance().deepLinkFlag = true;
                        AppLogger.log("Deferred Deeplink Set Null-------------");
                        // Only package, class and data URL are emptied; dlp and the channel and
                        // primary values written by InstallReceiver remain stored.
                        savePref.savePkgName("");
                        savePref.saveClassName("");
                        savePref.saveDataUrl("");
                    } else {
                        AppLogger.log("Deeplink count not increases");
                    }
                } else {
                    AppLogger.log("CAll ------------launcher class--------");

                    Intent launcherIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    // class name of the launcher activity
                    String scannedClass = launcherIntent != null && launcherIntent.getComponent() != null
                            ? launcherIntent.getComponent().getClassName()
                            : String.valueOf(launcherIntent);
                    try {
                        Class currentActivity = Class.forName(scannedClass);

                        startActivity(new Intent(this, currentActivity));

                    } catch (ClassNotFoundException e) {
                        AppLogger.log("CATCHHHHHH---------------" + e.getException());
                        e.printStackTrace();
                    }


                }

            } else {
                AppLogger.log("case0------------launcher--------call");
                // A link without data, or with an action other than VIEW, falls back to the launch
                // intent of this app's own package.
                Intent launcIntent = ((Activity) context).getPackageManager().getLaunchIntentForPackage(((Activity) context).getPackageName());

                if (launcIntent != null) {
                    AppLogger.log("IFFFFFFFFFFFF-----------------FFFFFFFFFFFFFFFFF");
                    ((Activity) context).startActivity(launcIntent);
                } else {
                    AppLogger.log("ELSEEEEEEEEE--------------elseeeeeeeeee");
                }
            }

        } catch (Exception e) {
            AppLogger.log("EXception DeeplinkTEST-------------" + e.getMessage());
        }
    }


    /**
     * Launches activity paramString2 in package paramString1 with paramString3 as the data URI,
     * and returns true only if startActivity returned normally. The context must be an Activity
     * because the fallback path casts it. An exported target returns true; a target that does not
     * resolve or is not exported returns false with no fallback; a start that throws opens this
     * app's launcher and returns false.
     */
    private static boolean deepLink(Context paramContext, String paramString1, String paramString2, String paramString3) {
        boolean isSuccessDeepLink = false;
        AppLogger.log("INSIDE DEEP LINK TEST CALL ------------");
        try {
            // The outer catch of Throwable also swallows failures inside the fallback, such as a
            // failed cast, and the result stays false.
            try {
                Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(paramString3));
                localIntent.setClassName(paramString1, paramString2);
                localIntent.setFlags(268435456);

                PackageManager packageManager = paramContext.getPackageManager();
                // Resolving first means a missing package or class gives null here instead of
                // reaching startActivity.
                ActivityInfo targetInfo = localIntent.resolveActivityInfo(packageManager, 0);
                if (targetInfo != null && targetInfo.exported) {
                    paramContext.startActivity(localIntent);
                    isSuccessDeepLink = true;
                }
            } catch (Exception s) {
                isSuccessDeepLink = false;

                AppLogger.log("DeepLinkService Exception Test --------------" + s.getMessage());
                AppLogger.log("case not found------------launcher--------call");
                Intent launcIntent = ((Activity) paramContext).getPackageManager().getLaunchIntentForPackage(((Activity) paramContext).getPackageName());

                if (launcIntent != null) {
                    AppLogger.log("Class not found start intent");
                    ((Activity) paramContext).startActivity(launcIntent);
                } else {
                    AppLogger.log("class not found intent did'nt call");
                }
            }
        } catch (Throwable localThrowable) {
        }

        return isSuccessDeepLink;
    }

    /**
     * Sends a _reengagement event with paramString1 as campaignOpenId and paramString2 as
     * partnerId, then calls PAgent.flush. Only an exact empty string skips the event; a null
     * openId passes the check and is sent as a null value. Failures are logged and never reach the
     * caller.
     */
    public static void onDeepLinkCount(Context context, String paramString1, String paramString2) {
        try {
            if (!"".equals(paramString1)) {
                Map localHashMap = new HashMap();
                localHashMap.put("campaignOpenId", paramString1);
                localHashMap.put("partnerId", paramString2);
                PAgent.onEvent("_reengagement", localHashMap);
                PAgent.flush();
            }
        } catch (Exception localException) {
            AppLogger.log("Exception thrown in DeepLink", localException);
            AppLogger.log("Deeplink_Exception:Test----------" + localException.getMessage());
        }
    }
}
