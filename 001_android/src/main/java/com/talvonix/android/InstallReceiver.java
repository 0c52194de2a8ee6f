/*
 * Captures install referrer data when its broadcast arrives. Click and install timestamps come
 * from the Install Referrer API. The intent's referrer extra is decoded, stored in AppConfig, and
 * split by ReferrerParams into deep-link values saved through PrefsWriter; DeepLinkTest clears the
 * saved package, class and data-URL values after a successful launch. User registration is always
 * dispatched to TransactionManager at the end.
 */
package com.talvonix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;

public class InstallReceiver extends BroadcastReceiver {
    private PrefsWriter savePref;
    InstallReferrerClient mReferrerClient;

    @Override
    public void onReceive(Context context, Intent intent) {

        processReferrer(context, intent);
    }

    protected void processReferrer(Context context, Intent intent) {
        try {

            mReferrerClient = InstallReferrerClient.newBuilder(context).build();

            // The listener runs when the connection completes, which can be after the rest of this
            // method has finished, so the timestamps it writes into AppConfig may miss the
            // saveConfig call below.
            mReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails response = mReferrerClient.getInstallReferrer();
                                AppConfig.getInstance().referrerClickTime = response.getReferrerClickTimestampSeconds();
                                AppConfig.getInstance().installBeginTime = response.getInstallBeginTimestampSeconds();

                                AppLogger.log("onReceive------  Referrer instal-------" + response.getInstallReferrer());
                                AppLogger.log("onReceive----- Referrer click time --------" + response.getReferrerClickTimestampSeconds());
                                AppLogger.log("onReceive------- Referrer install time ------" + response.getInstallBeginTimestampSeconds());

                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                    // The connection is closed for every response code, not just OK.
                    mReferrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {

                }
            });

            String referrer = intent.getStringExtra("referrer");
            // Without a referrer extra nothing is stored or parsed, but the registration action at
            // the end still runs.
            if (null != referrer) {
                // A malformed percent escape makes decode throw, which skips storing the referrer
                // and jumps to the outer catch.
                referrer = URLDecoder.decode(referrer, "UTF-8");
                AppLogger.log("INSTALL_REFERRER=" + referrer);


                AppConfig.getInstance().installReferrer = referrer;
                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());

                // The referrer is saved before markReferrerReceived, so the stored config already
                // holds it when TransactionManager is notified.
                TransactionManager.getInstance(context, 10).markReferrerReceived();


                ReferrerParams parser = new ReferrerParams(referrer);
                String packageName = parser.pkgName;
                String className = parser.className;
                String dataUrl = parser.dataUrl;
                // primary and channel fill partnerId and openId, the same roles that the p and c
                // link parameters play in DeepLinkTest.
                String partnerId = parser.primary;
                String openId = parser.channel;
                String dlpDLP = parser.dlp;
                String dlpSource = parser.source;

                savePref = new PrefsWriter(context);

                savePref.savePkgName(packageName);
                savePref.saveClassName(className);
                savePref.saveDataUrl(dataUrl);
                savePref.saveChannel(openId);
                savePref.savePrimary(partnerId);
                savePref.saveDlp(dlpDLP);
                savePref.saveSource(dlpSource);
            }

        } catch (Exception e) {
            AppLogger.log("failed to process INSTALL_REFERRER", e);
        }

        TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
    }
}
