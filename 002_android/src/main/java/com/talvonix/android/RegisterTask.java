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
        try {
            if (PepperUtil.isNetworkConnected(context)) {
                if (TextUtils.isEmpty(SdkConfig.getInstance().userId)) {
                    Logger.logDebug("register user");
                    PepperUtil.registerUser(context, new ResponseListener() {
                        @Override
                        public void onResponse(int statusCode, JSONObject result) {
                            Logger.logDebug("ServerResponse:-----------" + result);
                            Logger.logDebug("ServerStatuscode:--------" + statusCode);
                            if (statusCode == 0) {
                                if (result.optBoolean("success")) {
                                    String userId = result.optString("userId");
                                    String advertId = result.optString("advertisingId");
                                    int Pstatus = result.optInt("paid");
                                    int Cstatus = result.optInt("campaignId");
                                    int Chttp = result.optInt("channelId");
                                    String sesstoken = result.optString("name");
                                    String cuslastEvent = result.optString("clickId");
                                    String cusLastEvents = result.optString("channel");
                                    String cusOsV = result.optString("custom_one");
                                    String cusBrand = result.optString("custom_two");
                                    String cusLang = result.optString("custom_three");
                                    String cusMcc = result.optString("custom_four");
                                    String cusMnc = result.optString("custom_five");

                                    if (!TextUtils.isEmpty(userId)) {
                                        SdkConfig.getInstance().userId = userId;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                        Logger.logDebug("PAgent initialized userId = " + userId);
                                    }
                                    if (result.has("channelId")) {
                                        SdkConfig.getInstance().lastHttpCode = Chttp;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().lastHttpCode = -1;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (result.has("campaignId")) {
                                        SdkConfig.getInstance().lastStatus = Cstatus;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().lastStatus = -1;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (result.has("paid")) {
                                        SdkConfig.getInstance().retryLimit = Pstatus;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().retryLimit = -1;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(cuslastEvent)) {
                                        SdkConfig.getInstance().lastEvent = cuslastEvent;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().lastEvent ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(sesstoken)) {
                                        SdkConfig.getInstance().sessionToken =sesstoken ;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().sessionToken ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(cusOsV)) {
                                        SdkConfig.getInstance().osVersion =cusOsV ;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().osVersion ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(cusBrand)) {
                                        SdkConfig.getInstance().brand =cusBrand ;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().brand ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(cusLang)) {
                                        SdkConfig.getInstance().language =cusLang ;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().language ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(cusMcc)) {
                                        SdkConfig.getInstance().mcc =cusMcc ;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().mcc ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(cusMnc)) {
                                        SdkConfig.getInstance().mnc = cusMnc;
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }else {
                                        SdkConfig.getInstance().mnc ="";
                                        AgentDatabase.getInstance().saveConfig(SdkConfig.getInstance());
                                    }
                                    if (TextUtils.isEmpty(advertId)) {
                                        PepperUtil.fetchGoogleAdId(context);
                                        if (!TextUtils.isEmpty(SdkConfig.getInstance().appKey)) {
                                            PepperUtil.uploadGaid(SdkConfig.getInstance().appKey);
                                        }else {
                                            Logger.logDebug("Register----advertisingId-------ELSE--------CALL--------RUN---" + SdkConfig.getInstance().appKey);
                                        }
                                    } else {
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
                Logger.logError("network unavailable");
            }
        } catch (Exception e) {
            Logger.logDebug("Register_Exception" + e.getMessage());
        }
    }
}
