/*
 * Registers this device with the server when no user id is held yet, then copies the server's
 * reply into the shared Config singleton. process() checks connectivity and the stored user id,
 * then hands an UploadCallback to Utils.registerUser, and all further work happens in onResponse.
 * Each field taken from a successful reply is written to Config, and Config is saved through
 * DBUtils.saveConfig straight after, so the stored copy keeps up with every step. After the
 * fields, the device's advertising id may be sent, and the reply is passed to
 * Utils.processSetChangeUrl.
 */
package com.talvonix.android;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One registration attempt, built with a Context that the network check, the registerUser call and
 * SavePref all use.
 */
class RegisterTransaction extends Transaction {
    /**
     * The tag is the runtime class name, so log lines are labelled with the concrete class.
     */
    private String TAG = getClass().getName();
    public RegisterTransaction(Context context) {
        super(context);
    }

    @Override
    public void process() {
        // Catches exceptions raised while checking state and starting the request; whether it also
        // covers the callback depends on whether Utils.registerUser calls it before returning.
        try {
            // Without a network no request is made and nothing is kept for later, so a later call
            // to process() is needed to try again.
            if(Utils.hasNetwork(mContext)) {
                // Registration is skipped when Config already holds a non-empty user id, so calls
                // made after a successful registration send no request.
                if (TextUtils.isEmpty(Config.getInstance().userId)) {
                    LogUtils.v(TAG, "Register user");
                    Utils.registerUser(mContext, new UploadCallback() {
                        @Override
                        public void onResponse(int statusCode, JSONObject responseBody) {
                            LogUtils.v(TAG, "ServerResponse = " + responseBody);
                            LogUtils.d(TAG, "ServerStatuscode = " + statusCode);

                            // Status 0 is the only code that leads to reading the reply fields;
                            // both this branch and the else branch set isfirstlaunch to true and
                            // save it, so the flag is set whether or not registration succeeded.
                            if (statusCode == 0) {
                                Config.getInstance().isfirstlaunch = true;
                                DBUtils.getInstance().saveConfig(Config.getInstance());
                                // If "success" is missing or false, no attribution field is
                                // touched, userId included, so the next process() call registers
                                // again.
                                if (responseBody.optBoolean("success")) {
                                    // The opt getters never throw: a missing string key gives ""
                                    // and a missing int key gives 0, which is why the has() checks
                                    // below are used to tell a missing key from a real 0.
                                    String userId = responseBody.optString("userId");
                                    String advertisingId = responseBody.optString("advertisingId");
                                    int paid = responseBody.optInt("paid");
                                    int campaignId = responseBody.optInt("campaignId");
                                    int channelId = responseBody.optInt("channelId");
                                    String camp_name = responseBody.optString("name");
                                    String clickId = responseBody.optString("clickId");
                                    responseBody.optString("channel");
                                    int isFraud = responseBody.optInt("isFraud");
                                    String fingerprintId = responseBody.optString("fingerprintId");
                                    String publisher = responseBody.optString("publisher");
                                    String custom_one = responseBody.optString("custom_one");
                                    String custom_two = responseBody.optString("custom_two");
                                    String custom_three = responseBody.optString("custom_three");
                                    String custom_four = responseBody.optString("custom_four");
                                    String custom_five = responseBody.optString("custom_five");
                                    int reinstall = responseBody.optInt("reinstall");
                                    String assists = responseBody.optString("assists");


                                    // Only a non-empty userId is stored, both in Config and in the
                                    // private preferences file through SavePref; an empty one
                                    // leaves the device unregistered.
                                    if (!TextUtils.isEmpty(userId)) {
                                        Config.getInstance().userId = userId;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                        LogUtils.d(TAG, "Initialized UserId = " + userId);
                                        SavePref savePref = new SavePref(mContext);
                                        savePref.saveTalvoNixUserId(userId);
                                    }
                                    // Presence decides, not the value: {"channelId":0} stores 0,
                                    // while a reply without the key stores -1, so -1 marks "not
                                    // sent". String.valueOf of a string literal simply returns the
                                    // literal.
                                    if (responseBody.has(String.valueOf("channelId"))) {
                                        Config.getInstance().channelId = channelId;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {
                                        Config.getInstance().channelId = -1;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }

                                    // campaignId follows the same rule as channelId, with -1 when
                                    // the key is absent.
                                    if (responseBody.has(String.valueOf("campaignId"))) {
                                        Config.getInstance().campaignId = campaignId;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());

                                    } else {
                                        Config.getInstance().campaignId = -1;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    // The same presence rule applies to paid: "paid":1 stores 1,
                                    // and a reply without the key stores -1.
                                    if (responseBody.has(String.valueOf("paid"))) {
                                        Config.getInstance().paid = paid;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {
                                        Config.getInstance().paid = -1;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    // String fields are tested for emptiness rather than presence,
                                    // so a missing key and "" both store "", replacing any earlier
                                    // value.
                                    if (!TextUtils.isEmpty(clickId)) {
                                        Config.getInstance().clickId = clickId;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {

                                        Config.getInstance().clickId = "";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(camp_name)) {
                                        Config.getInstance().name = camp_name;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {

                                        Config.getInstance().name = "";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    // The five custom fields are each handled alone in the same
                                    // way: a non-empty value is kept, and anything else clears the
                                    // field to "".
                                    if (!TextUtils.isEmpty(custom_one)) {
                                        Config.getInstance().custom_one = custom_one;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {

                                        Config.getInstance().custom_one = "";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(custom_two)) {
                                        Config.getInstance().custom_two = custom_two;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {

                                        Config.getInstance().custom_two = "";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(custom_three)) {
                                        Config.getInstance().custom_three = custom_three;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {

                                        Config.getInstance().custom_three = "";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(custom_four)) {
                                        Config.getInstance().custom_four = custom_four;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {

                                        Config.getInstance().custom_four = "";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(custom_five)) {
                                        Config.getInstance().custom_five = custom_five;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {

                                        Config.getInstance().custom_five = "";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }

                                    // When the key is absent, isFraud falls back to 0, not -1 as
                                    // the other integer fields here do.
                                    if (responseBody.has(String.valueOf("isFraud"))) {
                                        Config.getInstance().isFraud = isFraud;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {
                                        Config.getInstance().isFraud = 0;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    // fingerprintId and publisher follow the string rule: empty or
                                    // missing becomes "".
                                    if (!TextUtils.isEmpty(fingerprintId)) {
                                        Config.getInstance().fingerprintId = fingerprintId;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {
                                        Config.getInstance().fingerprintId = "";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(publisher)) {
                                        Config.getInstance().publisher = publisher;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {
                                        Config.getInstance().publisher = "";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    // reinstall takes -1 when the key is absent, like channelId,
                                    // campaignId and paid.
                                    if (responseBody.has(String.valueOf("reinstall"))) {
                                        Config.getInstance().reinstall = reinstall;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {
                                        Config.getInstance().reinstall = -1;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(assists)) {
                                        Config.getInstance().assists = assists;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    } else {
                                        Config.getInstance().assists = "";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    // When the server sent no advertisingId, the device's own is
                                    // looked up and, if found, sent; when the server already has
                                    // one, only a log line is written.
                                    if (TextUtils.isEmpty(advertisingId)) {
                                        // The next line reads the result from Config.advertisingID
                                        // rather than from a return value, so this lookup must
                                        // fill Config before the check runs.
                                        Utils.getGoogleAdvertisingtID(mContext);
                                        if (!TextUtils.isEmpty(Config.getInstance().advertisingID)) {
                                            Utils.sendGaidToServer(Config.getInstance().advertisingID);
                                        } else {
                                            LogUtils.d(TAG, "Register advertisingId Config is empty =" + Config.getInstance().advertisingID);
                                        }
                                    } else {
                                        LogUtils.d(TAG, "Register advertisingId is empty =" + advertisingId);
                                    }
                                    // The reply reaches processSetChangeUrl after a success and
                                    // after a non-zero status, but not when the status is 0 and
                                    // success is false.
                                    Utils.processSetChangeUrl(responseBody);
                                } else {
                                    LogUtils.d(TAG, "Register Response is not success");
                                }
                            } else {
                                // On a non-zero status no reply field is stored; only the
                                // change-url handling and the isfirstlaunch flag are applied.
                                Utils.processSetChangeUrl(responseBody);
                                LogUtils.d(TAG, "Register Status Code not 0");
                                Config.getInstance().isfirstlaunch = true;
                                DBUtils.getInstance().saveConfig(Config.getInstance());
                            }
                        }
                    });
                }
            }else
            {
                LogUtils.e(TAG,"Register Network Unavailable");
            }

        } catch (Exception ex) {
            // Only the exception's message is logged, at debug level.
            LogUtils.d(TAG, "Register Exception = " + ex.getMessage());
        }
    }
}
