/*
 * Creates video units over new native units, hidden or not, with the second createUnit flag false;
 * destroying one only sets its unit's destroyed flag.
 */
package com.belrozo.videobox.sdk;

import com.belrozo.videobox.confapp.RendererUnitInfo;
import com.belrozo.videobox.stubs.NativeRenderer;

import us.zoom.internal.SDKVideoUnit;

public class SDKVideoSessionMgr {
    public static SDKVideoUnit createVideoUnit(boolean hidden, int viewWidth, int viewHeight, RendererUnitInfo info, int sessionId) {
        return new SDKVideoUnit(NativeRenderer.createUnit(hidden, false, sessionId), viewWidth, viewHeight, info);
    }

    public static void destroyVideoUnit(SDKVideoUnit unit) {
        unit.onDestroy();
    }
}
