/*
 * Registers the device with the server when AppConfig has no user id yet, then copies the server's
 * reply into the AppConfig singleton. execute() checks the network, calls SdkUtils.registerUser
 * and handles the reply in a ResponseCallback, saving the config through AgentDatabase after each
 * change. Numeric fields missing from the reply are set to -1 (isFraud to 0), and empty string
 * fields other than userId are set to "", so old values are replaced rather than kept. When the
 * reply has no advertising id, one is fetched and sent on.
 */
package com.talvonix.android;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

class RegisterUserTask extends BaseTask {

    private String tag = RegisterUserTask.class.getName();

    public RegisterUserTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        try {
            // With no network the task only logs and ends, and nothing is queued. UploadLogTask
            // asks for registration again later, once the install referrer has been received.
            if (!SdkUtils.isNetworkConnected(context)) {
                TalvoNixLogger.error(tag, "Register Network Unavailable");
            } else {
                String userId = AppConfig.getInstance().userId;

                // Registration runs only while no user id is stored; once one is saved, execute()
                // does nothing.
                if (TextUtils.isEmpty(userId)) {
                    TalvoNixLogger.verbose(tag, "Register user");
                    // The callback receives the status code and the parsed reply. All state
                    // changes happen inside it, not in execute() itself.
                    SdkUtils.registerUser(context, new ResponseCallback() {
                        // A status of 0 leads to a check of the body's success flag; any other
                        // status only processes the change-url data and marks first launch.
                        @Override
                        public void onResponse(int status, JSONObject response) {
                            TalvoNixLogger.verbose(tag, "ServerResponse = "  + response);
                            TalvoNixLogger.debug(tag, "ServerStatuscode = " + status);

                            // Both status branches set isFirstLaunch to true and save the config.
                            if (status == 0) {
                                // This is set before success is checked, so a status 0 reply
                                // without success also leaves it true.
                                AppConfig.getInstance().isFirstLaunch = true;
                                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());

                                // success is read with optBoolean, so a missing or non-boolean
                                // value counts as false and no fields are copied.
                                if (response.optBoolean("success")) {

                                    // optString and optInt return "" and 0 for a missing key, so
                                    // the code below uses has() for the numbers to tell a missing
                                    // key from a real 0.
                                    String userId = response.optString("userId");
                                    String advertisingId = response.optString("advertisingId");
                                    int paid = response.optInt("paid");
                                    int campaignId = response.optInt("campaignId");
                                    int channelId = response.optInt("channelId");
                                    String name = response.optString("name");
                                    String clickId = response.optString("clickId");
                                    String channel = response.optString("channel");
                                    int isFraud = response.optInt("isFraud");
                                    String fingerprintId = response.optString("fingerprintId");
                                    String publisher = response.optString("publisher");

                                    String custom_one = response.optString("custom_one");
                                    // custom_two is a fixed value, not read from the response.
                                    // UploadLogTask later replaces customTwo with the server's
                                    // custom_two.
                                    String custom_two = "0,2,3,4";
                                    String custom_three = response.optString("custom_three");
                                    String custom_four = response.optString("custom_four");
                                    String custom_five = response.optString("custom_five");
                                    int reinstall = response.optInt("reinstall");
                                    String assists = response.optString("assists");

                                    // An empty user id is ignored, so the config and the "uid"
                                    // preference keep their previous value and the next execute()
                                    // tries to register again.
                                    if (!TextUtils.isEmpty(userId)) {
                                        AppConfig.getInstance().userId = userId;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                        TalvoNixLogger.debug(tag, "Initialized UserId = " + userId);
                                        // The user id also goes into SharedPreferences under "uid"
                                        // through a new PrefsWriter, which commits it
                                        // synchronously.
                                        new PrefsWriter(context).saveTalvoNixUserId(userId);
                                    }

                                    // Example: a reply of {"success":true} without channelId
                                    // stores -1, while {"channelId":0} stores 0; optInt alone
                                    // would give 0 in both cases.
                                    if (response.has("channelId")){
                                        AppConfig.getInstance().channelId = channelId;
                                        // saveConfig runs after every single field change, so an
                                        // exception partway through leaves the fields set before
                                        // it already persisted.
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else{
                                        AppConfig.getInstance().channelId = -1;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }


                                    if (response.has("campaignId")){
                                        AppConfig.getInstance().campaignId = campaignId;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else{
                                        AppConfig.getInstance().campaignId = -1;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    if (response.has("paid")){
                                        AppConfig.getInstance().paid = paid;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else{
                                        AppConfig.getInstance().paid = -1;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    // For strings, an empty value and a missing key both give "",
                                    // which replaces whatever the config held before.
                                    if (!TextUtils.isEmpty(clickId)) {
                                        AppConfig.getInstance().clickId = clickId;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else {
                                        AppConfig.getInstance().clickId = "";
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    if (!TextUtils.isEmpty(name)) {
                                        AppConfig.getInstance().campaignName = name;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else  {
                                        AppConfig.getInstance().campaignName = "";
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    if (!TextUtils.isEmpty(custom_one)) {
                                        AppConfig.getInstance().customOne = custom_one;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else  {
                                        AppConfig.getInstance().customOne = "";
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    // Since custom_two is a non-empty constant, the else branch is
                                    // never taken here.
                                    if (!TextUtils.isEmpty(custom_two)) {
                                        AppConfig.getInstance().customTwo = custom_two;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else  {
                                        AppConfig.getInstance().customTwo = "";
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    if (!TextUtils.isEmpty(custom_three)) {
                                        AppConfig.getInstance().customThree = custom_three;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else  {
                                        AppConfig.getInstance().customThree = "";
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    if (!TextUtils.isEmpty(custom_four)) {
                                        AppConfig.getInstance().customFour = custom_four;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else  {
                                        AppConfig.getInstance().customFour = "";
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    if (!TextUtils.isEmpty(custom_five)) {
                                        AppConfig.getInstance().customFive = custom_five;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else  {
                                        AppConfig.getInstance().customFive = "";
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    // A missing isFraud defaults to 0, unlike the other numeric
                                    // fields, which default to -1.
                                    if (response.has("isFraud")){
                                        AppConfig.getInstance().isFraud = isFraud;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else{
                                        AppConfig.getInstance().isFraud = 0;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    if (!TextUtils.isEmpty(fingerprintId)) {
                                        AppConfig.getInstance().fingerprintId = fingerprintId;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else  {
                                        AppConfig.getInstance().fingerprintId = "";
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    if (!TextUtils.isEmpty(publisher)) {
                                        AppConfig.getInstance().publisher = publisher;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else  {
                                        AppConfig.getInstance().publisher = "";
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    // reinstall follows the channelId rule and is -1 when absent.
                                    if (response.has("reinstall")){
                                        AppConfig.getInstance().reinstall = reinstall;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else{
                                        AppConfig.getInstance().reinstall = -1;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    // assists is stored as the raw string from the reply, without
                                    // parsing.
                                    if (!TextUtils.isEmpty(assists)) {
                                        AppConfig.getInstance().assists = assists;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else  {
                                        AppConfig.getInstance().assists = "";
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    // The reply's "channel" key fills channelName, while "name"
                                    // above fills campaignName.
                                    if (!TextUtils.isEmpty(channel)) {
                                        AppConfig.getInstance().channelName = channel;
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    } else   {
                                        AppConfig.getInstance().channelName = "";
                                        AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                                    }

                                    // The advertising id is fetched only when the server returned
                                    // none. Sending it also requires a non-empty advertisingId.
                                    if (TextUtils.isEmpty(advertisingId)) {
                                        // The check below reads AppConfig.advertisingId after the
                                        // fetch call returns; if the fetch has not filled it by
                                        // then, nothing is sent and only a debug line is logged.
                                        SdkUtils.fetchAdvertisingId(context);
                                        if (!TextUtils.isEmpty(AppConfig.getInstance().advertisingId)) {
                                            // Sending happens only on this path. A non-empty
                                            // advertisingId from the reply is not stored in
                                            // AppConfig by this method.
                                            SdkUtils.sendGaidToServer(AppConfig.getInstance().advertisingId);
                                        } else {
                                            TalvoNixLogger.debug(tag, "Register advertisingId Config is empty =" + AppConfig.getInstance().advertisingId);
                                        }
                                    } else {
                                        TalvoNixLogger.debug(tag, "Register advertisingId is empty =" + advertisingId);
                                    }
                                    // processSetChangeUrl runs after all fields are stored. It is
                                    // not called when the status is 0 but success is false.
                                    SdkUtils.processSetChangeUrl(response);

                                } else {
                                    TalvoNixLogger.debug(tag, "Register Response is not success");
                                }
                            } else {
                                // A non-zero status skips all field copying, so the config keeps
                                // its earlier values apart from isFirstLaunch.
                                SdkUtils.processSetChangeUrl(response);
                                TalvoNixLogger.debug(tag, "Register Status Code not 0");
                                AppConfig.getInstance().isFirstLaunch = true;
                                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Only exceptions thrown before registerUser returns reach this catch; the callback's
            // own exceptions reach it only if registerUser runs the callback synchronously.
            TalvoNixLogger.debug(tag, "Register Exception = " + e.getMessage());
        }
    }
}
