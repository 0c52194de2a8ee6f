/*
 * Runs SDK work one task at a time on a single HandlerThread. handleAction turns action strings
 * into task objects kept in fields and posts message codes, and TransactionHandler runs the
 * matching task on that thread. Registration waits until the install referrer is marked received
 * and an advertising id exists. The constructor starts a thread that, after the given delay, marks
 * the referrer received anyway and tries registration again. The regular upload reschedules itself
 * for 15 minutes after each run, and immediate uploads requested before the referrer arrives are
 * retried after registration.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

/**
 *  TransactionManager runs the task that belongs to each action
 *  on a background handler thread
 */

class TransactionManager {

    /**
     * Holds the SessionTracker from the latest ACTION_REGISTER_LIFECYCLE. Each such action
     * replaces it.
     */
    public static BaseTask lifecycleTracker;
    /**
     * Base for the immediate-upload retries. It is doubled before each attempt, so the waits are
     * 20, 40, 80 and 160 seconds before the fifth pass breaks out.
     */
    static int retryDelaySeconds = 10;
    private static TransactionManager instance;
    private String className = TransactionManager.class.getName();
    private Context context;
    private Looper looper;
    private TransactionHandler handler;
    private BaseTask registerTransaction;
    private BaseTask uploadLogTransaction;
    private BaseTask uploadLogImmediateTransaction;
    /**
     * Set by InstallReceiver or by the constructor's timeout thread. While it is false, register
     * actions are dropped.
     */
    private boolean installReferrerReceived = false;
    private boolean immediateUploadPending = false;


    /**
     * Only the first call creates the instance, so the context and delay passed by later calls are
     * ignored.
     */
    static void init( Context context, final int delaySeconds){
        if(instance == null){
            instance = new TransactionManager(context,delaySeconds);
        }
    }

    static TransactionManager getInstance(Context context, final int delaySeconds) {
        init(context, delaySeconds);
        return instance;
    }


    /**
     * Marks the install referrer as received
     */
    public void markInstallReferrerReceived() {
        installReferrerReceived = true;
    }

    /**
     * Checks the install referrer was received
     *
     * @return true if the install referrer was received
     */
    public boolean isInstallReferrerReceived() {
        return installReferrerReceived;
    }

    /**
     * The main handler of this class
     * It handles all actions and schedules new ones based on previous ones
     *
     * @param intent The action to handle
     */
    void handleAction(String intent) {
        try {
            if ("com.pepper.android.ACTION_REGISTER_USER".equals(intent)) {
                // When either condition fails, the action is dropped without a retry here.
                // InstallReceiver and the constructor's timeout thread each call it again after
                // marking the referrer.
                if (installReferrerReceived && !TextUtils.isEmpty(AppConfig.getInstance().advertisingId)) {
                    registerTransaction = new RegisterUserTask(context);
                    // The handler finds the task through the field, so the task must be stored
                    // before message 1 is posted.
                    handler.sendEmptyMessage(1);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Acts only if an immediate upload was requested while the
                                // referrer was missing. The flag is cleared first, so one pending
                                // request produces one retry sequence.
                                if (immediateUploadPending) {
                                    immediateUploadPending = false;
                                    int delaySeconds = retryDelaySeconds;
                                    for (int uploadAttempts = 0; uploadAttempts < 5; uploadAttempts++) {
                                        delaySeconds = delaySeconds * 2;
                                        if(uploadAttempts ==4){
                                            //last attempt, do nothing
                                            break;
                                        }
                                        //check whether user has called agent or not
                                        if(AppConfig.getInstance().appKey.equals(AppConfig.getInstance().primaryAppId) || AppConfig.getInstance().appKey.equals(AppConfig.getInstance().secondaryAppId)){
                                            TalvoNixLogger.debug(className,"Agent din't call flush");
                                        }
                                        else{
                                            //the delay doubles between successive requests
                                            Thread.sleep(delaySeconds * 1000);
                                            handleAction("com.pepper.android.ACTION_UPLOAD_LOG_IMMEDIATE");
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                TalvoNixLogger.logException(className, "Upload retry - Exception = ", ex);
                            }
                        }
                    }).start();

                }
            } else if ("com.pepper.android.ACTION_UPLOAD_LOG".equals(intent)) {
                // Message 2 runs the upload and then scheduleNextUpload, so each request of this
                // kind restarts the repeating 15-minute cycle.
                uploadLogTransaction = new UploadLogTask(context);
                handler.sendEmptyMessage(2);
            } else if ("com.pepper.android.ACTION_UPLOAD_LOG_IMMEDIATE".equals(intent)) {
                // The immediate upload still runs now. The flag only arranges the extra retries
                // that follow a later registration.
                if(!installReferrerReceived){
                    immediateUploadPending = true;
                }
                uploadLogImmediateTransaction = new UploadLogTask(context);
                handler.sendEmptyMessage(3);
            } else if ("com.pepper.android.ACTION_REGISTER_LIFECYCLE".equals(intent)) {
                // The lifecycle task runs at once on the calling thread rather than through the
                // handler.
                lifecycleTracker = new SessionTracker(context);
                lifecycleTracker.execute();
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(className, "Failed to do action - Exception = ", e);
        }
    }

    /**
     * The HandlerThread created here is the single looper that every later handleAction posts to.
     * delaySeconds is taken only from the call that first creates the instance.
     */
    private TransactionManager(Context context,final int delaySeconds) {
        try {
            this.context = context;
            HandlerThread handlerThread = new HandlerThread("TransactionService");
            handlerThread.start();
            looper = handlerThread.getLooper();
            handler = new TransactionHandler(looper);

            //Wait for the install referrer; if none arrives in time, register anyway
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TalvoNixLogger.debug(className, "Waiting for INSTALL_REFERRER");
                        // For example, a delay of 10 from InstallReceiver waits 10 seconds, and 60
                        // from AppJobService waits a minute.
                        Thread.sleep(delaySeconds * 1000);

                        if (!installReferrerReceived) {
                            TalvoNixLogger.debug(className, "INSTALL_REFERRER not found");
                            // Marks the referrer as received even though none came, so
                            // registration is no longer blocked by it. Registration still needs a
                            // non-empty advertising id.
                            markInstallReferrerReceived();
                            handleAction("com.pepper.android.ACTION_REGISTER_USER");
                        }

                    } catch (Exception ex) {
                    }
                }
            }).start();
        } catch (Exception e) {
            TalvoNixLogger.logException(className, "AgentService - Exception = ", e);
        }
    }

    /**
     * The handler class of this service
     */
    private final class TransactionHandler extends Handler {
        public TransactionHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each code runs the task last stored in its field, and a field that is still null is
         * skipped. Code 100 stops the looper, after which posted messages are no longer handled.
         */
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 2:
                        if(uploadLogTransaction != null) {
                            uploadLogTransaction.execute();
                        }

                        scheduleNextUpload();
                        break;
                    case 3:
                        if(uploadLogImmediateTransaction != null) {
                            uploadLogImmediateTransaction.execute();
                        }
                        break;
                    case 1:
                        if(registerTransaction != null) {
                            registerTransaction.execute();
                        }
                        break;
                    case 100:
                        getLooper().quit();
                        break;
                }
            } catch (Exception e) {
                TalvoNixLogger.logException(className, "handleMessage - Exception = ", e);
            }
        }

        /**
         *  Removes all previous scheduled upload tasks, and schedules a new one
         */
        void scheduleNextUpload() {
            try {
                // Removing pending code 2 messages first leaves at most one scheduled upload.
                // 900000 ms is 15 minutes.
                removeMessages(2);
                sendEmptyMessageDelayed(2, 900000L);
            } catch (Exception e) {
                TalvoNixLogger.logException(className, "sendHandleNextUploadLogTransactionMessage - Exception = ", e);
            }
        }
    }
}
