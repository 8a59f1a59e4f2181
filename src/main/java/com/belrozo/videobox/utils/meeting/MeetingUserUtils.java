package com.belrozo.videobox.utils.meeting;

import com.belrozo.videobox.confapp.CmmUser;
import com.belrozo.videobox.conference.module.confinst.ConfInstMgr;

public class MeetingUserUtils {
    /** This client's node id, or 0 outside a meeting. */
    public static long getMyNodeId() {
        CmmUser myself = ConfInstMgr.getInstance().getConfInst().getMyself();
        return myself == null ? 0 : myself.getNodeId();
    }
}
