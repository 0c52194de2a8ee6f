/*
 * Activity opened by a view intent. It reads a target package, class and data URL from the link's
 * query and forwards the user to that activity. On success it reports a re-engagement event,
 * flushes it, raises the deep-link flag in Config and clears the saved deferred link values. If
 * the link lacks a package or class, it starts the host app's launcher activity with the data URL
 * as an extra. Without a link it just starts the launcher intent.
 */
package com.talvonix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class DeepLinkTest extends Activity {

	Context context;
	ReadPref readPref;
	SavePref savePref;
	String dlpkgName = "";
	String dlclassName = "";
	String dldataUrl = "";
	String dlp = "";
	String openId = "";
	String partnerId = "";
	boolean isSuccess = false;

	private static String TAG = "DeepLinkTest";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.deeplinkdemo);
		context = this;

		try
		{
			
			readPref = new ReadPref(context);
			savePref = new SavePref(context);
			readPref.getPkgname();
			readPref.getClassname();
			readPref.getDataurl();
			readPref.getDlp();
			
			Intent appLinkIntent = ((Activity)context).getIntent();
			String appLinkAction = appLinkIntent.getAction();
			Uri uri =  appLinkIntent.getData();

			LogUtils.d(TAG,"URI = "+uri);
			LogUtils.v(TAG,"Action = "+appLinkAction);
			LogUtils.v(TAG,"Intent = "+appLinkIntent);

			String ACTION_VIEW = "android.intent.action.VIEW";
			// Only a VIEW action that carries data is treated as a link; anything else falls
			// through to a plain app launch.
			if(uri != null && ACTION_VIEW.equals(appLinkAction))
			{
				LogUtils.d(TAG,"uri != null and Action view");
				// Query parameter p holds the partner id and c holds the open id; any parameter
				// missing from the link comes back as null.
				dlpkgName = uri.getQueryParameter("pkgName");
				dlclassName = uri.getQueryParameter("className");
				dldataUrl = uri.getQueryParameter("dataUrl");
				dlp = uri.getQueryParameter("dlp");
				partnerId = uri.getQueryParameter("p");
				openId = uri.getQueryParameter("c");

				LogUtils.v(TAG,"PackageName = "+dlpkgName);
				LogUtils.v(TAG,"ClassName = "+dlclassName);
				LogUtils.v(TAG,"Data = "+dldataUrl);
				LogUtils.v(TAG,"DLP = "+dlp);
				LogUtils.v(TAG,"Openid = "+openId);
				LogUtils.v(TAG,"Partner id = "+partnerId);

				// An explicit intent needs both package and class; the data URL is optional.
				if(!TextUtils.isEmpty(dlpkgName) && !TextUtils.isEmpty(dlclassName)) {
					LogUtils.v(TAG,"PackageName not Empty");
					isSuccess = deepLink(context, dlpkgName, dlclassName, dldataUrl);
					// The event is reported only after the target activity was actually started.
					if (isSuccess) {
						try {

							onDeepLinkCount(context, openId, partnerId);

							Config.getInstance().deepLinkFlag = true;

							LogUtils.d(TAG, "Reset Values Deferred Deeplink");
							// Clears the stored package, class and data URL so a deferred link is
							// not replayed; dlp is left as stored.
							savePref.savePkgname("");
							savePref.saveClassname("");
							savePref.saveDataurl("");

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					else{
						LogUtils.e(TAG,"Deeplink count not increased");
					}
				}

				else{

					LogUtils.e(TAG,"Class or Package Empty");
					try {
						// Resolves the host app's launcher activity by class name and starts it
						// directly. The data URL, possibly null, goes under the same extra key
						// that deepLink uses.
						Intent myIntent = new Intent(this, Class.forName(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName()));
						myIntent.putExtra("TalvoNixDataUrl", dldataUrl);
						startActivity(myIntent);
					} catch (ClassNotFoundException e) {
						LogUtils.e(TAG,"Launch Application Exception" + e.getException());
						e.printStackTrace();

					}

				}


			}		

			else{

				LogUtils.d(TAG,"URI Null or Action View Null ");
				Intent launchIntent=((Activity)context).getPackageManager().getLaunchIntentForPackage(((Activity)context).getPackageName());
				if(launchIntent != null)
				{
					LogUtils.d(TAG,"Launch Application Intent Not Null");
					((Activity)context).startActivity(launchIntent);
				}

				else
				{
				    LogUtils.e(TAG,"Launch Application Intent Null");
				}

			}
		} 
		catch (Exception e) 
		{
			LogUtils.e(TAG,"Deep Linking Exception = " + e.getMessage());
		}
	}

	/**
	 * Builds an explicit VIEW intent and starts it only if it resolves to an exported activity,
	 * returning true in that case. An unresolved or unexported target returns false without
	 * launching anything. If starting throws, the host app's launcher is started instead and false
	 * is returned. The finally block makes isSuccess the result on every path.
	 */
	private static boolean deepLink(Context context, String pkgName, String className, String dataUrl) {

		boolean isSuccess = false;
		LogUtils.v(TAG, "Inside deepLink test call");

		try {
				// A null dataUrl leaves the intent without data instead of passing null to
				// Uri.parse.
				Intent intent = new Intent(Intent.ACTION_VIEW, dataUrl == null ? null : Uri.parse(dataUrl));
				intent.setClassName(pkgName, className);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				ActivityInfo targetInfo = intent.resolveActivityInfo(context.getPackageManager(), 0);
				if(targetInfo != null && targetInfo.exported) {
					intent.putExtra("TalvoNixDataUrl", dataUrl);
					context.startActivity(intent);
					isSuccess = true;
				}
		}
		 catch (Exception e) {
			 isSuccess = false;
			 LogUtils.e(TAG, "DeepLinkService Exception = " + e.getMessage());
			 Intent launchIntent = ((Activity) context).getPackageManager().getLaunchIntentForPackage(((Activity) context).getPackageName());
			 if (launchIntent != null) {
				 LogUtils.d(TAG, "Class not found - start intent");
				 ((Activity) context).startActivity(launchIntent);
			 } else {
				 LogUtils.e(TAG, "Class not found and Intent also didn't fire");
			 }

		} finally {
			return isSuccess;
		}
	}

	/**
	 * Sends a _reengagement event carrying campaignOpenId and partnerId, then flushes at once;
	 * partnerId may be null. An empty open id sends nothing. The body catches every Exception, so
	 * the declared exception never escapes it.
	 */
	public static void onDeepLinkCount(final Context context, final String openId, final String p) throws UnsupportedEncodingException {

		try {
			if (!TextUtils.isEmpty(openId)) {

				Map<String, String> params = new HashMap<String, String>();
				params.put("campaignOpenId", openId);
				params.put("partnerId", p);
				PAgent.onEvent("_reengagement", params);
				PAgent.flush();

			}
		}
		catch (Exception e) {

			LogUtils.e(TAG, "onDeepLinkCount Exception", e);
		}
	}
}
