/*
 * Abstract base for jobs: it keeps the application Context for subclasses to use in perform(), and
 * offers start and finish hooks that do nothing unless overridden.
 */
package com.talvonix.android;

import android.content.Context;

/**A Task represents a job bound to the application's {@link Context}.*/
abstract class Task {
    /**{@link Context} of the application*/
    protected Context context;

    /**Creates a new instance of {@link Task}.
     * @param context {@link Context} of the application*/
    public Task(Context context) {
        // Stored as given, with no null check, so subclasses read exactly what the caller passed.
        this.context = context;
    }

    /**Executes this task, must be implemented in subclasses.*/
    abstract void perform();

    /**Start hook, empty by default.*/
    public void onStarted(Context context, String appKey) {
    }

    /**Finish hook, empty by default.*/
    public void onFinished(Context context, String appKey) {
    }
}
