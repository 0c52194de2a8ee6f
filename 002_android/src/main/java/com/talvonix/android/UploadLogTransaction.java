/*
 * Sends the analytics records stored on the device to the server and deletes them after a
 * successful reply. process() needs a network and a registered user id; without an id it asks
 * AgentService to start registration instead of uploading. With an id it loads every event,
 * window, session and flow through DBUtils, sends them in one Utils.uploadLog call, and in the
 * callback deletes the lists that were sent and resets the unique-event sets. Calls on one
 * instance run one at a time because the body synchronizes on the instance.
 */
package com.talvonix.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class UploadLogTransaction extends Transaction {

    private String TAG = getClass().getName();

    public UploadLogTransaction(Context context) {
        super(context);
    }

    @Override
    public void process() {
        // Locks this instance so two calls on it cannot load and start uploads at the same moment;
        // separate instances do not share the lock.
        synchronized (this) {
            try {
                if(Utils.hasNetwork(mContext)) {
                    if (TextUtils.isEmpty(Config.getInstance().userId)) {
                        // A registration request goes out only when AgentService reports through
                        // isCanRegister that one may be made; the check and the action use the
                        // same getInstance arguments.
                        if(AgentService.getInstance(mContext, 10).isCanRegister())
                        {
                            AgentService.getInstance(mContext, 10).onAction("com.pepper.android.ACTION_REGISTER_USER");
                            LogUtils.e(TAG, "Registration didn't happen, Try to register again");
                        }
                    } else {
                        // Four event queries are merged into one list, and that same list is later
                        // given to deleteEvents, so the delete targets the rows read here.
                        final List<Event> nonUniqueEvents = DBUtils.getInstance().findAllEvent();
                        final List<Event> uniqueEvents = DBUtils.getInstance().findAllUniqueEvent();
                        final List<Event> uniqueEventsPer = DBUtils.getInstance().findAllUniqueEventPer();
                        final List<Event> uniqueEventsCus = DBUtils.getInstance().findAllUniqueEventCus();
                        final List<Event> events = new ArrayList<>();
                        events.addAll(nonUniqueEvents);
                        events.addAll(uniqueEvents);
                        events.addAll(uniqueEventsPer);
                        events.addAll(uniqueEventsCus);
                        final List<Window> windows = DBUtils.getInstance().findAllWindow();
                        final List<Session> sessions = DBUtils.getInstance().findAllSession();
                        final List<Flow> flows = DBUtils.getInstance().findAllFlow();

                        // The upload is skipped only when all four lists are empty; for example, a
                        // fresh install with no recorded activity sends no request.
                        if ((!events.isEmpty() || !windows.isEmpty() || !sessions.isEmpty() || !flows.isEmpty())) {

                            Utils.uploadLog(mContext, sessions, events, windows, flows, new UploadCallback() {
                                @Override
                                public void onResponse(int statusCode, JSONObject responseBody) {
                                    LogUtils.v(TAG, "Unique Event ServerResponse = " + responseBody);
                                    LogUtils.d(TAG, "Unique Event Statuscode = " + statusCode);

                                    // Here statusCode is only logged and the outcome rests on
                                    // "success" alone; if it is missing or false, nothing is
                                    // deleted and the same records are sent again on the next
                                    // call.
                                    if (responseBody.optBoolean("success")) {
                                        // custom_two is the only Config field refreshed from this
                                        // reply, and an absent or empty value clears it to "".
                                        String custom_two = responseBody.optString("custom_two");
                                        if (!TextUtils.isEmpty(custom_two)) {
                                            Config.getInstance().custom_two = custom_two;
                                            DBUtils.getInstance().saveConfig(Config.getInstance());
                                        } else {

                                            Config.getInstance().custom_two = "";
                                            DBUtils.getInstance().saveConfig(Config.getInstance());
                                        }
                                        LogUtils.v(TAG, "Log Uploaded");
                                        // The lists captured before the upload are passed in,
                                        // rather than a fresh query, so the rows removed are the
                                        // ones that were loaded and sent.
                                        DBUtils.getInstance().deleteEvents(events);
                                        DBUtils.getInstance().deleteWindows(windows);
                                        DBUtils.getInstance().deleteSessions(sessions);
                                        DBUtils.getInstance().deleteFlows(flows);
                                        // The three unique-event categories are reset separately
                                        // from the row deletes above, and only after a successful
                                        // upload.
                                        DBUtils.getInstance().unsetUniqueEvents();
                                        DBUtils.getInstance().unsetUniqueEventsPer();
                                        DBUtils.getInstance().unsetUniqueEventsCus();
                                        Utils.processSetChangeUrl(responseBody);
                                    } else {
                                        Utils.processSetChangeUrl(responseBody);
                                        LogUtils.d(TAG, "Unique Event Log Upload failed");
                                    }
                                }
                            });
                        }
                    }

                }else
                {
                    LogUtils.e(TAG,"Network Unavailable" );
                }
            } catch (Exception ex) {
                LogUtils.e(TAG, "Upload Log Exception = " + ex.getMessage());
            }
        }
    }
}
