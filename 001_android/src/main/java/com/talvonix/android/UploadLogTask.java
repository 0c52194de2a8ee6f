/*
 * Collects all buffered records from AgentDatabase (four kinds of events, page windows, sessions
 * and flows) and sends them in one report through SdkUtils.uploadReport. On a response whose
 * "success" is true, the same collected records are deleted, the unique-event tables are reset and
 * any "set" directives in the response are applied. Without a userId, no upload happens; the task
 * instead asks TransactionManager to register, but only once a referrer has been received.
 */
package com.talvonix.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class UploadLogTask extends BaseTask {
    public UploadLogTask(Context context) {
        super(context);
    }

    /**
     * Applies the "set" directives of the response: upload url and blocked events
     * @param json from Response json
     */
    private void applyDirectives(JSONObject json) {
        // Each array item is a key=value string; only the keys log_upload_url and blockEvent are
        // acted on, and any other item is ignored.
        try {
            if (json.has("set")) {
                Logger.info("found set directive ");
                JSONArray arr = json.getJSONArray("set");
                if (arr.length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                        String set = arr.getString(i);
                        Logger.info(set);
                        // Only items that split into exactly two parts are used, so an item with
                        // no "=" or with "=" inside its value is skipped.
                        String[] chunk = set.split("=");
                        if (chunk.length == 2) {
                            if ("log_upload_url".equals(chunk[0])) {
                                Logger.info("update log_upload_url to " + chunk[1]);
                                // The new upload address is kept in the logUploadUrl field and
                                // persisted at once.
                                AppConfig.getInstance().logUploadUrl = chunk[1];
                                AgentDatabase.getInstance().saveConfig(AppConfig.getInstance());
                            }
                            if("blockEvent".equals(chunk[0]))
                            {
                                Logger.info("update block event to" + chunk[1]);
                                // Example: "blockEvent=a, b" yields "a" and " b", which are
                                // trimmed to a and b. Names already in the list are not added
                                // again, and entries are never removed here.
                                String[] eventSplit = chunk[1].toString().split(",");
                                for(int i1 = 0 ;i1 < eventSplit.length; i1++)
                                {
                                    if(!AppConfig.getInstance().blockedEvents.contains(eventSplit[i1].trim())) {
                                        // Unlike the upload url, blockedEvents is changed only in
                                        // memory here; no saveConfig call follows.
                                        AppConfig.getInstance().blockedEvents.add(eventSplit[i1].trim());
                                    }
                                }

                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            // An exception stops processing of the remaining items, while directives applied
            // before it stay in effect.
            Logger.error("fail to process set directive", e);
        }

    }

    public void start() {
        // The lock covers only this instance's start body, so two start calls on the same task do
        // not read and send records at the same time.
        synchronized (this)
        {
            try{
                if (SdkUtils.isNetworkConnected(context)) {
                    if (TextUtils.isEmpty(AppConfig.getInstance().userId)) {
                        // Without a userId nothing is uploaded; registration is retried only
                        // once the referrer has been received.
                        if(TransactionManager.getInstance(context, 10).isReferrerReceived()) {
                            TransactionManager.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
                            Logger.warn("PAgent didn't initialized, try to register again.");
                        }
                    } else {
                        final List<Event> allEvents =  AgentDatabase.getInstance().getAllEvents();
                        final List<Event> uniqueEvents =  AgentDatabase.getInstance().getUniqueEvents();
                        final List<Event> uniquePerEvents =  AgentDatabase.getInstance().getUniquePerEvents();
                        final List<Event> customUniqueEvents =  AgentDatabase.getInstance().getCustomUniqueEvents();
                        // Merging the four event lists means a single deleteEvents call on success
                        // covers every kind that was sent.
                        final List<Event> eventsToUpload = new ArrayList<Event>();
                        eventsToUpload.addAll(allEvents);
                        eventsToUpload.addAll(uniqueEvents);
                        eventsToUpload.addAll(uniquePerEvents);
                        eventsToUpload.addAll(customUniqueEvents);
                        final List<SessionRecord> windows = AgentDatabase.getInstance().getAllWindows();
                        final List<Session> sessions = AgentDatabase.getInstance().getAllSessions();
                        final List<ActionTransaction> flows = AgentDatabase.getInstance().getAllFlows();
                        // When every list is empty, no request is made at all.
                        if (!eventsToUpload.isEmpty() || !windows.isEmpty() || !sessions.isEmpty() || !flows.isEmpty()) {
                            SdkUtils.uploadReport(context, sessions, eventsToUpload, windows, flows, new ResponseCallback() {
                                public void onResponse(int statusCode, JSONObject json) {
                                    Logger.info("ULTServerResponse:-----------"+json);
                                    Logger.info("ULTServerStatuscode:--------"+statusCode);
                                    // Only the body's "success" field decides the outcome;
                                    // statusCode is only logged. On failure all records stay
                                    // stored for a later upload.
                                    if (json.optBoolean("success")) {
                                        // The delete calls receive the exact lists that were sent,
                                        // not a request to clear every table.
                                        AgentDatabase.getInstance().deleteEvents(eventsToUpload);
                                        AgentDatabase.getInstance().deleteWindows(windows);
                                        AgentDatabase.getInstance().deleteSessions(sessions);
                                        AgentDatabase.getInstance().deleteFlows(flows);
                                        AgentDatabase.getInstance().resetUniqueEvents();
                                        AgentDatabase.getInstance().resetUniquePerEvents();
                                        AgentDatabase.getInstance().resetCustomUniqueEvents();
                                        Logger.info("log uploaded");
                                        // Directives are applied only after a successful upload
                                        // and after its records have been deleted.
                                        applyDirectives(json);
                                    } else {
                                        Logger.info("upload log failed");
                                    }
                                }
                            });
                        }
                    }
                } else {
                    Logger.warn("network unavailable");
                }
            }catch (Exception e)
            {
                // Any exception while reading records or starting the upload is logged by message
                // only, and the records stay in the database.
                Logger.info("Upload_log_exception----"+e.getMessage());
            }
           
        }
       
    }
}
