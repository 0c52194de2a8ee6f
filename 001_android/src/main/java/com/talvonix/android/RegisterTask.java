/*
 * Sends one registration request when the network is up and no userId is stored, then handles the
 * response in a callback. A successful response may carry a userId, which is written into
 * AppConfig and persisted, and an advertisingId; when that id is missing, a local one is fetched
 * and reported. Every failure path only logs.
 */
package com.talvonix.android;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Registers the device only when no userId is stored yet; a failed attempt is not retried here.
 */
class RegisterTask extends BaseTask {
    public RegisterTask(Context context) {
        super(context);
    }

    /**
     * Does nothing when a userId already exists; with no network it only logs a warning, so a
     * caller gets no signal that registration was skipped.
     */
    public void start() {
        try{
            if (SdkUtils.isNetworkConnected(context)) {
                if (TextUtils.isEmpty(AppConfig.getInstance().userId)) {
                    Logger.info("register user");
                    SdkUtils.registerUser(context, new ResponseCallback() {
                        public void onResponse(int statusCode, JSONObject response) {
                            Logger.info("ServerResponse:-----------"+response);
                            Logger.info("ServerStatuscode:--------"+statusCode);
                            // Only statusCode 0 combined with a true "success" field counts as
                            // success; any other status, or success false, only logs a message.
                            if (statusCode == 0) {
                                if (response.optBoolean("success")) {
                                    // org.json's optString returns an empty string for a missing
                                    // key, so an absent userId or advertisingId becomes "" and
                                    // falls into the empty-string branches below.
                                    String userId = response.optString("userId");
                                    String advertisingId = response.optString("advertisingId");
                                    // userId is saved only when non-empty, so an empty
                                    // one causes registration to run again on the next start.
                                    if (!TextUtils.isEmpty(userId)) {
                                        AppConfig.getInstance().userId = userId;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                        Logger.info("PAgent initialized userId = " + userId);

                                    }
                                    // When the response has no advertisingId, one is fetched
                                    // locally and an update is sent, but only if an advertisingId is
                                    // already set.
                                    if(TextUtils.isEmpty(advertisingId)){
                                        // The check that follows reads AppConfig.advertisingId as
                                        // it is at that moment, so whatever fetchAdvertisingId has
                                        // set by then decides whether sendGaidUpdate runs.
                                        SdkUtils.fetchAdvertisingId(context);
                                        if(!TextUtils.isEmpty(AppConfig.getInstance().advertisingId))
                                        {
                                            SdkUtils.sendGaidUpdate(AppConfig.getInstance().advertisingId);

                                        }
                                        else{
                                            Logger.info("Register----advertisingId-------ELSE--------CALL--------RUN---"+AppConfig.getInstance().advertisingId);
                                        }



                                    }else{
                                        Logger.info("Register----advertisingId-------else--------CALL-----------"+advertisingId);
                                    }
                                } else {
                                    Logger.info("failed to init PAgent");
                                }
                            } else {
                                Logger.info("failed to init PAgent due to status code");
                            }
                        }
                    });
                }
            } else {
                Logger.warn("network unavailable");
            }
        }
        catch (Exception e)
        {
            // Only exceptions thrown by start's own code land here, and only their message is
            // logged, at info level.
            Logger.info("Register_Exception"+e.getMessage());
        }

    }
}
