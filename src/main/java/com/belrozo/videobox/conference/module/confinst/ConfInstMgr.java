/*
 * Holds one shared IConfInst whose getters answer objects only while MeetingServer reports a
 * meeting, and null otherwise, so callers must check for null. The video, status and user list
 * objects are made once and handed out again in every meeting. Myself is built fresh from the
 * current node id.
 */
package com.belrozo.videobox.conference.module.confinst;

import com.belrozo.videobox.confapp.CmmConfStatus;
import com.belrozo.videobox.confapp.CmmUser;
import com.belrozo.videobox.confapp.CmmUserList;
import com.belrozo.videobox.confapp.VideoSessionMgr;
import com.belrozo.videobox.conference.jni.confinst.IConfInst;
import com.belrozo.videobox.stubs.MeetingServer;

import java.util.Map;

public class ConfInstMgr {
    private static final ConfInstMgr instance = new ConfInstMgr();
    private final IConfInst confInst = new DefaultConfInst();

    public static ConfInstMgr getInstance() {
        return instance;
    }

    public IConfInst getConfInst() {
        return confInst;
    }

    /** The meeting's conference instance, as the conference engine reports it. */
    private static class DefaultConfInst implements IConfInst {
        private final VideoSessionMgr videoObj = new VideoSessionMgr();
        private final CmmConfStatus confStatus = new CmmConfStatus();
        private final CmmUserList userList = new CmmUserList();

        @Override
        public VideoSessionMgr getVideoObj() {
            return MeetingServer.inMeeting ? videoObj : null;
        }

        @Override
        public CmmConfStatus getConfStatusObj() {
            return MeetingServer.inMeeting ? confStatus : null;
        }

        @Override
        public CmmUser getMyself() {
            // A new CmmUser on each call, so two calls never answer the same object.
            return MeetingServer.inMeeting ? new CmmUser(MeetingServer.myNodeId) : null;
        }

        @Override
        public CmmUserList getUserList() {
            return MeetingServer.inMeeting ? userList : null;
        }

        @Override
        public int getClientWithoutOnHoldUserCount(boolean includeMyself) {
            int count = 0;
            // Takes the same class lock that CmmUserList uses while walking MeetingServer.users.
            synchronized (MeetingServer.class) {
                for (Map.Entry<Long, Boolean> user : MeetingServer.users.entrySet()) {
                    // A user counts when its on-hold value is false and it is either someone else
                    // or myself is included. With users 10, 20 and 30, 20 on hold and myself 10,
                    // this gives 2 with myself and 1 without.
                    if (!user.getValue() && (includeMyself || user.getKey() != MeetingServer.myNodeId)) {
                        count++;
                    }
                }
            }
            return count;
        }
    }
}
