/*
 * Extends the video unit with share access to the same native unit: the subscribed user id, and a
 * crop region stored as x, y, width and height in its four-int array.
 */
package com.belrozo.videobox.sdk;

import com.belrozo.videobox.confapp.RendererUnitInfo;
import com.belrozo.videobox.stubs.NativeRenderer;

import us.zoom.internal.SDKVideoUnit;

/** A unit that shows a user's shared screen, cropped to a region. */
public class ShareRenderer extends SDKVideoUnit {
    public ShareRenderer(NativeRenderer.Unit unit, int viewWidth, int viewHeight, RendererUnitInfo info) {
        super(unit, viewWidth, viewHeight, info);
    }

    public long getSubscribedUserId() {
        return mUnit.subscribedUserId;
    }

    public void setRegion(int x, int y, int width, int height) {
        mUnit.region[0] = x;
        mUnit.region[1] = y;
        mUnit.region[2] = width;
        mUnit.region[3] = height;
    }

    /**
     * Only reorders the arguments for the base method, which takes the view size first.
     */
    public void updateUnitInfo(RendererUnitInfo info, int viewWidth, int viewHeight) {
        updateUnitInfo(viewWidth, viewHeight, info);
    }
}
