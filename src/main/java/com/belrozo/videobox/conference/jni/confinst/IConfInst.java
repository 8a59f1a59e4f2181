package com.belrozo.videobox.conference.jni.confinst;

import com.belrozo.videobox.confapp.CmmConfStatus;
import com.belrozo.videobox.confapp.CmmUser;
import com.belrozo.videobox.confapp.CmmUserList;
import com.belrozo.videobox.confapp.VideoSessionMgr;

/** One conference instance; its objects are null while no meeting is on. */
public interface IConfInst {
    VideoSessionMgr getVideoObj();

    CmmConfStatus getConfStatusObj();

    CmmUser getMyself();

    CmmUserList getUserList();

    int getClientWithoutOnHoldUserCount(boolean includeMyself);
}
