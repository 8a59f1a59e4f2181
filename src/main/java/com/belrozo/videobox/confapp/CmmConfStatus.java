package com.belrozo.videobox.confapp;

import com.belrozo.videobox.stubs.MeetingServer;

public class CmmConfStatus {
    public boolean isMyself(long userId) {
        return userId == MeetingServer.myNodeId;
    }

    /** Users of the same conf instance type are the same when their node ids are. */
    public boolean isSameUser(int confInstType1, long userId1, int confInstType2, long userId2) {
        return confInstType1 == confInstType2 && userId1 == userId2;
    }
}
