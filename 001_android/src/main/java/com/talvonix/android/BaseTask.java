package com.talvonix.android;

import android.content.Context;

abstract class BaseModule {
    protected Context context;

    public BaseModule(Context context) {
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
