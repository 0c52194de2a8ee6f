/*
 * Base for tasks that are built with a Context and run through execute(). The onEvent and
 * onMessage hooks do nothing unless a subclass overrides them.
 */
package com.talvonix.android;

import android.content.Context;

abstract class BaseTask {
    protected Context context;

    public BaseTask(Context context) {
        this.context = context;
    }

    abstract void execute();

    public void onEvent(Context context, String event) {
    }

    public void onMessage(Context context, String message) {
    }
}
