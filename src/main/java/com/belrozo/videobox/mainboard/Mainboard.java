package com.belrozo.videobox.mainboard;

import com.belrozo.videobox.stubs.MeetingServer;

public class Mainboard {
    private static final Mainboard mainboard = new Mainboard();

    public static Mainboard getMainboard() {
        return mainboard;
    }

    /** The conf app exists while a meeting is on. */
    public boolean isSDKConfAppCreated() {
        return MeetingServer.inMeeting;
    }
}
