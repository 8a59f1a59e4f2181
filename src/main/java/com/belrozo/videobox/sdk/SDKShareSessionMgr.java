/*
 * Wraps a new, never hidden native unit for the session in a ShareRenderer sized to the view;
 * unlike video units, the second createUnit flag is true.
 */
package com.belrozo.videobox.sdk;

import com.belrozo.videobox.confapp.RendererUnitInfo;
import com.belrozo.videobox.stubs.NativeRenderer;

public class SDKShareSessionMgr {
    public static ShareRenderer createShareUnit(int viewWidth, int viewHeight, RendererUnitInfo info, int sessionId) {
        return new ShareRenderer(NativeRenderer.createUnit(false, true, sessionId), viewWidth, viewHeight, info);
    }
}
