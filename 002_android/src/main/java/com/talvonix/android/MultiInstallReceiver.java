/*
 * Handles the install-referrer broadcast by passing it on, through reflection, to every other
 * receiver in this app that is declared for the same action. It then handles the referrer itself
 * through the inherited processReferrer.
 */
package com.talvonix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class MultiInstallReceiver extends InstallReceiver {

    private String TAG=MultiInstallReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

        PackageManager pm = context.getPackageManager();
        // Lists the receivers on the device that are declared for the referrer action; the loop
        // keeps only those in this app's package.
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(new Intent("com.android.vending.INSTALL_REFERRER"),0);
        for (ResolveInfo resolveInfo : matches) {
            String action=intent.getAction();
            if (resolveInfo.activityInfo.packageName.equals(context.getPackageName()) && "com.android.vending.INSTALL_REFERRER".equals(action)) {
                // Skips this class so that it does not call itself again and again.
                if(!MultiInstallReceiver.class.getName().equals(resolveInfo.activityInfo.name)){
                    try{
                        Class receiverClass = Class.forName(resolveInfo.activityInfo.name);
                        // Needs a public no-argument constructor, and any failure is logged while
                        // the loop goes on.
                        BroadcastReceiver receiver = (BroadcastReceiver) receiverClass.newInstance();
                        receiver.onReceive(context,intent);
                    }catch (Throwable throwable){
                        TalvoNixLogger.logException(TAG,"Failed to broadcast again", throwable);
                    }
                }
            }
        }
        // Runs after the forwarding loop, whatever the intent's action is.
        processReferrer(context,intent);
    }

}
