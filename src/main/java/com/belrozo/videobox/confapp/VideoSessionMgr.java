/*
 * Sets a native unit's aspect mode by its renderer handle and does nothing for an unknown handle.
 * Manual mode and the selected user are read on each call from MeetingServer's shared static
 * fields.
 */
package com.belrozo.videobox.confapp;

import com.belrozo.videobox.stubs.MeetingServer;
import com.belrozo.videobox.stubs.NativeRenderer;

public class VideoSessionMgr {
    public void setAspectMode(long rendererInfo, int aspectMode) {
        NativeRenderer.Unit unit = NativeRenderer.findUnit(rendererInfo);
        if (unit != null) {
            unit.aspectMode = aspectMode;
        }
    }

    /** Manual mode: the user chose whom the active video shows. */
    public boolean isManualMode() {
        return MeetingServer.manualMode;
    }

    public long getSelectedUser() {
        return MeetingServer.selectedUser;
    }
}
