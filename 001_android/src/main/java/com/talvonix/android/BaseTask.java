/*
 * Base for modules that keep an Android Context and are run through start(); subclasses must
 * implement start and may react to flow start and stop events.
 */
package com.talvonix.android;

import android.content.Context;

abstract class BaseTask {
    protected Context context;

    public BaseTask(Context context) {
        this.context = context;
    }

    abstract void start();

    /**
     * Default is a no-op; only modules that track flows override these.
     */
    public void onFlowStart (Context aContext, String aflowName){

    }
    public void onFlowStop (Context aContext, String aflowName){

    }
}
