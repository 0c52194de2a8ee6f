/*
 * Runs as a scheduled JobService. It loads the stored configuration into AppConfig and then, only
 * when a network connection exists, hands the log upload to TransactionManager on a background
 * thread. When no user id is stored yet, a registration action is first started on its own thread.
 * The upload thread reports the job finished, so onStartJob returns true only on that path and
 * false otherwise.
 */
package com.talvonix.android;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.text.TextUtils;

public class AppJobService extends JobService {
    private String TAG = getClass().getName();
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try{
            TalvoNixLogger.debug(TAG,"onStartJob Called");
            // The config must be loaded first, because both the network check and the userId test
            // below read AppConfig fields.
            AgentDatabase.getInstance().loadConfig(AppConfig.getInstance());

            if( SdkUtils.isNetworkConnected(AppConfig.getInstance().appContext)) {

                Thread thread;
                if (TextUtils.isEmpty(AppConfig.getInstance().userId)) {
                    TalvoNixLogger.debug(TAG, "userid is Empty");
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // The number passed to getInstance matters only when this call creates
                            // the singleton, where it sets the install-referrer wait. Later calls
                            // reuse the existing instance.
                            TransactionManager.getInstance(getApplicationContext(),20).handleAction("com.pepper.android.ACTION_REGISTER_USER");
                        }
                    }).start();

                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TransactionManager.getInstance(getApplicationContext(), 60).handleAction("com.pepper.android.ACTION_UPLOAD_LOG");
                            // handleAction only posts a message to the handler thread, so the
                            // upload may still be running when jobFinished is called.
                            jobFinished(jobParameters, false);
                        }
                    });
                } else {
                    TalvoNixLogger.debug(TAG, "Userid is Not Empty");
                    thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            TransactionManager.getInstance(getApplicationContext(), 10).handleAction("com.pepper.android.ACTION_UPLOAD_LOG");
                            jobFinished(jobParameters, false);
                        }
                    });
                }
                thread.start();
                // Returning true tells the system that the work goes on asynchronously and that
                // jobFinished will be called later.
                return true;
            }
        }catch (Exception e){
            TalvoNixLogger.logException(TAG, "Exception = ", e);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the system to reschedule a job that was stopped.
        return true;
    }
}
