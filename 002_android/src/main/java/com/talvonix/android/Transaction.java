/*
 * A base for background units of work: each holds the Context it was built with and runs its
 * action through process(), and the screen hooks do nothing unless overridden.
 */
package com.talvonix.android;

import android.content.Context;

abstract class Transaction {
    protected Context mContext;
    public Transaction(Context context) {
        mContext = context;
    }

    abstract void process();

    public void AddScreen(Context activity,String screenName) {

    }

    public void RemoveScreen(Context activity,String screenName) {

    }
}
