/*
 * Holds one meeting user's node id, fixed when it is built.
 */
package com.belrozo.videobox.confapp;

public class CmmUser {
    private final long nodeId;

    public CmmUser(long nodeId) {
        this.nodeId = nodeId;
    }

    public long getNodeId() {
        return nodeId;
    }
}
