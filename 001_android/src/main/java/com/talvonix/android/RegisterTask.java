package com.talvonix.android;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Registers the device only when no deviceId is stored yet; a failed attempt is not retried here.
 */
class RegisterTask extends BaseModule {
    public RegisterTask(Context context) {
        super(context);
    }

    public void start() {
        try{
            if (TalvonixUtil.isNetworkConnected(context)) {
                if (TextUtils.isEmpty(AgentConfig.getInstance().deviceId)) {
                    Logger.info("register user");
                    TalvonixUtil.registerUser(context, new ResponseCallback() {
                        public void onResponse(int statusCode, JSONObject response) {
                            Logger.info("ServerResponse:-----------"+response);
                            Logger.info("ServerStatuscode:--------"+statusCode);
                            // This callback treats status code 0 as the only success code.
                            if (statusCode == 0) {
                                if (response.optBoolean("success")) {
                                    String userId = response.optString("userId");
                                    String advertisingId = response.optString("advertisingId");
                                    // deviceId is saved only for a non-empty userId, so an empty
                                    // one causes registration to run again on the next start.
                                    if (!TextUtils.isEmpty(userId)) {
                                        AgentConfig.getInstance().deviceId = userId;
                                        AgentDatabase.getInstance().saveConfig(AgentConfig.getInstance());
                                        Logger.info("PAgent initialized userId = " + userId);

                                    }
                                    // When the response has no advertisingId, one is fetched
                                    // locally and an update is sent, but only if a sessionId is
                                    // already set.
                                    if(TextUtils.isEmpty(advertisingId)){
                                        TalvonixUtil.fetchAdvertisingId(context);
                                        if(!TextUtils.isEmpty(AgentConfig.getInstance().sessionId))
                                        {
                                            TalvonixUtil.sendGaidUpdate(AgentConfig.getInstance().sessionId);

                                        }
                                        else{
                                            Logger.info("Register----advertisingId-------ELSE--------CALL--------RUN---"+AgentConfig.getInstance().sessionId);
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
            Logger.info("Register_Exception"+e.getMessage());
        }

    }
}
