/*
 * Runs as a started Android service that, on each start, loads the stored configuration into
 * AppConfig and, when the network is connected, hands work to TransactionManager on new background
 * threads. With no userId it starts both registration and log upload; with a userId it starts only
 * log upload. The service then stops itself for that start id, whether or not the work was handed
 * off or an exception occurred.
 */
package com.talvonix.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class LogService extends Service {

    public LogService() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it is used only by being
        // started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            Logger.info("LogService started");
            // Loading happens first so that the userId check below reads the persisted value and
            // not only what was already in memory.
            AgentDatabase.getInstance().loadConfig(AppConfig.getInstance());

            if(SdkUtils.isNetworkConnected(AppConfig.getInstance().context)) {
                // With no userId, registration and upload run on separate threads at the same
                // time, so their order is not guaranteed.
                if (TextUtils.isEmpty(AppConfig.getInstance().userId)) {
                    Logger.info("LogService---------IF----------CALL");
                    Thread registerThread = new Thread(new Runnable() {
                        public void run() {
                            // The second argument to getInstance differs between call sites here
                            // (20, 60 and 10); its effect is decided inside TransactionManager.
                            TransactionManager.getInstance(LogService.this.getApplicationContext(),20).handleAction("com.pepper.android.ACTION_REGISTER_USER");
                        }
                    });

                    registerThread.start();
                    Thread uploadLogThread = new Thread(new Runnable() {
                        public void run() {
                            TransactionManager.getInstance(LogService.this.getApplicationContext(), 60).handleAction("com.pepper.android.ACTION_UPLOAD_LOG");
                        }
                    });
                    uploadLogThread.start();
                }
                else {
                    Logger.info("LogService---------ELSE----------CALL");
                    Thread uploadLogThread = new Thread(new Runnable() {
                        public void run() {
                            TransactionManager.getInstance(LogService.this.getApplicationContext(), 10).handleAction("com.pepper.android.ACTION_UPLOAD_LOG");
                        }
                    });

                    uploadLogThread.start();
                }

            }
        }
        catch(Exception e)
        {
            // A failure while loading config or starting threads is only logged; execution still
            // reaches stopSelf below.
            Logger.error("Exception thrown from Log Service ",e);
        }
        // The work runs on the threads above, so the service stops once it has handed it on;
        // without a network nothing is sent on this start.
        stopSelf(startId);
        // Returns the base Service's default start mode for this start.
        return super.onStartCommand(intent, flags, startId);
    }
}
