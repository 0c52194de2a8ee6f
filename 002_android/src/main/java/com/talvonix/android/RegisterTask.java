/*
 * Registers the user with the server once, when a network connection exists and no userId is
 * stored yet, and copies the returned fields into the shared SdkConfig singleton. Task supplies
 * the Context, PepperUtil sends the request and calls back through ResponseListener, and all
 * handling of the outcome happens inside that callback. When the response carries no advertising
 * id, one is fetched on the device and uploaded.
 */
package com.talvonix.android;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

class RegisterTask extends Task {

    /**Creates a new instance of {@link RegisterTask}.
     * @param context {@link Context} of the application*/
    public RegisterTask(Context context) {
        super(context);
    }

    @Override
    public void perform() {
        // Only exceptions thrown while perform() itself runs are caught here; if the listener
        // below is invoked later, for example from another thread, anything it throws escapes this
        // handler.
        try {
            if (PepperUtil.isNetworkConnected(context)) {
                // Registration runs only while userId is empty, so once a userId has been saved
                // every later perform() does nothing and logs nothing.
                if (TextUtils.isEmpty(SdkConfig.getInstance().userId)) {
                    Logger.logDebug("register user");
                    PepperUtil.registerUser(context, new ResponseListener() {
                        @Override
                        public void onResponse(int statusCode, JSONObject result) {
                            Logger.logDebug("ServerResponse:-----------" + result);
                            Logger.logDebug("ServerStatuscode:--------" + statusCode);
                            // Only status code 0 leads to the body being read; any other code is
                            // logged and SdkConfig is left untouched.
                            if (statusCode == 0) {
                                // optBoolean yields false when "success" is missing or not a
                                // boolean, so such a body is treated as a failed registration.
                                if (result.optBoolean("success")) {
                                    // The opt getters never throw: a missing string key gives ""
                                    // and a missing int key gives 0, which is why the numeric
                                    // fields below are also tested with has().
                                    String userId = result.optString("userId");
                                    String advertId = result.optString("advertisingId");
                                    int paid = result.optInt("paid");
                                    int campaignId = result.optInt("campaignId");
                                    int channelId = result.optInt("channelId");
                                    String campaignName = result.optString("name");
                                    String clickId = result.optString("clickId");
                                    String customOne = result.optString("custom_one");
                                    String customTwo = result.optString("custom_two");
                                    String customThree = result.optString("custom_three");
                                    String customFour = result.optString("custom_four");
                                    String customFive = result.optString("custom_five");

                                    // An empty userId leaves the stored one empty, so the next
                                    // perform() will register again, while the other fields below
                                    // are still applied from this response.
                                    if (!TextUtils.isEmpty(userId)) {
                                        SdkConfig.getInstance().userId = userId;
                                        // Every assignment in this callback is followed by saving
                                        // the whole SdkConfig, so fields set before a later
                                        // exception are already persisted.
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                        Logger.logDebug("PAgent initialized userId = " + userId);
                                    }
                                    // has() separates an absent key from an explicit zero:
                                    // {"channelId":0} stores 0, whereas a body without the key
                                    // stores -1.
                                    if (result.has("channelId")) {
                                        SdkConfig.getInstance().channelId = channelId;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().channelId = -1;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    // Same rule as channelId: an absent key stores -1, a present
                                    // key stores optInt's value, which is 0 if it cannot be read
                                    // as a number.
                                    if (result.has("campaignId")) {
                                        SdkConfig.getInstance().campaignId = campaignId;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().campaignId = -1;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (result.has("paid")) {
                                        SdkConfig.getInstance().paid = paid;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().paid = -1;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    // For the string fields a missing key and an empty value both
                                    // end up as "", so values from any earlier registration are
                                    // cleared rather than kept.
                                    if (!TextUtils.isEmpty(clickId)) {
                                        SdkConfig.getInstance().clickId = clickId;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().clickId ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(campaignName)) {
                                        SdkConfig.getInstance().campaignName =campaignName ;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().campaignName ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    // The five custom fields are copied the same way from the keys
                                    // custom_one to custom_five.
                                    if (!TextUtils.isEmpty(customOne)) {
                                        SdkConfig.getInstance().customOne =customOne ;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().customOne ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(customTwo)) {
                                        SdkConfig.getInstance().customTwo =customTwo ;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().customTwo ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(customThree)) {
                                        SdkConfig.getInstance().customThree =customThree ;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().customThree ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(customFour)) {
                                        SdkConfig.getInstance().customFour =customFour ;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().customFour ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(customFive)) {
                                        SdkConfig.getInstance().customFive = customFive;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().customFive ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    // When the server returns no advertisingId, the id is fetched
                                    // on the device and uploaded, but only if
                                    // SdkConfig.advertisingId is already non-empty when
                                    // fetchGoogleAdId returns; otherwise the attempt is just
                                    // logged.
                                    if (TextUtils.isEmpty(advertId)) {
                                        PepperUtil.fetchGoogleAdId(context);
                                        if (!TextUtils.isEmpty(SdkConfig.getInstance().advertisingId)) {
                                            PepperUtil.uploadGaid(SdkConfig.getInstance().advertisingId);
                                        }else {
                                            Logger.logDebug("Register----advertisingId-------ELSE--------CALL--------RUN---" + SdkConfig.getInstance().advertisingId);
                                        }
                                    } else {
                                        // The server already holds an advertising id, so no fetch
                                        // or upload happens; advertId is only logged, not stored.
                                        Logger.logDebug("Register----advertisingId-------else--------CALL-----------" + advertId);
                                    }
                                } else {
                                    Logger.logDebug("failed to init PAgent");
                                }
                            } else {
                                Logger.logDebug("failed to init PAgent due to status code");
                            }
                        }
                    });
                }
            } else {
                // Without a connection nothing is retried from here; the user stays unregistered
                // until perform() is called again.
                Logger.logError("network unavailable");
            }
        } catch (Exception e) {
            // Failures are reduced to a debug log with the exception message, and perform()
            // returns normally to its caller.
            Logger.logDebug("Register_Exception" + e.getMessage());
        }
    }
}
