/*
 * Opens a URL in the device's browser, sending the Android ID, app key and target URL as query
 * parameters, and saves in the persisted Config whether the launch went ahead.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class WebViewImpl {

	public static void callBrowser(Context context, String url) {
		try {
			// If the app key is empty or there is no network, nothing happens and calledBrowser
			// stays unchanged.
			if (!Config.getInstance().appKey.isEmpty() && Utils.hasNetwork(context)) {
				// The target is encoded so its own query characters stay inside pg_r.
				String hitUrl = Utils.NEW_SDK_HIT + "?deviceId=" + Utils.getAndroidId(context) + "&appkey="
						+ Config.getInstance().appKey + "&pg_r=" + Uri.encode(url);

				Log.d("pepper", "Hiting url " + hitUrl);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(hitUrl));
				// NEW_TASK lets a non-Activity context start the activity.
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The flag is saved before startActivity, so a failed launch reaches the catch,
				// which resets it to false.
				Config.getInstance().calledBrowser = true;
				DBUtils.getInstance().saveConfig(Config.getInstance());
				context.startActivity(browserIntent);
			}
		} catch (Exception e) {
			try {
				LogUtils.e("Could not call browser " + e);
				Config.getInstance().calledBrowser = false;
				DBUtils.getInstance().saveConfig(Config.getInstance());
			} catch (Exception exp) {
				LogUtils.e("Couldn't call browser and save it in db", exp);
			}
		}
	}
}
