/*
 * Reads the Play install referrer through InstallReferrerClient and spreads the result. The click
 * and install-begin timestamps and the URL-decoded referrer go into the shared Config and the
 * database. The fields parsed by Referrer go into SavePref, and AgentService is told that
 * registration may proceed. processReferrer only starts the asynchronous connection and returns.
 * The listener does the work later and then closes the connection. getInstance creates the single
 * instance on first use.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;

public class InstallReceiverAPI {
    private static InstallReceiverAPI instance = null;
    InstallReferrerClient mReferrerClient;
    private String referrerResponse;

    public static String TAG = "InstallReceiverAPI";

    private InstallReceiverAPI() {
    }

    /**
     * Builds a new client on each call, replacing any earlier one in mReferrerClient, and
     * registers a listener that handles the referrer when the connection finishes.
     */
    public void processReferrer(final Context context) {
        try {
            mReferrerClient = InstallReferrerClient.newBuilder(context).build();
            mReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only OK reads the referrer; every other response code goes to default and
                    // just closes the connection.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            ReferrerDetails response = null;
                            try {
                                response = mReferrerClient.getInstallReferrer();
                                referrerResponse = response.getInstallReferrer();
                                long referTime = response.getReferrerClickTimestampSeconds();
                                long installTime = response.getInstallBeginTimestampSeconds();
                                // The timestamps are stored before the null check, so Config keeps
                                // them even when the referrer string is null.
                                Config.getInstance().g_clicktime =response.getReferrerClickTimestampSeconds();
                                Config.getInstance().g_installstart = response.getInstallBeginTimestampSeconds();
                                LogUtils.d(TAG,"onReceive------  Referrer instal-------" + referrerResponse );
                                LogUtils.d(TAG, "onReceive----- Referrer click time --------" + referTime);
                                LogUtils.d(TAG, "onReceive------- Referrer install time ------" + installTime);
                                if(null != referrerResponse) {
                                    // The referrer arrives URL-encoded; decoding as UTF-8 turns
                                    // "utm_source%3Da" into "utm_source=a" before it is stored and
                                    // parsed.
                                    String referrer = URLDecoder.decode(referrerResponse, "UTF-8");

                                    LogUtils.d(TAG,"INSTALL_REFERRER="+referrer);
                                    Config.getInstance().referrer = referrer;
                                    // Saved after the referrer is set, so the persisted Config
                                    // already holds it.
                                    DBUtils.getInstance().saveConfig(Config.getInstance());

                                    AgentService.getInstance(context, 10).enableCanRegister();

                                    // Fields whose keys are absent from the referrer stay empty
                                    // strings, so SavePref receives "" for them.
                                    Referrer rf = new Referrer(referrer);
                                    String pk_name = rf.pkgName;
                                    String class_name = rf.className;
                                    String data_url = rf.dataUrl;
                                    String partner_id = rf.partner_id;
                                    String campaign_id = rf.camp_id;
                                    String dlp = rf.dlp;
                                    String mediaSource = rf.source;
                                    savePref = new SavePref(context);
                                    savePref.savePkgname(pk_name);
                                    savePref.saveClassname(class_name);
                                    savePref.saveDataurl(data_url);
                                    savePref.saveCampaign(campaign_id);
                                    savePref.savePartner(partner_id);
                                    savePref.saveDlp(dlp);
                                    savePref.saveMediaSource(mediaSource);

                                    // This break leaves the switch, so endConnection below still
                                    // runs.
                                    break;
                                }

                            } catch (RemoteException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                LogUtils.e(TAG, "failed to process INSTALL_REFERRER", e);
                            }
                            break;
                        default:
                            break;
                    }
                    // Runs for every response code, including after either catch.
                    mReferrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            LogUtils.e(TAG, "failed to process INSTALL_REFERRER", e);
        }
        // Sent as soon as startConnection returns, without waiting for the listener, so this
        // action can run before the referrer has been stored.
        AgentService.getInstance(context, 10).onAction("com.pepper.android.ACTION_REGISTER_USER");
    }

    private SavePref savePref;

    public static InstallReceiverAPI getInstance() {
        if (instance == null) {
            instance = new InstallReceiverAPI();
        }
        return instance;
    }

}
