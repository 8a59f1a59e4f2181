/*
 * A single shared instance answers whether renderer creation is blocked by reading MeetingServer's
 * flag on every call.
 */
package com.belrozo.videobox.conference.module;

import com.belrozo.videobox.stubs.MeetingServer;

public class ConfModuleState {
    private static final ConfModuleState instance = new ConfModuleState();

    public static ConfModuleState getInstance() {
        return instance;
    }

    public boolean isRendererCreationBlocked() {
        return MeetingServer.rendererCreationBlocked;
    }
}
