package com.talvonix.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Session tracking class that monitors app sessions and activity lifecycle.
 * Tracks activity starts/stops, manages session creation and timeout,
 * and records activity flow/navigation patterns.
 */
class SessionTracker extends BaseTask {

    /** Handler for managing session timeout and keepalive messages */
    private Handler sessionHandler;

    /** Timestamp when app moved to background */
    private long backgroundTime;

    /** Flag indicating whether activities are paused */
    private boolean isPaused = false;

    /** Flag indicating whether app is in background */
    private boolean isInBackground;

    /** Counter for number of active activities */
    private int activityCount;

    /** List of currently tracked activities */
    private ArrayList<Activity> activities = new ArrayList<>();

    /** List of activity names corresponding to activities list */
    private ArrayList<String> activityNames = new ArrayList<>();

    /** List of flags: true for lifecycle-tracked activities, false for custom-tracked screens */
    private ArrayList<Boolean> activityFlags = new ArrayList<>();

    /** Log tag for debugging */
    private String logTag = SessionTracker.class.getName();

    /**
     * Creates a new SessionTracker.
     * Initializes session handler for timeout management.
     *
     * @param context Application or Service context
     */
    public SessionTracker(Context context) {
        super(context);

        // The no-argument Handler binds to the current thread's Looper and throws without one, so
        // this must be built on a Looper thread, normally the main thread.
        sessionHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Message 1 is the background timeout. isInBackground is rechecked on delivery, so
                // a resume in between writes nothing.
                if (msg.what == 1 && isInBackground) {
                    // Handle timeout event when app is in background
                    TalvoNixLogger.debug(logTag, "Session Timeout after push to background");
                    // Persist session end time to database
                    AgentDatabase.getInstance().updateSession(System.currentTimeMillis());
                } else if(msg.what == 2 && !isPaused){
                    // Keepalive event to periodically update session
                    // Persist session status every 10 seconds when app is active
                    AgentDatabase.getInstance().updateSession(System.currentTimeMillis());
                    // The keepalive reschedules itself every 10000 ms while isPaused is false.
                    // Going to background stops it, and the next resume starts it again.
                    sendEmptyMessageDelayed(2, 10 * 1000);
                }
            }
        };
    }

    /**
     * Extracts the simple class name from an Activity.
     *
     * @param activity Activity instance
     * @return Simple class name of the activity (without package prefix)
     */
    private String getActivityName(Activity activity) {
        String name = activity.getClass().getSimpleName();
        // If the name holds a dot, only the part after the last one is kept.
        int index = name.lastIndexOf(".");
        if (index != -1) {
            name = name.substring(index + 1);
        }
        return name;
    }

    /**
     * Checks if the session has timed out based on background duration.
     *
     * @param currentTime Current timestamp in milliseconds
     * @return true if session timeout has been exceeded, false otherwise
     */
    private boolean isSessionTimedOut(long currentTime) {
        // Compare background time with current time
        // Return true if difference exceeds timeout period (in seconds converted to milliseconds)
        return ((currentTime - backgroundTime) > (AppConfig.getInstance().sessionTimeout * 1000));
    }

    /**
     * Creates a new session and saves it to the database.
     * Initializes session data with start time, date, and time information.
     */
    private void createNewSession() {
        SessionData session = new SessionData();
        // Reuses sessionId as it is. Nothing here advances it, so consecutive sessions get the
        // same ID unless it is changed elsewhere.
        session.sessionId = AppConfig.getInstance().sessionId;
        // endMillis starts equal to the creation time.
        session.endMillis = System.currentTimeMillis();
        session.startMillis = session.endMillis;
        AppConfig.getInstance().sessionStartTime = session.startMillis;
        session.date = SdkUtils.getCurrentDate();
        session.time = SdkUtils.getCurrentTime();
        session.sessionEpoch = SdkUtils.parseTimestamp(
                SdkUtils.getCurrentDate(),
                SdkUtils.getCurrentTime()
        );

        AppConfig.getInstance().sessionInfo = session;
        AgentDatabase.getInstance().addSession(session);
    }

    /**
     * Starts tracking a new activity (screen).
     * Records the start time for the current activity.
     *
     * @param activityName Name of the activity being tracked
     */
    private void startActivityTracking(String activityName) {
        TimingInfo timing = new TimingInfo();
        timing.name = activityName;
        timing.date = SdkUtils.getCurrentDate();
        timing.hour = SdkUtils.getCurrentTime();
        timing.startTime = System.currentTimeMillis();
        // Replaces the previous activityInfo, and opens the screen's window until its pause.
        AppConfig.getInstance().activityInfo = timing;
        AgentDatabase.getInstance().addWindow(timing);
    }

    /**
     * Saves the current activity flow (navigation path) to the database.
     * Concatenates all active activity names with "$" separator.
     * Only saves if there are active activities in the flow.
     */
    private void saveActivityFlow() {
        try {
            // An empty list saves nothing and leaves AppConfig.activityFlow holding the last saved
            // flow.
            if (!activityNames.isEmpty()) {
                StringBuilder flowBuilder = new StringBuilder();

                // Names ["Main","Detail"] become "Main$Detail". A name that itself contains "$"
                // cannot be told apart when split.
                for (int i = 0; i < activityNames.size(); i++) {
                    flowBuilder.append(activityNames.get(i));
                    if (i != activityNames.size() - 1) {
                        flowBuilder.append("$");
                    }
                }

                // flowId stays 0.
                ActivityFlow flow = new ActivityFlow();
                flow.pageFlow = flowBuilder.toString();
                flow.flowTime = System.currentTimeMillis();

                AppConfig.getInstance().activityFlow = flow;
                AgentDatabase.getInstance().addFlow(flow);
            }
        } catch (Exception e) {
            TalvoNixLogger.debug(logTag, "CreateFlowNull");
        }
    }

    /**
     * Handles activity entering background (onStop lifecycle).
     * Decrements activity count and starts session timeout timer if app fully backgrounded.
     *
     * @param activity The activity that entered background
     */
    public void onActivityBackground(Activity activity) {
        // These public handlers share state with the registered lifecycle callbacks. Calling them
        // for an activity those callbacks also see counts it twice, and activityCount must return
        // to 0 for background detection.
        activityCount--;
        if (activityCount == 0) {
            isInBackground = true;
            backgroundTime = System.currentTimeMillis();
            isPaused = true;
            TalvoNixLogger.debug(logTag, "Moved to Background");

            // Removing first keeps at most one timeout pending.
            sessionHandler.removeMessages(1);
            sessionHandler.sendEmptyMessageDelayed(
                    1,
                    AppConfig.getInstance().sessionTimeout * 1000
            );
        }
    }

    /**
     * Counts when an activity starts (onStart lifecycle).
     * Increments active activity count for background detection.
     *
     * @param activity The activity that started
     */
    public void countActivityStart(Activity activity) {
        activityCount++;
    }

    /**
     * Handles activity coming to foreground (onResume lifecycle).
     * Creates new session if returning from background after timeout.
     * Starts tracking the new activity.
     *
     * @param activity The activity that came to foreground
     */
    public void onActivityForeground(Activity activity) {
        long currentTime = System.currentTimeMillis();
        // With the default 30 s timeout, a return within 30000 ms of backgroundTime keeps the
        // session, and anything longer starts a new one. sessionTimeout * 1000 is int arithmetic
        // and overflows above 2147483 seconds.
        if (isInBackground && isSessionTimedOut(currentTime)) {
            TalvoNixLogger.debug(logTag, "Bring Activity to Front, New Session created due to timeout");
            createNewSession();
        }

        // Cleared even when the timeout was not reached, so a quick return keeps the current
        // session and cancels the pending timeout write.
        isInBackground = false;
        sessionHandler.removeMessages(1);
        if (isPaused) {
            isPaused = false;
            sessionHandler.removeMessages(2);
            sessionHandler.sendEmptyMessageDelayed(2, 10 * 1000);
        }

        String name = getActivityName(activity);
        startActivityTracking(name);
        TalvoNixLogger.debug(logTag, "Activity = " + name + " onResume...");
    }

    /**
     * Handles activity pausing (onPause lifecycle).
     * Updates window information in database.
     *
     * @param activity The activity that paused
     */
    public void onActivityPaused(Activity activity) {
        String name = getActivityName(activity);
        // Keyed by simple name, so two instances of the same class update the same window.
        AgentDatabase.getInstance().updateWindow(name, System.currentTimeMillis());
        TalvoNixLogger.debug(logTag, "Activity = " + name + " onPause...");
    }

    /**
     * Handles activity destruction (onDestroy lifecycle).
     * Removes activity from tracking lists if it was tracked through the lifecycle.
     * Updates session when all activities are destroyed.
     * Saves activity flow after removing activity from the list.
     *
     * @param activity The activity being destroyed
     */
    public void onActivityRemoved(Activity activity) {
        try {
            // lastIndexOf picks the newest entry for this activity. If that entry came from
            // onEvent (flag false), nothing is removed here until onMessage drops it.
            int index = activities.lastIndexOf(activity);
            if (index >= 0 && activityFlags.get(index)) {
                activities.remove(index);
                activityNames.remove(index);
                activityFlags.remove(index);
                saveActivityFlow();
            }

            // Checked on every destroy, even when nothing was removed. An empty list is treated as
            // the app quitting, and the session end is written.
            if (activities.isEmpty()) {
                TalvoNixLogger.debug(logTag, "App quit, update session and end");
                isInBackground = false;
                sessionHandler.removeMessages(1);
                AgentDatabase.getInstance().updateSession(System.currentTimeMillis());
            }
        } catch (Exception e) {
            TalvoNixLogger.debug(logTag, "Destroy null");
        }
    }

    /**
     * Handles activity being added/created (onCreate lifecycle).
     * Creates first session when app starts and schedules alarm/job services.
     * Adds the new activity to tracking lists.
     * Saves activity flow after adding the new activity.
     *
     * @param activity The activity being created
     */
    public void onActivityAdded(Activity activity) {
        try {
            // First activity of a run: schedules the services, opens a session and starts the
            // 10000 ms keepalive. createNewSession sets sessionStartTime.
            if (activities.isEmpty()) {
                SdkUtils.scheduleAlarmService(context);
                SdkUtils.scheduleJobService(context);
                TalvoNixLogger.debug(logTag, "Create session when app started");

                isPaused = false;
                createNewSession();
                sessionHandler.removeMessages(2);
                sessionHandler.sendEmptyMessageDelayed(2, 10 * 1000);
            }

            // activities, activityNames and activityFlags are parallel lists. Index i in each
            // describes one entry, so every add or remove must touch all three.
            activities.add(activity);
            activityNames.add(getActivityName(activity));
            activityFlags.add(true);
            // Saved after adding, so the flow includes the new activity.
            saveActivityFlow();
        } catch (Exception e) {
        }
    }

    /**
     * Registers lifecycle callbacks to monitor all activity lifecycle events.
     * This is the main entry point for session tracking.
     * Uses ActivityLifecycleCallbacks to automatically track all activities.
     */
    @Override
    void execute() {
        try {
            // If the application context is not an Application, this throws ClassCastException,
            // caught below, and nothing is tracked.
            Application application = (Application) context.getApplicationContext();
            if (application != null) {
                // Each call registers another set of callbacks, so execute must run once or every
                // lifecycle event is counted more than once.
                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStopped(Activity activity) {
                        activityCount--;
                        if (activityCount == 0) {
                            isInBackground = true;
                            backgroundTime = System.currentTimeMillis();
                            isPaused = true;
                            TalvoNixLogger.debug(logTag, "Moved to Background");

                            sessionHandler.removeMessages(1);
                            sessionHandler.sendEmptyMessageDelayed(
                                    1,
                                    AppConfig.getInstance().sessionTimeout * 1000
                            );
                        }
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        activityCount++;
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        long currentTime = System.currentTimeMillis();
                        if (isInBackground && isSessionTimedOut(currentTime)) {
                            TalvoNixLogger.debug(logTag, "Bring Activity to Front, New Session created due to timeout");
                            createNewSession();
                        }

                        isInBackground = false;
                        sessionHandler.removeMessages(1);
                        if (isPaused) {
                            isPaused = false;
                            sessionHandler.removeMessages(2);
                            sessionHandler.sendEmptyMessageDelayed(2, 10 * 1000);
                        }

                        String name = getActivityName(activity);
                        startActivityTracking(name);
                        TalvoNixLogger.debug(logTag, "Activity = " + name + " onResume...");
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        String name = getActivityName(activity);
                        AgentDatabase.getInstance().updateWindow(name, System.currentTimeMillis());
                        TalvoNixLogger.debug(logTag, "Activity = " + name + " onPause...");
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        try {
                            int index = activities.lastIndexOf(activity);
                            if (index >= 0 && activityFlags.get(index)) {
                                activities.remove(index);
                                activityNames.remove(index);
                                activityFlags.remove(index);
                                saveActivityFlow();
                            }

                            if (activities.isEmpty()) {
                                TalvoNixLogger.debug(logTag, "App quit, update session and end");
                                isInBackground = false;
                                sessionHandler.removeMessages(1);
                                AgentDatabase.getInstance().updateSession(System.currentTimeMillis());
                            }
                        } catch (Exception e) {
                            TalvoNixLogger.debug(logTag, "Destroy null");
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {
                        try {
                            if (activities.isEmpty()) {
                                SdkUtils.scheduleAlarmService(context);
                                SdkUtils.scheduleJobService(context);
                                TalvoNixLogger.debug(logTag, "Create session when app started");

                                isPaused = false;
                                createNewSession();
                                sessionHandler.removeMessages(2);
                                sessionHandler.sendEmptyMessageDelayed(2, 10 * 1000);
                            }

                            activities.add(activity);
                            activityNames.add(SessionTracker.this.getActivityName(activity));
                            activityFlags.add(true);
                            saveActivityFlow();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(logTag, "Fail to Monitor Activity Lifecycle", e);
        }
    }

    /****************************This is for custom tracking *********************************/

    /**
     * Handles custom activity tracking.
     * Can add, remove, or skip tracking based on activity count and timing.
     *
     * @param activity Activity or Context to track
     * @param name Custom name for the activity
     */
    public void onEvent(Context activity, String name) {
        try {
            // If the top entry is this activity tracked by the lifecycle, its name and flag are
            // dropped but the activity stays, so the custom name appended below takes that slot.
            // If the top is already a custom entry for it with the same name, ignoring case, the
            // call returns without change.
            if (!activities.isEmpty() &&
                activityFlags.get(activityFlags.size() - 1) &&
                activities.get(activities.size() - 1) == activity) {
                // Same activity, remove it from list
                activityNames.remove(activityNames.size() - 1);
                activityFlags.remove(activityFlags.size() - 1);

                AgentDatabase.getInstance().deleteFlowById(
                        AppConfig.getInstance().activityFlow,
                        AppConfig.getInstance().eventCount
                );
            } else if (!activities.isEmpty() &&
                     activities.get(activities.size() - 1) == activity &&
                     !activityFlags.get(activityFlags.size() - 1) &&
                     activityNames.get(activities.size() - 1).equalsIgnoreCase(name)) {
                // Duplicate entry, skip it
                return;
            } else {
                // Different activity, add to list
                activities.add((Activity) activity);
            }

            // An empty name falls back to the activity's simple name, and name must not be null. A
            // context that is not an Activity fails the cast and the catch skips it.
            if (name.isEmpty()) {
                activityNames.add(getActivityName((Activity) activity));
            } else {
                activityNames.add(name);
            }

            // false marks a custom entry, which only onMessage removes.
            activityFlags.add(false);
            saveActivityFlow();
        } catch (Exception e) {
        }
    }

    /**
     * Handles message-based activity tracking.
     * Removes activity from tracking lists if it exists and matches.
     *
     * @param activity Activity or Context to track
     * @param name Name of the activity to remove
     */
    public void onMessage(Context activity, String name) {
        try {
            // Exact, case-sensitive match on the newest entry with this name. If none exists,
            // index -1 makes get throw and the catch leaves the lists unchanged.
            int index = activityNames.lastIndexOf(name);

            // Only custom entries for this same activity are removed. Lifecycle entries stay until
            // the activity is destroyed.
            if ((!activityFlags.get(index)) &&
                (activities.get(index) == (Activity) activity) &&
                activityNames.get(index).equalsIgnoreCase(name)) {
                activities.remove(index);
                activityNames.remove(index);
                activityFlags.remove(index);
                saveActivityFlow();
            }
        } catch (Exception e) {
            // Ignore errors in message tracking
        }
    }
}
