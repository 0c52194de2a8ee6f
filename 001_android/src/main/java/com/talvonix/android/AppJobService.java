/*
 * Runs a scheduled background job that, when the device has network, hands agent work to
 * TransactionManager on worker threads. The config is first reloaded from AgentDatabase into the
 * AppConfig singleton, so the userId check uses the stored state. An empty userId starts
 * registration and a log upload together; otherwise only the log upload runs. The job stays open
 * until the upload thread calls jobFinished.
 */
package com.talvonix.android;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.text.TextUtils;

public class AppJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        // Any exception thrown before a thread starts, such as from loadConfig, leads to the final
        // return of false, so the job counts as finished with no pending work.
        try {
            AppLogger.log("AppJobService Started---");
            AgentDatabase.getInstance().loadConfig(AppConfig.getInstance());

            boolean isNetworkConnected =
                    SdkUtils.isNetworkConnected(AppConfig.getInstance().context);

            if (isNetworkConnected) {

                if (TextUtils.isEmpty(AppConfig.getInstance().userId)) {

                    AppLogger.log("AppJobService-----IF-----CALL----");
                    // The registration and upload threads are never joined, so their order is not
                    // fixed; only the upload thread signals completion.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TransactionManager
                                    .getInstance(AppJobService.this.getApplicationContext(), 20)
                                    .handleAction("com.pepper.android.ACTION_REGISTER_USER");
                        }
                    });
                    thread.start();

                    Thread thread2 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TransactionManager
                                    .getInstance(AppJobService.this.getApplicationContext(), 60)
                                    .handleAction("com.pepper.android.ACTION_UPLOAD_LOG");
                            jobFinished(jobParameters, false);
                        }
                    });
                    thread2.start();

                } else {
                    AppLogger.log("AppJobService-----ELSE-----CALL----");
                    Thread thread3 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TransactionManager
                                    .getInstance(AppJobService.this.getApplicationContext(), 10)
                                    .handleAction("com.pepper.android.ACTION_UPLOAD_LOG");
                            jobFinished(jobParameters, false);
                        }
                    });
                    thread3.start();
                }
                // Returning true tells JobScheduler that work continues on the threads started
                // above until jobFinished is called; with no network the method falls through to
                // false instead.
                return true;
            }

        } catch (Exception e) {
            AppLogger.log("Exception thrown from AppJobService--", e);
        }
        return false;
    }

    /**
     * Returning true asks the scheduler to reschedule the job if the system stops it early.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }
}
