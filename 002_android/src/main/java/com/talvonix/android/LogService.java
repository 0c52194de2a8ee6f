package com.talvonix.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * Background service that handles log uploading operations.
 * Checks network connectivity and user status, then uploads pending logs to the server.
 * Registers new user if userId is empty, otherwise uploads logs for existing users.
 */
public class LogService extends Service {
    /** Log tag for debugging */
    private String logTag = LogService.class.getName();

    /**
     * Called when service starts.
     * Checks network connectivity and user registration status.
     * Registers new user if userId is empty, then uploads logs.
     * For existing users, directly uploads accumulated logs.
     *
     * @param intent Service intent
     * @param flags Service flags
     * @param startId Service start ID
     * @return Service start mode
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            TalvoNixLogger.verbose(logTag, "LogService started");
            // Loads the stored config first, so the userId check below sees the persisted value.
            AgentDatabase.getInstance().loadConfig(AppConfig.getInstance());

            // Without a connection nothing is done, and nothing is queued for later here.
            if (SdkUtils.isNetworkConnected(AppConfig.getInstance().appContext)) {
                Thread newThread;

                // With no userId, registration and upload start on separate threads with no
                // ordering between them, so the upload may run before registration finishes.
                if (TextUtils.isEmpty(AppConfig.getInstance().userId)) {
                    TalvoNixLogger.debug(logTag, "UserId is Empty");

                    // Register new user in background thread
                    new Thread(new Runnable() {
                        public void run() {
                            TransactionManager.getInstance(getApplicationContext(), 20)
                                    .handleAction("com.pepper.android.ACTION_REGISTER_USER");
                        }
                    }).start();

                    // Upload log in background thread
                    newThread = new Thread(new Runnable() {
                        public void run() {
                            TransactionManager.getInstance(getApplicationContext(), 60)
                                    .handleAction("com.pepper.android.ACTION_UPLOAD_LOG");
                        }
                    });
                } else {
                    TalvoNixLogger.verbose(logTag, "onStartCommand userid not Empty");

                    // User exists, upload logs immediately
                    newThread = new Thread(new Runnable() {
                        public void run() {
                            TransactionManager.getInstance(getApplicationContext(), 10)
                                    .handleAction("com.pepper.android.ACTION_UPLOAD_LOG");
                        }
                    });
                }

                newThread.start();
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(logTag, "OnStartCommand Exception = ", e);
        }
        // The work runs on the threads above, so the service stops once it has handed it on.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Service binding not supported.
     * This is a started service, not a bound service.
     *
     * @param intent Binding intent
     * @return Always null
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
