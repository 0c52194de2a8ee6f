package com.talvonix.android;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;

/**
 * Helper class for tracking Google Play Install Referrer.
 * Captures install attribution data including campaign information,
 * referrer URL, and click timestamps when users install via Play Store.
 */
public class InstallReferrerHelper {

    /** Log tag for debugging */
    public static String logTag = "InstallReceiverAPI";

    /** Google Play Install Referrer client */
    InstallReferrerClient referrerClient;

    /** Singleton instance */
    private static InstallReferrerHelper instance;

    /** User info preferences for storing referrer data */
    private PrefsWriter prefsWriter;

    /** Raw referrer URL string */
    private String referrerUrl;

    /**
     * Private constructor for singleton pattern.
     */
    private InstallReferrerHelper(){
    }

    /**
     * Gets the singleton instance of InstallReferrerHelper.
     * @return InstallReferrerHelper instance
     */
    public static InstallReferrerHelper getInstance() {
        if (instance == null) {
            instance = new InstallReferrerHelper();
        }
        return instance;
    }

    /**
     * Tracks the install referrer from Google Play Store.
     * Initializes the Install Referrer client and retrieves referrer details
     * including campaign source, medium, and click timestamps.
     * @param context Application context
     */
    public void trackInstallReferrer(final Context context) {
        // startConnection returns at once and the result arrives later on the listener. The
        // register action at the end therefore runs without waiting for the referrer.
        try {
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.

                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                referrerUrl = response.getInstallReferrer();

                                // Play Store timestamps in seconds. They are stored even when the
                                // referrer string below is null.
                                AppConfig.getInstance().referrerClickTime = response.getReferrerClickTimestampSeconds();
                                AppConfig.getInstance().installBeginTime = response.getInstallBeginTimestampSeconds();

                                TalvoNixLogger.debug(logTag, "onReceive------  Referrer instal-------" + response.getInstallReferrer());
                                TalvoNixLogger.debug(logTag, "onReceive----- Referrer click time --------" + response.getReferrerClickTimestampSeconds());
                                TalvoNixLogger.debug(logTag, "onReceive------- Referrer install time ------" + response.getInstallBeginTimestampSeconds());
                                if (referrerUrl != null) {
                                    // Decoded once, so %xx escapes and "+" become characters. A
                                    // malformed escape throws IllegalArgumentException, which the
                                    // generic catch logs, so nothing below is saved.
                                    String decodedReferrer = URLDecoder.decode(referrerUrl, "UTF-8");
                                    TalvoNixLogger.debug(logTag, "INSTALL_REFERRER=" + decodedReferrer);

                                    // Persisted before parsing, so the decoded string survives
                                    // even if ReferrerParams or the PrefsWriter writes fail.
                                    AppConfig.getInstance().installReferrer = decodedReferrer;
                                    AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());

                                    TransactionManager.getInstance(context, 10).markInstallReferrerReceived();

                                    ReferrerParams referrerParams = new ReferrerParams(decodedReferrer);

                                    String referrer_pkgname = referrerParams.pkgName;    //packagename
                                    String referrer_classname = referrerParams.className;    //classname
                                    String referrer_dataurl = referrerParams.dataUrl;
                                    String referrer_partner = referrerParams.partner;
                                    String referrer_campaign = referrerParams.campaign;
                                    String referrer_dlp = referrerParams.dlp;
                                    String referrer_utm_source = referrerParams.utmSource;   //media source

                                    // Each parsed value goes to PrefsWriter, and utm source is
                                    // saved as the media source.
                                    prefsWriter = new PrefsWriter(context);
                                    prefsWriter.savePkgname(referrer_pkgname);
                                    prefsWriter.saveClassname(referrer_classname);
                                    prefsWriter.saveDataurl(referrer_dataurl);
                                    prefsWriter.saveCampaign(referrer_campaign);
                                    prefsWriter.savePartner(referrer_partner);
                                    prefsWriter.saveDlp(referrer_dlp);
                                    prefsWriter.saveMediaSource(referrer_utm_source);
                                }

                            } catch (RemoteException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                TalvoNixLogger.logException(logTag, "failed to process INSTALL_REFERRER", e);
                            }
                            break;
                        // Unsupported or unavailable service is not retried, so the referrer
                        // fields keep their current values.
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            //API not available on the current Play Store app.
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            //Connection couldn't be established.
                            break;
                    }
                    referrerClient.endConnection();
                }

                // Nothing reconnects after a disconnect.
                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception e){
            // Covers only building the client and starting the connection. Failures inside the
            // callback are handled there.
            TalvoNixLogger.logException(logTag,"failed to process INSTALL_REFERRER",e);
        }
        // Runs whether or not the connection could be started.
        TransactionManager.getInstance(context,10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
    }
}
