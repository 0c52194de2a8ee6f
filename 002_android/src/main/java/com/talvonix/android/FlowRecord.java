/*
 * Plain holder for a flow id, its screen flow text and a time.
 */
package com.talvonix.android;

class FlowRecord {
    private String logTag = FlowRecord.class.getName();
    int flowId = 0;
    String screenFlow = "";
    long flowTime = 0;
}
