package com.talvonix.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Tracks sessions, screen windows and the screen flow. activityArray, StringArray and
 * AutomaticArray are parallel lists: entry i holds an activity, its screen name, and true if the
 * lifecycle added it or false if AddScreen did. All three must always be added to and removed from
 * together.
 */
class LifeCycleTransaction extends Transaction {
    private String TAG = getClass().getName();

    private Handler handler;

    /**
     * In milliseconds, so the session end time is refreshed every 10 seconds while the app is in
     * use.
     */
    private static final int UPDATE_SESSION_INTERVAL = 10000;
    private static final int EVENT_HANDLE_SESSION_TIMEOUT = 1;
    private static final int EVENT_HANDLE_UPDATE_SESSION = 2;

    private boolean isBackgroundState;

    private long backgroundTime;

    private boolean isQuit;

    private int lifeCycleCount;


    private ArrayList<Activity> activityArray;
    private ArrayList<String> StringArray;
    private ArrayList<Boolean> AutomaticArray;



    public LifeCycleTransaction(Context context) {
        super(context);
        isQuit = false;
        activityArray = new ArrayList<>();
        StringArray = new ArrayList<>();
        AutomaticArray = new ArrayList<>();
        // A timeout ends the session only if the app is still in the background when it fires. The
        // update loop stops rescheduling once isQuit is set.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == EVENT_HANDLE_SESSION_TIMEOUT
                        && isBackgroundState) {
                    LogUtils.d(TAG, "Session Timeout after push to background");
                    // end session at current time
                    DBUtils.getInstance().updateSession(System.currentTimeMillis());
                }
                else if (msg.what == EVENT_HANDLE_UPDATE_SESSION && !isQuit) {
                    // update end time
                    DBUtils.getInstance().updateSession(System.currentTimeMillis());
                    // Reschedules itself until customOnStop sets isQuit.
                    sendEmptyMessageDelayed(EVENT_HANDLE_UPDATE_SESSION,
                            UPDATE_SESSION_INTERVAL);
                }
            }
        };
    }

    /** customOnStop()
     * if no activities in APP is started, the APP is in the background,
     * then send message after session timeout
     */
    public void customOnStop(Activity activity) {
        // Started minus stopped activities; zero means no activity is visible.
        lifeCycleCount--;
        if (lifeCycleCount == 0) {
            isBackgroundState = true;
            backgroundTime = System.currentTimeMillis();
            // Stops the periodic update loop; customOnResume starts it again.
            isQuit = true;
            LogUtils.d(TAG, "Moved to Background");
            // Dropping any pending timeout keeps a single one, timed from the latest move to
            // background.
            handler.removeMessages(EVENT_HANDLE_SESSION_TIMEOUT);
            // sessionTimeout is in seconds; for example 30 becomes a 30000 ms delay.
            handler.sendEmptyMessageDelayed(EVENT_HANDLE_SESSION_TIMEOUT,
                    Config.getInstance().sessionTimeout * 1000);
        }
    }

    /** customOnStart()
     * App each time start a new activity, lifeCycleCount plus one
     */
    public void customOnStart(Activity activity) {
        lifeCycleCount ++;
    }

    /** customOnResume()
     * if resumed from background after sessionTimeout, a new session is created
     * @param activity
     */
    public void customOnResume(Activity activity) {

        long current = System.currentTimeMillis();
        // A new session starts only if the time in background exceeded sessionTimeout; a shorter
        // absence continues the current session.
        if (isBackgroundState && isSessionTimeout(current)) {
            LogUtils.d(TAG, "Bring Activity to Front, New Session created due to timeout");
            createSession();
        }

        isBackgroundState = false;
        // Coming to the foreground cancels the pending timeout, so the session is not ended.
        handler.removeMessages(EVENT_HANDLE_SESSION_TIMEOUT);
        if (isQuit) {
            isQuit = false;
            handler.removeMessages(EVENT_HANDLE_UPDATE_SESSION);
            handler.sendEmptyMessageDelayed(EVENT_HANDLE_UPDATE_SESSION, UPDATE_SESSION_INTERVAL);
        }
        String name = getActivityName(activity);
        createWindow(name);
        LogUtils.d(TAG, "Activity = " + name + " onResume...");
    }

    public void customOnPaused(Activity activity) {
        String name = getActivityName(activity);
        // Closes the window for this screen name at pause; customOnResume opens a new one.
        DBUtils.getInstance().updateWindow(name, System.currentTimeMillis());
        LogUtils.d(TAG, "Activity = " + name + " onPause...");
    }

    /** customOnDestroy()
     *
     * removes the finished activity from the flow; ends the session when no activity is left
     */
    public void customOnDestroy(Activity activity) {
        try {
            // The latest entry for this activity; entries added by AddScreen are left for
            // RemoveScreen.
            int en = activityArray.lastIndexOf(activity);//index of the activity that is closing
            if(en >= 0) {
                if(AutomaticArray.get(en)) {
                    activityArray.remove(en);//remove the activity that is closing
                    StringArray.remove(en);//remove the string that is closing
                    AutomaticArray.remove(en);
                    createFlow();
                }
            }

            // Checked even when nothing was removed; the session ends once no tracked entries
            // remain.
            if (activityArray.isEmpty()) {
                LogUtils.d(TAG, "App quit, update session and end");
                isBackgroundState = false;
                handler.removeMessages(EVENT_HANDLE_SESSION_TIMEOUT);
                DBUtils.getInstance().updateSession(System.currentTimeMillis());
            }
        }
        catch(Exception e){
            LogUtils.d(TAG, "Destroy null");
        }
    }


    /** customOnCreate()
     * starts a session for the first activity and adds the activity name to the flow
     */
    public void customOnCreate(Activity activity) {
        try{
            // First activity of a run: schedules the services, starts a new session and starts the
            // update loop.
            if (activityArray.isEmpty()) {
                Utils.scheduleAlarmService(mContext);
                Utils.scheduleJobService(mContext);
                LogUtils.d(TAG, "Create session when app started");
                isQuit = false;
                createSession();
                Config.getInstance().uploadLogTime = System.currentTimeMillis();
                handler.sendEmptyMessageDelayed(EVENT_HANDLE_UPDATE_SESSION,
                        UPDATE_SESSION_INTERVAL);
            }
            activityArray.add(activity);
            StringArray.add(getActivityName(activity));
            // true lets customOnDestroy remove this entry.
            AutomaticArray.add(true);
            createFlow();
        }
        catch(Exception e) {
        }
    }

    @Override
    void process() {
        try {
            final Application application = (Application) mContext.getApplicationContext();
            if (application != null) {
                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                    }

                    @Override
                    public void onActivityStarted(Activity activity) {

                    }

                    @Override
                    public void onActivityResumed(Activity activity) {

                    }

                    @Override
                    public void onActivityPaused(Activity activity) {

                    }

                    @Override
                    public void onActivityStopped(Activity activity) {

                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {

                    }
                });
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Fail to Monitor Activity Lifecycle", e);
        }
    }

    /**
     * Record addScreenWindow when (1)first add; (2)activityChange
     * Don't need to do anything when (3) second add (4) setName
     * @param str
     */
    @Override
    public void AddScreen(Context activity, String str){
        try {

            if (activityArray.isEmpty()) {
                activityArray.add((Activity) activity);
            } else if (AutomaticArray.get(AutomaticArray.size() - 1)
                    && activityArray.get(activityArray.size() - 1) == activity) {//If this is the case, this should be the (4)case: setName
                StringArray.remove(StringArray.size() - 1);//Delete the name of previous activity, change to the name we set here
                AutomaticArray.remove(AutomaticArray.size() - 1);//Delete the previous activity, change to the name we set here
                DBUtils.getInstance().deleteFlow(//Delete the last flow, which is wrong
                        Config.getInstance().flow, Config.getInstance().flowIdCount);
            } else if(!AutomaticArray.get(AutomaticArray.size() - 1)
                    && activityArray.get(activityArray.size() - 1) == activity
                    && StringArray.get(activityArray.size() - 1).equalsIgnoreCase(str)){//If this is the case, this should be the second add, so return;
                return;
            } else {
                activityArray.add((Activity) activity);//If none the cases above, then add
            }

            // An empty name falls back to the activity's class name.
            if(str.isEmpty()){
                StringArray.add(LifeCycleTransaction.this.getActivityName((Activity)activity));
            }else{
                StringArray.add(str);//Either set or addScreen, just add
            }
            AutomaticArray.add(false);
            createFlow();
        }catch(Exception e){

        }
    }

    /**
     * Record RemoveScreen only when this case: (1)first remove; (2)first add, then setName
     * All the others are unwanted
     * @param str
     */
    @Override
    public void RemoveScreen(Context activity, String str){
        try{
            // An unknown name gives -1; get then throws, and the catch leaves the lists unchanged.
            int i = StringArray.lastIndexOf(str);
            // Only a manual entry for this same activity is removed.
            if( !AutomaticArray.get(i) && activityArray.get(i) == activity
                    && StringArray.get(i).equalsIgnoreCase(str)) { //This means (2)
                activityArray.remove(i);//remove the activity that is closing
                StringArray.remove(i);//remove the string that is closing
                AutomaticArray.remove(i);
                createFlow();
            }
        }catch(Exception e){

        }
    }


    private String getActivityName(Activity activity) {
        String activityClass = activity.getClass().getSimpleName();

        int index = activityClass.lastIndexOf(".");
        if(index != -1) {
            return activityClass.substring(index + 1);
        }

        return activityClass;
    }

    private boolean isSessionTimeout(long currentTime) {
        long difference = currentTime - backgroundTime;
        // Milliseconds against seconds: with a 30 s timeout, a return after 31000 ms starts a new
        // session.
        return difference > (Config.getInstance().sessionTimeout * 1000);
    }

    private void createSession() {
        Session session = new Session();
        session.sessionId = Config.getInstance().sessionid;
        session.startMillis = System.currentTimeMillis();
        session.date = Utils.formatCurrentTimeToDate();
        session.time = Utils.formatCurrentTimeToTime();
        session.session_e=Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());

        Config.getInstance().session = session;
        DBUtils.getInstance().addSession(session);
    }

    private void createWindow(String name) {
        Window w = new Window();
        w.name = name;
        w.date = Utils.formatCurrentTimeToDate();
        w.hour = Utils.formatCurrentTimeToTime();
        w.start = System.currentTimeMillis();
        // Only held in Config; this method writes nothing to the database.
        Config.getInstance().window = w;
    }


    private void createFlow(){
        // joins the screen names with "$" and stores the result as the current flow
       try {
           // An empty list writes no flow. For example, names Main and Cart give "Main$Cart", and
           // each change adds a new row.
           if (!StringArray.isEmpty()) {
               StringBuilder sb = new StringBuilder();
               int i = 0;
               while (i < StringArray.size()) {
                   sb.append(StringArray.get(i));
                   if (i != StringArray.size() - 1) {
                       sb.append("$");
                   }
                   i++;
               }

               Flow f = new Flow();
               f.content = sb.toString();
               f.time = System.currentTimeMillis();

               Config.getInstance().flow = f;
               DBUtils.getInstance().addFlow(f);
           }
       } catch (Exception e){
           LogUtils.d(TAG,"CreateFlowNull");
       }
    }
}
