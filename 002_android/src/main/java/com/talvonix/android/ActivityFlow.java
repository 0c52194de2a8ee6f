package com.talvonix.android;

/**
 * Tracks activity flow and navigation paths through the application.
 * Records the sequence of activities visited and the timestamp of the flow.
 */
class ActivityFlow {

    /** Identifier for this activity flow */
    int flowId = 0;

    /** "$"-separated string of activity names in the order visited */
    String pageFlow = "";

    /** Timestamp when the flow was recorded (in milliseconds) */
    long flowTime = 0;
}
