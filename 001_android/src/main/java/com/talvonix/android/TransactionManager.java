/*
 * Runs the agent's network work on one background HandlerThread. handleAction turns an action
 * string into a task object kept in a field and posts message code 1, 2 or 3, and the handler then
 * starts the stored task on that thread. User registration waits until a referrer is marked
 * received and an advertising id exists. A separate thread marks the referrer received after the
 * wait time and asks again. Once requested, regular log upload reschedules itself every 15
 * minutes. Immediate uploads requested before the referrer arrived trigger a retry loop with
 * doubling delays when registration runs.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

class TransactionManager  {
    private Context context;

    private Looper looper;
    private TransactionHandler handler;
    private BaseTask registerUserTransaction;
    private BaseTask uploadLogTransaction;
    private BaseTask uploadImmediateTransaction;
    private static TransactionManager instance;
    /**
     * Stays false until markReferrerReceived is called, either from elsewhere or by the wait
     * thread below. While false, registration requests are ignored.
     */
    private boolean referrerReceived = false;
    private boolean uploadImmediate = false;
    /**
     * Static and shared by every retry loop. Each loop doubles it and resets it to 10 when it
     * finishes, matching AppConfig.DEFAULT_RETRY_SECONDS.
     */
    static int retryBackoffSeconds = 10;
    int retryCount;

    static final String ACTION_REGISTER_USER = "com.pepper.android.ACTION_REGISTER_USER";
    static final String ACTION_UPLOAD_LOG = "com.pepper.android.ACTION_UPLOAD_LOG";
    static final String ACTION_UPLOAD_LOG_IMMEDIATE = "com.pepper.android.ACTION_UPLOAD_LOG_IMMEDIATE";
    static final String ACTION_REGISTER_LIFECYCLE = "com.pepper.android.ACTION_REGISTER_LIFECYCLE";
    /**
     * Static, so PAgent's screen tracking reaches the tracker created by the most recent
     * ACTION_REGISTER_LIFECYCLE.
     */
    public static BaseTask lifecycleTransaction;

    private TransactionManager(final Context context, final int waitSeconds) {
        try {
            this.context = context;
            HandlerThread thread = new HandlerThread("TransactionService");
            thread.start();
            looper = thread.getLooper();
            handler = new TransactionHandler(looper);
            // registers anyway if no install referrer arrived within the wait time
            Thread referrerWaitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.info("waiting for INSTALL_REFERRER");
                        // waitSeconds is converted to milliseconds. With the 10 passed by init,
                        // this thread sleeps 10,000 ms before checking.
                        Thread.sleep(waitSeconds * 1000);
                        // The fallback still goes through handleAction, which also requires a
                        // non-empty advertisingId.
                        if (!referrerReceived) {
                            Logger.info("INSTALL_REFERRER not found");
                            // The mark must come before handleAction, because handleAction checks
                            // referrerReceived before it will register.
                            markReferrerReceived();
                            handleAction(ACTION_REGISTER_USER);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            referrerWaitThread.start();
        } catch (Exception e) {
            Logger.error("Exception thrown in AgentService constructor", e);
        }
    }

    /**
     * Only the first call's context and waitSeconds are used. Later calls, including those through
     * getInstance, get the existing instance unchanged.
     */
    static void ensureInstance(final Context context, final int waitSeconds) {
        if (instance == null) {
            instance = new TransactionManager(context, waitSeconds);
        }
    }

    public void markReferrerReceived() {
        referrerReceived = true;
    }

    public boolean isReferrerReceived() {
        return referrerReceived;
    }

    static TransactionManager getInstance(final Context context, final int waitSeconds) {
        ensureInstance(context, waitSeconds);
        return instance;
    }

    void handleAction(String action) {
        try {
            // A register request that fails these checks is dropped, not queued. It goes through
            // only when another register request arrives after both conditions hold.
            if (ACTION_REGISTER_USER.equals(action) && referrerReceived && !TextUtils.isEmpty(AppConfig.getInstance().advertisingId)) {
                registerUserTransaction = new RegisterTask(context);
                handler.sendEmptyMessage(1);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // retries pending immediate uploads with a doubling delay
                        try {
                            if(uploadImmediate) {
                                retryCount = 0;
                                // Starting from 10, the delays are 20, 40, 80 and 160 seconds,
                                // each followed by an immediate upload. On the fifth pass the
                                // value reaches 320 and the loop breaks before sleeping, so four
                                // uploads run at about 20, 60, 140 and 300 seconds.
                                while (retryCount < 5) {
                                    retryBackoffSeconds = retryBackoffSeconds * 2;
                                    int interval = retryBackoffSeconds;
                                    if(retryCount == 4) {
                                        break;
                                    }
                                    Thread.sleep(interval * 1000);
                                    // Referrer is already received on this path, so the re-entered
                                    // call does not set uploadImmediate again. It only posts
                                    // message 3.
                                    handleAction(ACTION_UPLOAD_LOG_IMMEDIATE);
                                    retryCount++;
                                }
                                retryBackoffSeconds = 10;
                            }
                        }
                        catch (Exception e){}
                    }
                });
                thread.start();
            }
            else if( ACTION_UPLOAD_LOG.equals(action)){
                uploadLogTransaction = new UploadLogTask(context);
                handler.sendEmptyMessage(2);
            }
            else if( ACTION_UPLOAD_LOG_IMMEDIATE.equals(action)){
                // Records that an immediate upload was asked for before attribution was ready, so
                // the next successful registration starts the retry loop.
                if(referrerReceived == false) {
                    uploadImmediate = true;
                }
                uploadImmediateTransaction = new UploadLogTask(context);
                handler.sendEmptyMessage(3);
            }
            else if (ACTION_REGISTER_LIFECYCLE.equals(action)){
                // Each call creates and starts a new tracker and replaces the previous one in the
                // static field.
                lifecycleTransaction = new SessionTracker(context);
                lifecycleTransaction.start();
            }

        } catch (Exception e) {
            Logger.error("failed to do action", e);
        }
    }

    /**
     * Messages are handled one at a time in posting order on the HandlerThread's looper. Each code
     * starts the task most recently stored for it, so a task replaced before its message runs is
     * never started.
     */
    private final class TransactionHandler extends Handler {

        public TransactionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch(msg.what){
                    case 1:
                        if(registerUserTransaction!= null) {
                            registerUserTransaction.start();
                        }
                        break;
                    case 2:
                        if(uploadLogTransaction != null) {
                            uploadLogTransaction.start();
                        }
                        // Rescheduling happens after the start call, so each handled code 2 sets
                        // up the next periodic upload.
                        scheduleUploadLog();
                        break;
                    case 3:
                        if(uploadImmediateTransaction != null) {
                            uploadImmediateTransaction.start();
                        }
                        break;
                    case 100:
                        // Stops the looper, after which no later message on this thread is
                        // processed.
                        getLooper().quit();
                        break;
                }

            } catch (Exception e) {
                Logger.error("Exception throwed in handleMessage", e);
            }
        }

        void scheduleUploadLog() {
            try {
                // Removing pending code 2 messages first keeps a single periodic upload scheduled.
                // A second ACTION_UPLOAD_LOG restarts the 900,000 ms (15-minute) timer instead of
                // adding another one.
                removeMessages(2);
                sendEmptyMessageDelayed(2, 900000L);

            } catch (Exception e) {
                Logger.error("Exception thrown in sendHandleNextUploadLogTransactionMessage", e);
            }
        }
    }
}
