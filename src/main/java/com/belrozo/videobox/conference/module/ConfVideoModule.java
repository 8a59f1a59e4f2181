package com.belrozo.videobox.conference.module;

import com.belrozo.videobox.stubs.MeetingServer;

public class ConfVideoModule {
    private static final ConfVideoModule instance = new ConfVideoModule();
    private final ActiveUserInfo activeUserInfo = new ActiveUserInfo();

    public static ConfVideoModule getInstance() {
        return instance;
    }

    public ActiveUserInfo getActiveUserInfo() {
        return activeUserInfo;
    }

    public static class ActiveUserInfo {
        /** The user whose video the meeting shows as active; 0 when there is none. */
        public long getActiveUserId(int confInstType) {
            return MeetingServer.activeUserId;
        }
    }
}
