package com.talvonix.android;

/**
 * Plain data holder with no logic. Every counter and timestamp starts at 0.
 */
class TimingInfo {

    public int attempts = 0;
    public long startTime = 0;
    public long lastTime = 0;
    public int status = 0;

}
