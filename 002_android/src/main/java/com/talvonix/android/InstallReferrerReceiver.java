/*
 * Connects to the Play Install Referrer service once per call. It copies the click and
 * install-begin times and the URL-decoded referrer into the shared AppConfig and saves that
 * config. It marks the referrer as received and stores the parsed campaign fields in
 * AgentPreferences. The listener callback runs asynchronously, while the register-user action is
 * queued as soon as the connection has been started.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;

/**
 * Reads the install referrer through the Play Install Referrer API,
 * stores the referrer details and triggers user registration.
 */
public class InstallReferrerReceiver {

    public static String logTag = "InstallReceiverAPI";
    private InstallReferrerReceiver() {
    }

    private static InstallReferrerReceiver instance=null;
    /**
     * Lazily creates the single instance on the first call, then returns that same object on every
     * later call.
     */
    public static InstallReferrerReceiver getInstance(){
        if(instance==null) {
            instance=new InstallReferrerReceiver();
        }
        return instance;
    }

    private AgentPreferences prefs;
    private String referrerUrl;

    /**
     * Kept as a field so the anonymous listener can reach it later; each call to
     * trackInstallReferrer replaces it.
     */
    InstallReferrerClient referrerClient;

    /**
     * Always returns after requesting registration, whether the connection started, failed or has
     * not yet reported back.
     */
    public void trackInstallReferrer(final Context context) {
        try {
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only OK is handled. Any other response code skips straight to endConnection,
                    // so nothing is stored.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();

                                referrerUrl = response.getInstallReferrer();

                                // Both timestamps are in seconds, as the API method names state,
                                // and are set before the null check on the referrer string.
                                AppConfig.getInstance().referrerClickTime = response.getReferrerClickTimestampSeconds();
                                AppConfig.getInstance().installBeginTime = response.getInstallBeginTimestampSeconds();

                                TalvoNixLogger.debug(logTag, "onReceive------  Referrer instal-------" + response.getInstallReferrer());
                                TalvoNixLogger.debug(logTag, "onReceive----- Referrer click time --------" + response.getReferrerClickTimestampSeconds());
                                TalvoNixLogger.debug(logTag, "onReceive------- Referrer install time ------" + response.getInstallBeginTimestampSeconds());

                                // A null referrer leaves the click and install times set in
                                // AppConfig, but the config is not saved and no preferences are
                                // written.
                                if (referrerUrl != null) {
                                    // Decoding turns percent escapes such as "%3D" into "=" and
                                    // "%26" into "&", so ReferrerParams receives the plain query
                                    // string.
                                    String decodedUrl = URLDecoder.decode(referrerUrl, "UTF-8");
                                    TalvoNixLogger.debug(logTag, "INSTALL_REFERRER=" + decodedUrl);
                                    AppConfig.getInstance().installReferrer = decodedUrl;
                                    // The config is saved before the referrer is marked as
                                    // received, so the stored referrer is already present when
                                    // that mark is made.
                                    AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    TransactionManager.getInstance(context, 10).markInstallReferrerReceived();

                                    // Parse and Save Referrer Parameter
                                    ReferrerParams ref = new ReferrerParams(decodedUrl);
                                    String rsource = ref.utmSource;
                                    String rcampaign = ref.campaign;
                                    String rmedium = ref.utmMedium;
                                    String rcontent = ref.utmContent;
                                    String rterm = ref.utmTerm;
                                    String rclickId = ref.clickId;
                                    String rreferrer = ref.referrer;
                                    // The preferences object is created from the context passed to
                                    // trackInstallReferrer. Each utm value, the campaign, click id
                                    // and referrer are written separately.
                                    prefs = new AgentPreferences(context);
                                    prefs.setSource(rsource);
                                    prefs.setCampaign(rcampaign);
                                    prefs.setMedium(rmedium);
                                    prefs.setTerm(rterm);
                                    prefs.setContent(rcontent);
                                    prefs.setClickId(rclickId);
                                    prefs.setReferrer(rreferrer);

                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            } catch (Exception ex) {
                            }
                            break;
                    }
                    // Runs after the switch for every response code, including after the catch
                    // blocks inside the OK branch, so the connection is always closed once setup
                    // reports back.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {

                }
            });

        } catch (Exception ex) {
            // Failures while building or starting the client are only logged. The register-user
            // action below still runs.
            TalvoNixLogger.logException(logTag, "failed to process INSTALL_REFERRER", ex);
        }
        // Trigger Register-User
        TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
    }

}
