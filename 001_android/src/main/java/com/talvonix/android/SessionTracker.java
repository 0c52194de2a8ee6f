/*
 * Follows the app's activity lifecycle to create, refresh and close sessions in AgentDatabase and
 * to keep a stack of screen "flows". Three index-aligned lists hold one entry per activity or
 * manually started flow; each change to them is written through saveFlow as a single "$"-joined
 * string. A Handler on the constructing thread's looper carries a background-timeout message and a
 * 10-second heartbeat that stamps the current session. start must run once to register the
 * callbacks; onFlowStart and onFlowStop let code push and pop named flows on top of the activity
 * entries.
 */
package com.talvonix.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class SessionTracker extends BaseTask {
    /**
     * The three lists stay index-aligned: entry i of each describes the same stack slot.
     * activityResumed is true for a slot added by onActivityCreated and false for one added by
     * onFlowStart.
     */
    private ArrayList<Activity> activities = new ArrayList<Activity>();
    private ArrayList<String> flowNames = new ArrayList<String>();
    private ArrayList<Boolean> activityResumed = new ArrayList<Boolean>();

    private Handler handler;
    /**
     * Set when the count of started activities drops to zero and cleared on the next resume or
     * when the last tracked activity is destroyed.
     */
    private boolean inBackground;
    private long backgroundSince;
    /**
     * Incremented on each start and decremented on each stop, so zero means no activity is
     * visible.
     */
    private int activityCount;
    private boolean heartbeatPaused = false;
    public SessionTracker(Context context) {
        super(context);
        // message 1: session timeout while in background, message 2: periodic session heartbeat
        handler = new Handler() {
            public void handleMessage(Message msg) {
                // The timeout only counts while still in background; a resume also removes this
                // message, so it fires only if the app stays away the whole timeout.
                if (msg.what == 1 && SessionTracker.this.inBackground) {
                    Logger.info("session timeout after push to bg");
                    AgentDatabase.getInstance().updateSession(System.currentTimeMillis());
                }
                else if(msg.what == 2 && !SessionTracker.this.heartbeatPaused){
                    AgentDatabase.getInstance().updateSession(System.currentTimeMillis());
                    // The heartbeat reschedules itself every 10 s; once heartbeatPaused is set the
                    // chain ends, and the next resume posts it again.
                    this.sendEmptyMessageDelayed(2, 10000);
                }

            }
        };
    }

    @Override
    void start() {
        try {
            // The callbacks are registered on the Application, so they receive events for every
            // activity in the process, not only the one given as context.
            Application app = (Application) context.getApplicationContext();
            if (app != null) {
                app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStopped(Activity activity) {
                        activityCount--;
                        if (activityCount == 0) {
                            inBackground = true;
                            backgroundSince = System.currentTimeMillis();
                            heartbeatPaused = true;
                            Logger.info("it is in bg now");
                            handler.removeMessages(1);
                            // sessionTimeout is multiplied by 1000, so it is in seconds; for
                            // example, sessionTimeout 30 fires message 1 after 30000 ms.
                            // removeMessages first keeps at most one pending timeout.
                            handler.sendEmptyMessageDelayed(1, AppConfig.getInstance().sessionTimeout * 1000);
                        }
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        activityCount++;
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        long now = System.currentTimeMillis();
                        // Example with sessionTimeout 30: returning 45 s after backgroundSince
                        // gives 45000 > 30000, so a new session starts; returning after 20 s keeps
                        // the old one.
                        if (inBackground && isSessionExpired(now)) {
                            Logger.info("bring to front, session created due to timeout");
                            createSession();
                        }
                        inBackground = false;
                        handler.removeMessages(1);
                        // The heartbeat is restarted only when it was paused; clearing message 2
                        // first keeps a single heartbeat chain pending.
                        if (heartbeatPaused) {
                            heartbeatPaused = false;
                            handler.removeMessages(2);
                            handler.sendEmptyMessageDelayed(2, 10000);
                        }
                        String pageName = getActivityName(activity);
                        // recordPage only replaces AppConfig.currentSession in memory; nothing is
                        // written to the database on resume.
                        recordPage(pageName);
                        Logger.info(pageName + " onResume...");
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        String pageName = getActivityName(activity);
                        // On pause the page's window row is stamped with the current time, keyed
                        // by the same simple class name used on resume.
                        AgentDatabase.getInstance().updateWindow(pageName, System.currentTimeMillis());
                        Logger.info(pageName + " onPause...");
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        try{
                            // lastIndexOf finds this activity's newest slot. Only a lifecycle slot
                            // (true) is removed; if the newest slot is a flow entry (false) for
                            // this activity, nothing is removed.
                            int purge = activities.lastIndexOf(activity);
                            if(purge >= 0 && activityResumed.get(purge) == true) {
                                activities.remove(purge);
                                flowNames.remove(purge);
                                activityResumed.remove(purge);
                                saveFlow();
                            }
                            // An empty stack is treated as the app quitting: background mode ends,
                            // the pending timeout is cancelled and the session gets a final
                            // timestamp.
                            if (activities.isEmpty()) {
                                Logger.info("app quit, update session and end");
                                inBackground = false;
                                handler.removeMessages(1);
                                AgentDatabase.getInstance().updateSession(System.currentTimeMillis());
                            }

                        }catch (Exception e)
                        {
                            Logger.info("Destroy null");
                        }
                    }

                    @Override
                    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
                       
                        try{
                            // The first created activity, when the stack is empty, schedules the
                            // log service and job, opens a new session and starts the heartbeat
                            // chain fresh.
                            if (activities.isEmpty()) {
                                SdkUtils.scheduleLogService(context);
                                SdkUtils.scheduleLogJob(context);
                                Logger.info("create session when app started");
                                heartbeatPaused = false;
                                createSession();
                                AppConfig.getInstance().locationTime = System.currentTimeMillis();
                                handler.removeMessages(2);
                                handler.sendEmptyMessageDelayed(2,10000);
                            }
                            activities.add(activity);
                            flowNames.add(getActivityName(activity));
                            activityResumed.add(true);
                            // Each created activity adds a lifecycle slot named after its simple
                            // class name and writes the new flow string.
                            saveFlow();
                        }catch(Exception e)
                        {

                        }

                       
                    }
                });
            }
        } catch (Exception e) {
            Logger.error("fail to monite activity lifecycle", e);
        }
    }


    /**
     * Pushes a named flow for a context. If the top slot is this activity's lifecycle slot, its
     * name and flag are replaced rather than stacked. Example: [Main/true] then onFlowStart(Main,
     * "Checkout") gives activities [Main], flowNames ["Checkout"], flags [false]. The previously
     * stored flow is also deleted.
     */
    @Override
    public void onFlowStart(Context aContext, String aflowName)
    {
        try {
            if(!activities.isEmpty())
            {
                if(activityResumed.get(activityResumed.size() - 1) == true && activities.get(activities.size() - 1) == aContext )
                {
                    flowNames.remove(flowNames.size() - 1);
                    activityResumed.remove(activityResumed.size() -1 );
                    AgentDatabase.getInstance().deleteFlowById(AppConfig.getInstance().activityFlow,AppConfig.getInstance().eventCount);
                }
                else if(activityResumed.get(activityResumed.size() - 1) == false && activities.get(activities.size() - 1) == aContext)
                {
                    // A flow with the same name (ignoring case) already on top for this context is
                    // a duplicate start and is ignored.
                    if(flowNames.get(activities.size()-1).equalsIgnoreCase(aflowName)) {
                        return;
                    }
                    else{
                        activities.add((Activity) aContext);
                    }
                }
                else {
                    // Casting a non-Activity context throws before any list changes, and the empty
                    // catch below drops the call.
                    activities.add((Activity) aContext);
                }
            }
            else{
                activities.add((Activity) aContext);
            }

            // An empty flow name falls back to the activity's simple class name.
            if(aflowName.isEmpty()){
                flowNames.add(getActivityName((Activity) aContext));
            }else {
                flowNames.add(aflowName);
            }

            activityResumed.add(false);
            saveFlow();

        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onFlowStop(Context aContext , String aflowName)
    {
        try{
                // A name that is not present gives index -1, whose get throws; the empty catch
                // then ignores the stop. A slot is removed only if it is a flow slot (false) that
                // belongs to the same context.
                int i = flowNames.lastIndexOf(aflowName);
                if(!activityResumed.get(i) && activities.get(i) == (Activity) aContext && flowNames.get(i).equalsIgnoreCase(aflowName))
                {
                    activities.remove(i);
                    flowNames.remove(i);
                    activityResumed.remove(i);
                    saveFlow();
                }
            }
        catch (Exception e)
        {

        }
    }

    /**
     * For a class such as com.x.MainActivity, getSimpleName already gives "MainActivity", so the
     * else branch returns it unchanged.
     */
    private String getActivityName(Activity activity) {
        String fullName = activity.getClass().getSimpleName();
        int idx = fullName.lastIndexOf(".");
        if (idx != -1) {
            return fullName.substring(idx + 1);
        } else {
            return fullName;
        }
    }

    private boolean isSessionExpired(long current) {
        // The comparison is strict, so a gap exactly equal to the timeout does not expire the
        // session.
        return current - backgroundSince > AppConfig.getInstance().sessionTimeout * 1000;
    }

    private void createSession() {
        Session session = new Session();
        session.timestamp = System.currentTimeMillis();
        session.date = SdkUtils.getDate();
        session.time = SdkUtils.getTime();
        // The new session also becomes AppConfig.userProfile before it is inserted.
        AppConfig.getInstance().userProfile = session;
        AgentDatabase.getInstance().insertSession(session);
    }

    private void recordPage(String pageName) {
        SessionRecord sessionRecord = new SessionRecord();
        sessionRecord.pageName = pageName;
        sessionRecord.date = SdkUtils.getDate();
        sessionRecord.time = SdkUtils.getTime();
        sessionRecord.timestamp = System.currentTimeMillis();
        AppConfig.getInstance().currentSession = sessionRecord;
    }

    /**
     * Example: flowNames ["Main","Checkout"] gives "Main$Checkout". Each call inserts a new flow
     * row and replaces AppConfig.activityFlow; an empty stack writes nothing and leaves the
     * previous flow in AppConfig.
     */
    private void saveFlow() {
        try{
            if (!flowNames.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < flowNames.size(); i++) {
                    sb.append(flowNames.get(i));
                    if (i != flowNames.size() - 1) {
                        sb.append("$");
                    }
                }
                ActionTransaction flow = new ActionTransaction();
                flow.flow = sb.toString();
                flow.timestamp = System.currentTimeMillis();
                AppConfig.getInstance().activityFlow = flow;
                AgentDatabase.getInstance().insertFlow(flow);
            }
        }
        catch (Exception e)
        {
            Logger.info("CreateFlowNull");
        }
    }

}
