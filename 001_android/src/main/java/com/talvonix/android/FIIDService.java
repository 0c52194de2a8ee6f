package com.talvonix.android;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FIIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FIIDService";
    private static volatile boolean senfcmdata = false;
    private static String tkn = "";
    private static int fcm_initial_time = 30;
    private static int fcm_initial_timeelse = 30;
    static int fcm_final_time;


    @Override
    public void onTokenRefresh() {
        try {
            SdkState.getInstance().pushToken = FirebaseInstanceId.getInstance().getToken();
            AppLogger.log("onTokenRefresh Refreshed token : " + SdkState.getInstance().pushToken);
            SdkState.getInstance().tokenChanged = true;

            SessionStore.getInstance().save(SdkState.getInstance());

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log("Exception onTokenRefresh" + e);
        }

    }

    static void sendRegistrationToServer(final String token) {
        try {
            final String deviceId = SdkState.getInstance().deviceId;
            final String appKey = SdkState.getInstance().appKey;
            if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(SdkState.getInstance().pushToken) && !SdkState.getInstance().sessionActive && senfcmdata == false) {
                AppLogger.debug("If---------------call ----------------");
                JSONObject data = new JSONObject();
                data.put("user", deviceId);
                data.put("token", token);
                data.put("appkey", appKey);

                ServerApi.uploadFcmToken(data, new ResponseCallback() {
                    @Override
                    public void onResponse(int statusCode, JSONObject response) {
                        AppLogger.log("FIIDServerResponse:-----------" + response);
                        AppLogger.log("FIIDServerStatuscode:--------" + statusCode);
                        if (response.optBoolean("success")) {
                            AppLogger.log("FCM Token uploaded");
                            senfcmdata = true;
                            SdkState.getInstance().sessionActive = true;
                        } else {
                            try {
                                // One retry per failure; a failed retry schedules the next one.
                                for (int a = 0; a < 5; a++) {
                                    fcm_initial_time = fcm_initial_time * 2;
                                    final int finalpermission = fcm_initial_time;
                                    if (a == 1) {
                                        break;
                                    } else {
                                        final Timer timer = new Timer();

                                        TimerTask timerTask = new TimerTask() {
                                            @Override
                                            public void run() {
                                                timer.cancel();
                                                sendRegistrationToServer(SdkState.getInstance().pushToken);
                                                AppLogger.log("token upload failed false");
                                            }
                                        };
                                        timer.schedule(timerTask, finalpermission * 1000);// delay in seconds

                                    }
                                }

                            } catch (Exception e) {

                            }
                            fcm_initial_time = 30;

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
                            if (senfcmdata == false && SdkState.getInstance().sessionActive == false) {

                                SdkState.getInstance().pushToken = FirebaseInstanceId.getInstance().getToken();
                                SdkState.getInstance().tokenChanged = true;

                                SessionStore.getInstance().save(SdkState.getInstance());

                                sendRegistrationToServer(SdkState.getInstance().pushToken);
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
