/*
 * Keeps the Firebase messaging token in AppConfig and uploads it, together with the user id and
 * app key, through SdkUtils.uploadFcmToken. onTokenRefresh only stores and saves a new token.
 * sendRegistrationToServer uploads once userId, appKey and the token all exist and no upload has
 * yet succeeded. Success is recorded in two flags: the static tokenSent and
 * AppConfig.fcmTokenSent. If a prerequisite is missing or a flag is already set, a 30-second timer
 * rechecks the state.
 */
package com.talvonix.android;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FIIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FIIDService";
    private static volatile boolean tokenSent = false;
    private static String tkn = "";
    private static int retryDelaySeconds = 30;
    private static int failureDelaySeconds = 30;
    static int fcm_final_time;


    @Override
    public void onTokenRefresh() {
        try {
            // The refreshed token is not uploaded here; it is saved with the config so that a
            // later sendRegistrationToServer call reads it from AppConfig.
            AppConfig.getInstance().fcmToken = FirebaseInstanceId.getInstance().getToken();
            AppLogger.log("onTokenRefresh Refreshed token : " + AppConfig.getInstance().fcmToken);
            AppConfig.getInstance().uninstallFlag = true;

            AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log("Exception onTokenRefresh" + e);
        }

    }

    static void sendRegistrationToServer(final String token) {
        try {
            final String userId = AppConfig.getInstance().userId;
            final String appKey = AppConfig.getInstance().appKey;
            // The payload uses the token argument while the emptiness check reads
            // AppConfig.fcmToken, so the two differ if a caller passes some other value.
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(AppConfig.getInstance().fcmToken) && !AppConfig.getInstance().fcmTokenSent && tokenSent == false) {
                AppLogger.debug("If---------------call ----------------");
                JSONObject data = new JSONObject();
                data.put("user", userId);
                data.put("token", token);
                data.put("appkey", appKey);

                SdkUtils.uploadFcmToken(data, new ResponseCallback() {
                    @Override
                    public void onResponse(int statusCode, JSONObject response) {
                        AppLogger.log("FIIDServerResponse:-----------" + response);
                        AppLogger.log("FIIDServerStatuscode:--------" + statusCode);
                        // A response whose success field is false or absent counts as a failure.
                        if (response.optBoolean("success")) {
                            AppLogger.log("FCM Token uploaded");
                            tokenSent = true;
                            AppConfig.getInstance().fcmTokenSent = true;
                        } else {
                            try {
                                // One retry per failure; a failed retry schedules the next one.
                                for (int a = 0; a < 5; a++) {
                                    // Starting from the default of 30: the first pass doubles it
                                    // to 60 and schedules a retry in 60 seconds, and the second
                                    // pass doubles it to 120 and breaks. The reset below then
                                    // returns it to 30, so each failure schedules exactly one
                                    // retry 60 seconds later.
                                    retryDelaySeconds = retryDelaySeconds * 2;
                                    final int delaySeconds = retryDelaySeconds;
                                    if (a == 1) {
                                        break;
                                    } else {
                                        // Each Timer owns its own thread; the task cancels the
                                        // timer first, so that thread ends after this single run.
                                        final Timer timer = new Timer();

                                        TimerTask timerTask = new TimerTask() {
                                            @Override
                                            public void run() {
                                                timer.cancel();
                                                sendRegistrationToServer(AppConfig.getInstance().fcmToken);
                                                AppLogger.log("token upload failed false");
                                            }
                                        };
                                        timer.schedule(timerTask, delaySeconds * 1000);// delay in seconds

                                    }
                                }

                            } catch (Exception e) {

                            }
                            retryDelaySeconds = 30;

                        }


                    }
                });

            } else {
                try {
                    final Timer timer = new Timer();

                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            // When the token was already sent, this task does nothing and no new
                            // timer is created, which ends the polling. Otherwise the token is
                            // fetched again, saved and the upload retried, so the check repeats
                            // every 30 seconds until the prerequisites hold.
                            if (tokenSent == false && AppConfig.getInstance().fcmTokenSent == false) {

                                AppConfig.getInstance().fcmToken = FirebaseInstanceId.getInstance().getToken();
                                AppConfig.getInstance().uninstallFlag = true;

                                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());

                                sendRegistrationToServer(AppConfig.getInstance().fcmToken);
                            }


                        }
                    };
                    timer.schedule(timerTask, 30 * 1000);
                } catch (Exception e) {

                    AppLogger.debug("upload fcm token failed: new " + e.getMessage());
                }
            }
        } catch (Exception e) {
            AppLogger.log("upload fcm token failed: ", e);
        }
    }


}
