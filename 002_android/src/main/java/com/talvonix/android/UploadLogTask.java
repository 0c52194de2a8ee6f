/*
 * Uploads stored analytics records to the server and removes them once the server reports success.
 * execute() checks the network and the user id, collects events of four kinds plus windows,
 * sessions and flows from AgentDatabase, and passes them to SdkUtils.uploadLog. Without a user id
 * it asks TransactionManager to retry registration instead, but only after the install referrer
 * has arrived. On success the reply's custom_two replaces the stored value and the sent records
 * are deleted.
 */
package com.talvonix.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class UploadLogTask extends BaseTask {

    private String tag = UploadLogTask.class.getName();

    public UploadLogTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        // Locks on this task object, so only calls on the same instance are serialized.
        synchronized (this) {
            try {
                if (!SdkUtils.isNetworkConnected(context)) {
                    TalvoNixLogger.error(tag, "Network Unavailable");
                    return;
                }
                String userId = AppConfig.getInstance().userId;
                if (TextUtils.isEmpty(userId)) {
                    // Without a user id nothing is uploaded. Registration is requested again only
                    // if the referrer was received, and the method returns either way.
                    if (TransactionManager.getInstance(context, 10).isInstallReferrerReceived()) {
                        TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
                        TalvoNixLogger.error(tag, "Registration didn't happen, Try to register again");
                    }
                    return;
                }
                List eventData = AgentDatabase.getInstance().findAllEvent();
                List uniqueEventData = AgentDatabase.getInstance().findAllUniqueEvent();
                List uniqueEventPerData = AgentDatabase.getInstance().findAllUniqueEventPer();
                List uniqueEventCusData = AgentDatabase.getInstance().findAllUniqueEventCus();
                // The four event lists are merged into one list so that they are sent, and later
                // deleted, together.
                ArrayList eventRecordDataList = new ArrayList();
                eventRecordDataList.addAll(eventData);
                eventRecordDataList.addAll(uniqueEventData);
                eventRecordDataList.addAll(uniqueEventPerData);
                eventRecordDataList.addAll(uniqueEventCusData);
                List windowData = AgentDatabase.getInstance().findAllWindow();
                List sessionData = AgentDatabase.getInstance().findAllSession();
                List flowData = AgentDatabase.getInstance().findAllFlow();
                // Nothing is sent when every list is empty.
                if (eventRecordDataList.isEmpty() && windowData.isEmpty() && sessionData.isEmpty() && flowData.isEmpty())
                    return;
                SdkUtils.uploadLog(context, sessionData, eventRecordDataList, windowData, flowData,new ResponseCallback() {
                    @Override
                    public void onResponse(int status, JSONObject response) {
                        TalvoNixLogger.verbose(tag, "Unique Event ServerResponse = " + response);
                        TalvoNixLogger.debug(tag, "Unique Event Statuscode = " + status);

                        // A missing or false success flag keeps all records, so they are sent
                        // again on the next upload.
                        if (response.optBoolean("success")) {

                            String custom_two = response.optString("custom_two");

                            if (!TextUtils.isEmpty(custom_two)) {
                                AppConfig.getInstance().customTwo = custom_two;
                                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                            } else  {
                                // An empty or missing custom_two clears the stored value,
                                // including the value RegisterUserTask set.
                                AppConfig.getInstance().customTwo = "";
                                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                            }

                            TalvoNixLogger.verbose(tag, "Log Uploaded");
                            // The lists read before the upload are the ones deleted, so records
                            // stored after that read remain for the next run.
                            AgentDatabase.getInstance().deleteEvents(eventRecordDataList);
                            AgentDatabase.getInstance().deleteWindows(windowData);
                            AgentDatabase.getInstance().deleteSessions(sessionData);
                            AgentDatabase.getInstance().deleteFlows(flowData);
                            // The three unset calls run only after a successful upload.
                            AgentDatabase.getInstance().unsetUniqueEvents();
                            AgentDatabase.getInstance().unsetUniqueEventsPer();
                            AgentDatabase.getInstance().unsetUniqueEventsCus();
                            SdkUtils.processSetChangeUrl(response);


                        } else {
                            SdkUtils.processSetChangeUrl(response);
                            TalvoNixLogger.debug(tag, "Unique Event Log Upload failed");
                        }
                    }
                });

            } catch (Exception e) {
                TalvoNixLogger.error(tag, "Upload Log Exception = " + e.getMessage());
            }
        }

    }
}
