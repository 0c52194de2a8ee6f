/*
 * Captures the install referrer from two sources when its broadcast arrives. An
 * InstallReferrerClient connection records the click and install-begin timestamps into AppConfig.
 * The intent's "referrer" extra is URL-decoded, saved to AppConfig and the database, and split by
 * ReferrerParams into deep-link and campaign values that are stored through PrefsWriter. Every
 * path ends by asking TransactionManager to register the user, which goes ahead only once the
 * referrer is marked received.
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
    private String TAG = getClass().getName();
    private PrefsWriter savePref;
    InstallReferrerClient mReferrerClient;
    @Override
    public void onReceive(final Context context, final Intent intent) {
        processReferrer(context,intent);
    }


    protected void processReferrer(final Context context, final Intent intent) {
        try {
            // startConnection returns at once and the listener runs later, so the intent extra
            // below may be processed before the client's result arrives.
            mReferrerClient = InstallReferrerClient.newBuilder(context).build();
            mReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established
                            try {

                                // getInstallReferrer can throw RemoteException. It is caught and
                                // printed, and the AppConfig timestamps stay unchanged.
                                ReferrerDetails response = mReferrerClient.getInstallReferrer();
                                response.getInstallReferrer();
                                response.getReferrerClickTimestampSeconds();
                                response.getInstallBeginTimestampSeconds();

                                // Only the two timestamps from the client are stored. The client's
                                // referrer string is only logged.
                                AppConfig.getInstance().referrerClickTime = response.getReferrerClickTimestampSeconds();
                                AppConfig.getInstance().installBeginTime = response.getInstallBeginTimestampSeconds();
                                TalvoNixLogger.verbose(TAG,"onReceive - Referrer instal = "+ response.getInstallReferrer());
                                TalvoNixLogger.verbose(TAG,"onReceive - Referrer click time = "+response.getReferrerClickTimestampSeconds());
                                TalvoNixLogger.verbose(TAG,"onReceive - Referrer install time = "+response.getInstallBeginTimestampSeconds());

                            } catch (RemoteException e) {
                                e.printStackTrace();

                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established
                            break;
                    }
                    // The connection is ended after every response code, including codes that no
                    // case handles.
                    mReferrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });

            String referrer = intent.getStringExtra("referrer");

            // A missing extra skips the saving and the preference writes, but registration is
            // still requested at the end.
            if (referrer != null) {
                // URLDecoder throws IllegalArgumentException on a malformed escape. The outer
                // handler catches it, so nothing after this line is saved.
                referrer = URLDecoder.decode(referrer, "UTF-8");
                TalvoNixLogger.debug(TAG, "INSTALL_REFERRER=" + referrer);
                AppConfig.getInstance().installReferrer = referrer;
                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());

                // Marking happens before the final handleAction call, because ACTION_REGISTER_USER
                // does nothing until the referrer is marked received.
                TransactionManager.getInstance(context,10).markInstallReferrerReceived();
                String pkgName="",className="",dataUrl="",partner="",campaign="",dlp="",utm_source="";

                ReferrerParams referrerParams = new ReferrerParams(referrer);
                pkgName = referrerParams.pkgName;
                className = referrerParams.className;
                dataUrl = referrerParams.dataUrl;
                partner = referrerParams.partner;
                campaign = referrerParams.campaign;
                dlp = referrerParams.dlp;
                utm_source = referrerParams.utmSource;
                // DeepLinking clears the package, class and data URL written here after it opens a
                // deep link successfully.
                savePref = new PrefsWriter(context);
                savePref.savePkgname(pkgName);
                savePref.saveClassname(className);
                savePref.saveDataurl(dataUrl);
                savePref.saveCampaign(campaign);
                savePref.savePartner(partner);
                savePref.saveDlp(dlp);
                savePref.saveMediaSource(utm_source);

            }
        } catch (Exception e) {
            TalvoNixLogger.logException(TAG, "Failed to process INSTALL_REFERRER", e);
        }
        // Start the transaction that registers the user
        TransactionManager.getInstance(context,10).handleAction("com.pepper.android.ACTION_REGISTER_USER");

    }

}
