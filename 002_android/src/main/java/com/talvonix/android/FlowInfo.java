/*
 * Plain holder for a flow's depth, path and timestamp, which start at zero or empty.
 */
package com.talvonix.android;

/**
 * FlowInfo
 */
class FlowInfo {
    int depth;

    String flowPath;

    long timestamp;

    /**
     * Constructor of FlowInfo
     */
    FlowInfo() {
        this.depth = 0;
        this.flowPath = "";
        this.timestamp = 0;
    }
}
