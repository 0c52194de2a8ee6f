/*
 * Receives refreshed FCM tokens and keeps them in AppConfig. Uploading the current token happens
 * separately, through sendRegistrationToServer. The upload runs only when the user id, app key and
 * token are all present and no earlier upload has succeeded. Otherwise, or when the server does
 * not report success, a TimerTask retries in a loop with a delay that doubles on each pass. Retry
 * state lives in static fields shared by every call, and tokenSent together with
 * AppConfig.fcmTokenSent ends all the loops once an upload succeeds.
 */
package com.talvonix.android;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FIIDService extends FirebaseMessagingService {
    /**
     * Declared volatile so the retry loops on the Timer threads see the value that the response
     * callback sets.
     */
    private static volatile boolean tokenSent = false;
    private static int initialDelaySeconds = 30;
    /**
     * Each java.util.Timer runs its tasks one at a time on a single thread, so a task that keeps
     * looping holds up later tasks on the same timer. timer serves the not-ready path and
     * failureTimer serves server rejections.
     */
    static final Timer timer = new Timer();
    static final Timer failureTimer = new Timer();
    /**
     * Both delays start at 30 seconds and only ever double (30, 60, 120, 240 and so on). Nothing
     * here resets them, so the growth carries over between calls.
     */
    static int retryDelaySeconds = initialDelaySeconds;
    static int failureDelaySeconds = initialDelaySeconds;
    private static final String TAG = "FIIDService";

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        try {
            // The token is stored, uninstallFlag is set and the config is saved, but nothing is
            // uploaded here. Uploading happens only through sendRegistrationToServer.
            AppConfig.getInstance().fcmToken = refreshedToken;

            TalvoNixLogger.debug(TAG, "onTokenRefresh Refreshed token : " + AppConfig.getInstance().fcmToken);
            AppConfig.getInstance().uninstallFlag = true;
            AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
        } catch (Exception fe) {
            fe.printStackTrace();
            TalvoNixLogger.logException(TAG, "Exception onTokenRefresh", fe);
        }
    }

    /**
     * Uploads the FCM token to the server, or schedules a later retry
     * when the user or app key is not yet known.
     *
     * @param token The new token.
     */
    static void sendRegistrationToServer(final String token) {

        try {

            final String uid = AppConfig.getInstance().userId;
            final String key = AppConfig.getInstance().appKey;
            // All five conditions must hold. Checking both the static flag and the persisted
            // fcmTokenSent keeps a token that was already accepted from being sent again, even
            // after the process restarts.
            if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(AppConfig.getInstance().fcmToken) && !AppConfig.getInstance().fcmTokenSent && !tokenSent) {
                final JSONObject payload = new JSONObject();
                payload.put("user", uid);
                payload.put("token", token);
                payload.put("appkey", key);
                payload.put("version", AppConfig.getInstance().getAppVersion());
                payload.put("versioncode", AppConfig.getInstance().versionCode);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SdkUtils.uploadFcmToken(payload, new ResponseCallback() {
                            @Override
                            public void onResponse(int code, JSONObject response) {
                                TalvoNixLogger.verbose(TAG, "FIIDServerResponse: " + response);
                                TalvoNixLogger.debug(TAG, "FIIDServerStatuscode: " + code);
                                // optBoolean returns false when "success" is missing, so such a
                                // response is treated as a failure and schedules a retry.
                                if (response.optBoolean("success")) {
                                    TalvoNixLogger.debug(TAG, "FCM Token uploaded");
                                    tokenSent = true;
                                    AppConfig.getInstance().fcmTokenSent = true;
                                    AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    // Thread.interrupted clears the current thread's interrupt
                                    // flag, and its return value is discarded.
                                    Thread.interrupted();
                                    SdkUtils.processSetChangeUrl(response);
                                } else {
                                    try {
                                        failureTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Each pass sleeps and then calls
                                                // sendRegistrationToServer again, and that call may
                                                // schedule more tasks itself. The loop ends only
                                                // when tokenSent becomes true.
                                                while (!tokenSent) {

                                                    try {
                                                        Thread.sleep(failureDelaySeconds * 1000L);
                                                        sendRegistrationToServer(AppConfig.getInstance().fcmToken);
                                                    } catch (InterruptedException ie) {
                                                        TalvoNixLogger.error(TAG, "sendRegistrationToServer: " + ie.getMessage());
                                                    }

                                                    // The delay doubles after every pass, including a
                                                    // pass whose sleep was interrupted.
                                                    failureDelaySeconds = failureDelaySeconds * 2;
                                                }
                                            }
                                        }, failureDelaySeconds * 1000);

                                    } catch (Exception e) {
                                        TalvoNixLogger.debug(TAG, "Exception in server recursion " + e.getMessage());
                                    }
                                }
                            }
                        });
                    }
                }).start();
            } else {
                try {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            // The persisted flag is checked too, so a token already sent in an
                            // earlier run does not start this retry loop.
                            if (!tokenSent && !AppConfig.getInstance().fcmTokenSent) {

                                while (!tokenSent) {
                                    try {
                                        Thread.sleep(retryDelaySeconds * 1000L);
                                        sendRegistrationToServer(AppConfig.getInstance().fcmToken);
                                    } catch (InterruptedException ie) {
                                        TalvoNixLogger.error(TAG, "sendRegistrationToServer " + ie.getMessage());
                                    }
                                    retryDelaySeconds = retryDelaySeconds * 2;
                                }
                            }
                        }
                    }, retryDelaySeconds * 1000);
                } catch (Exception e) {
                    TalvoNixLogger.error(TAG, "Upload Fcm token failed: New : " + e.getMessage());
                }
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(TAG, "Upload Fcm token failed: ", e);
        }
    }


}
