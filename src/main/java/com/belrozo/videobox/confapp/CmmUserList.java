package com.belrozo.videobox.confapp;

import com.belrozo.videobox.stubs.MeetingServer;

import java.util.Map;

public class CmmUserList {
    /** The first user other than myself (when excludeMyself), skipping users on hold unless includeOnHold. */
    public CmmUser getPeerUser(boolean includeOnHold, boolean excludeMyself) {
        synchronized (MeetingServer.class) {
            for (Map.Entry<Long, Boolean> user : MeetingServer.users.entrySet()) {
                if ((includeOnHold || !user.getValue()) && !(excludeMyself && user.getKey() == MeetingServer.myNodeId)) {
                    return new CmmUser(user.getKey());
                }
            }
        }
        return null;
    }
}
