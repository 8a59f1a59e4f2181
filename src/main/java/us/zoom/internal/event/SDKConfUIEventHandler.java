package us.zoom.internal.event;

import com.belrozo.videobox.stubs.MeetingServer;

public class SDKConfUIEventHandler {
    private static final SDKConfUIEventHandler instance = new SDKConfUIEventHandler();

    public static SDKConfUIEventHandler getInstance() {
        return instance;
    }

    /** True while the SDK tears the meeting down. */
    public boolean isSDKCleanUpconfing() {
        return MeetingServer.cleaningUp;
    }
}
