/*
 * Runs the agent's background work. A singleton turns action strings into transaction objects and
 * posts them as messages to one worker thread, where ServiceHandler calls each transaction's
 * process in order. Registration is gated by canRegister, which is set either through
 * enableCanRegister or by a timer thread after timeLag seconds; the timer thread then fires the
 * register action itself. Periodic log uploads reschedule themselves every fifteen minutes once
 * started, while immediate uploads run once. onServiceDestroy drops queued messages, quits the
 * worker looper and clears the singleton, so the next init builds a fresh instance.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

class AgentService {

	private String TAG = getClass().getName();
	
	/**
	 * Action strings accepted by onAction; any other string is ignored without error.
	 */
	static final String ACTION_REGISTER_USER = "com.pepper.android.ACTION_REGISTER_USER";
	static final String ACTION_REGISTER_LIFECYCLE = "com.pepper.android.ACTION_REGISTER_LIFECYCLE";	
	static final String ACTION_UPLOAD_LOG = "com.pepper.android.ACTION_UPLOAD_LOG";
	static final String ACTION_UPLOAD_LOG_IMMEDIATE = "com.pepper.android.ACTION_UPLOAD_LOG_IMMEDIATE";

	/**
	 * Message codes for ServiceHandler. Each one maps to one transaction field, except EVENT_QUIT,
	 * which stops the worker looper.
	 */
	private static final int EVENT_HANDLE_REGISTER_USER = 1;	
	private static final int EVENT_HANDLE_UPLOAD_LOG = 2;
	private static final int EVENT_HANDLE_UPLOAD_LOG_IMMEDIATE = 3;
	private static final int EVENT_QUIT = 100;

	/**
	 * Fifteen minutes in milliseconds (15 * 60 * 1000 = 900000), the delay between periodic log
	 * uploads.
	 */
	private static final long UPLOAD_LOG_TIME_INTERVAL =  15 * 60 * 1000;
	private Context mContext;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;


	/**
	 * A message only names an event, so the handler runs whichever object is in the field when the
	 * message is handled. A newer onAction call replaces an older transaction before it runs.
	 */
	private Transaction mRegisterTransaction;
	public static Transaction mLifeCycleTransaction;
	private Transaction mUploadLogTransaction;
	private Transaction mUoloadLogImmediateTransaction;

    /**
     * canRegister is set but never cleared in this class; until it is set, ACTION_REGISTER_USER is
     * ignored. hasPendingFlush marks an immediate upload requested before registration was
     * allowed.
     */
    private boolean canRegister = false;
    private boolean hasPendingFlush = false;

	private static AgentService sInstance;
    /**
     * Backoff seed in seconds for the flush retry thread. It is doubled on each round and reset to
     * 10 after the loop, and it is static, so every instance shares it.
     */
    static int initialTimeValue = 10;
    int i;

	/**
	 * Creates the singleton only on the first call. Later calls ignore context and timeLag, so the
	 * first caller fixes the waiting delay.
	 */
	static void init(Context context, int timeLag) {

		if (sInstance == null) {
			sInstance = new AgentService(context, timeLag);
		}
	}

	public void enableCanRegister() {
        canRegister = true;
    }
	public boolean isCanRegister() {
        return canRegister;
    }

	static AgentService getInstance(Context context, int timeLag) {

		init(context, timeLag);
		return sInstance;
	}

	/**
	 * Starts the worker thread before building the handler, because getLooper blocks until that
	 * thread's looper exists. A second thread sleeps timeLag seconds (timeLag 10 gives 10000 ms).
	 * If canRegister is still false then, it sets it and fires the register action itself, so
	 * registration happens even when no referrer arrives.
	 */
	private AgentService(Context context, final int timeLag) {

		try {
			mContext = context;
			HandlerThread thread = new HandlerThread("TransactionService");
			thread.start();
			mServiceLooper = thread.getLooper();
			mServiceHandler = new ServiceHandler(mServiceLooper);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        LogUtils.d(TAG, "Waiting for INSTALL_REFERRER");
                        Thread.sleep((timeLag * 1000));
                        if (!canRegister) {

                            LogUtils.d(TAG, "INSTALL_REFERRER not found");
                            enableCanRegister();
                            onAction(ACTION_REGISTER_USER);
                        }
                    } catch (Exception e) {

                    }
                }
            }).start();
		} catch (Exception e) {
			LogUtils.e(TAG, "AgentService - Exception = ", e);
		}
	}

	/**
	 * Register and both upload actions only store a new transaction and post a message, so their
	 * work runs later on the worker thread. The lifecycle action instead runs process on the
	 * calling thread.
	 */
	void onAction(String action) {
		try {
            if ((AgentService.ACTION_REGISTER_USER.equals(action)) && canRegister == true) {

                // Registration is skipped entirely while the advertising ID is empty, even when
                // canRegister is set.
                if (!TextUtils.isEmpty(Config.getInstance().advertisingID)) {
                    mRegisterTransaction = new RegisterTransaction(mContext);
                    mServiceHandler.sendEmptyMessage(EVENT_HANDLE_REGISTER_USER);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Runs only when an immediate upload was requested before
                                // registration. With seed 10, rounds i=0..3 wait 20, 40, 80 and
                                // 160 seconds, each followed by an immediate upload. At i=4 the
                                // value doubles to 320, but the loop breaks without waiting. When
                                // the app key equals akey or zkey, each round skips both the wait
                                // and the upload.
                                if (hasPendingFlush) {
                                    for (i = 0; i < 5; i++) {

                                        initialTimeValue = initialTimeValue * 2;
                                        int tempTimeValue = initialTimeValue;

                                        if (i == 4) {
                                            break;
                                        } else {

                                            if (Config.getInstance().appKey.equals(Config.getInstance().akey) || (Config.getInstance().appKey.equals(Config.getInstance().zkey))) {

                                                LogUtils.d(TAG, "Agent din't call flush");
                                            } else {

                                                Thread.sleep(tempTimeValue * 1000);
                                                onAction(ACTION_UPLOAD_LOG_IMMEDIATE);
                                            }
                                        }
                                    }
                                    // Restores the seed so the next retry run starts at 20 seconds
                                    // again.
                                    initialTimeValue = 10;

                                }
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }
            } else if (AgentService.ACTION_UPLOAD_LOG.equals(action)) {

                // Starts the periodic cycle: the handler processes this transaction and schedules
                // the next round itself. Calling this action again restarts the fifteen-minute
                // timer.
                mUploadLogTransaction = new UploadLogTransaction(mContext);

                mServiceHandler.sendEmptyMessage(EVENT_HANDLE_UPLOAD_LOG);

            } else if (AgentService.ACTION_UPLOAD_LOG_IMMEDIATE.equals(action)) {

                // Before registration is allowed, an immediate upload is still posted now. It also
                // marks hasPendingFlush, so the retry thread sends it again once registration
                // starts.
                if (canRegister == false) {
                    hasPendingFlush = true;
                }
                mUoloadLogImmediateTransaction = new UploadLogTransaction(mContext);
                mServiceHandler.sendEmptyMessage(EVENT_HANDLE_UPLOAD_LOG_IMMEDIATE);
            } else if (AgentService.ACTION_REGISTER_LIFECYCLE.equals(action)) {

                mLifeCycleTransaction = new LifeCycleTransaction(mContext);
                mLifeCycleTransaction.process();
            }
		} catch (Exception e) {
			LogUtils.e(TAG, "Failed to do action - Exception = ", e);
		}
	}

	/**
	 * Clears the transactions first, so a message handled before the removal finds null fields and
	 * skips process. Queued work is removed next, and EVENT_QUIT is posted last, so the looper
	 * stops after any message already ahead of it. Clearing sInstance lets init create a new
	 * instance with its own worker thread.
	 */
	void onServiceDestroy() {
		try {
			mRegisterTransaction = null;
			mLifeCycleTransaction = null;
			mUploadLogTransaction = null;
			mUoloadLogImmediateTransaction = null;

			mServiceHandler.removeMessages(EVENT_HANDLE_REGISTER_USER);
			mServiceHandler.removeMessages(EVENT_HANDLE_UPLOAD_LOG);
			mServiceHandler.removeMessages(EVENT_HANDLE_UPLOAD_LOG_IMMEDIATE);
			mServiceHandler.sendEmptyMessage(EVENT_QUIT);
			sInstance = null;

		} catch (Exception e) {
			LogUtils.e(TAG, "onServiceDestroy Exception = ", e);
		}
	}

	/**
	 * Bound to the worker looper, so all transaction processing posted through messages runs one
	 * at a time on that single thread.
	 */
	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			
			try {

				switch (msg.what) {
					case EVENT_HANDLE_REGISTER_USER: {
						if (mRegisterTransaction != null) {
							mRegisterTransaction.process();
						}
						break;
					}
					
					// Reschedules even when the field is null, so once started the cycle keeps
					// ticking until onServiceDestroy removes it.
					case EVENT_HANDLE_UPLOAD_LOG: {
						if (mUploadLogTransaction != null) {
							mUploadLogTransaction.process();
						}
						sendHandleNextUploadLogTransactionMessage();
						break;
					}
					
					case EVENT_HANDLE_UPLOAD_LOG_IMMEDIATE: {
						if (mUoloadLogImmediateTransaction != null) {
							mUoloadLogImmediateTransaction.process();
						}
						break;
					}
					
					case EVENT_QUIT: {
						getLooper().quit();
						break;
					}
				}

			} catch (Exception e) {
				LogUtils.e(TAG, "handleMessage - Exception = ", e);
			}
		}

		/**
		 * Removes any pending upload message before posting a new one. At most one delayed upload
		 * is ever queued, so repeated triggers don't stack up.
		 */
		void sendHandleNextUploadLogTransactionMessage(){
			try {
				removeMessages(EVENT_HANDLE_UPLOAD_LOG);
				sendEmptyMessageDelayed(EVENT_HANDLE_UPLOAD_LOG, UPLOAD_LOG_TIME_INTERVAL);
			} catch (Exception e) {
				LogUtils.e(TAG, "sendHandleNextUploadLogTransactionMessage - Exception = ", e);
			}
		}
	}
}
