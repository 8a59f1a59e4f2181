/*
 * Wraps one NativeRenderer.Unit and turns each call into a field write or read on it. Focus, video
 * type, subscription and rectangle therefore live in the unit and are seen by anyone holding it.
 * The constructor sets the rectangle at once from the view size and pixel rect. refreshMyself
 * subscribes the unit to this client's own node id through MeetingUserUtils.
 */
package us.zoom.internal;

import com.belrozo.videobox.confapp.RendererUnitInfo;
import com.belrozo.videobox.stubs.NativeRenderer;
import com.belrozo.videobox.utils.meeting.MeetingUserUtils;

/** One render unit of the native renderer; every call sets the unit's state there. */
public class SDKVideoUnit {
    protected final NativeRenderer.Unit mUnit;

    public SDKVideoUnit(NativeRenderer.Unit unit, int viewWidth, int viewHeight, RendererUnitInfo info) {
        mUnit = unit;
        updateUnitInfo(viewWidth, viewHeight, info);
    }

    public static void initialize() {
        NativeRenderer.initialize();
    }

    public long getRendererInfo() {
        return mUnit.handle;
    }

    public void onCreate() {
        mUnit.created = true;
    }

    public void onDestroy() {
        // Only sets the destroyed flag; the other setters still write to the unit afterwards.
        mUnit.destroyed = true;
    }

    public void onIdle() {
        // Counts calls instead of storing a state, so repeated calls add up.
        mUnit.idleCalls++;
    }

    public void setFocus(boolean focus) {
        mUnit.focus = focus;
    }

    public boolean hasFocus() {
        return mUnit.focus;
    }

    public void setVideoType(int videoType) {
        mUnit.videoType = videoType;
    }

    /** The active renderer is the one with video type 1. */
    public boolean isActiveVideo() {
        // Any other video type means not active.
        return mUnit.videoType == 1;
    }

    public int getHeight() {
        return mUnit.height;
    }

    public void setUnitName(String name) {
        mUnit.name = name;
    }

    public void setUserNameVisible(boolean visible, boolean animate) {
        // The animate argument has no effect here.
        mUnit.userNameVisible = visible;
    }

    public void setBorderVisible(boolean visible) {
        mUnit.borderVisible = visible;
    }

    public void setBackgroundColor(int color) {
        mUnit.backgroundColor = color;
    }

    public void setShowAudioOff(boolean show) {
        mUnit.showAudioOff = show;
    }

    public void subscribe(long userId) {
        mUnit.subscribedUserId = userId;
    }

    public void unsubscribe() {
        // 0 is also what getMyNodeId answers outside a meeting, so refreshMyself with no meeting
        // leaves the unit unsubscribed.
        mUnit.subscribedUserId = 0;
    }

    public void clearRenderer() {
        mUnit.cleared = true;
    }

    public void updateUnitInfo(int viewWidth, int viewHeight, RendererUnitInfo info) {
        // The rect is in view pixels, and the view size goes along with it; for example, 0, 0,
        // 1080, 1920 covers all of a 1080 by 1920 view.
        mUnit.setRect(viewWidth, viewHeight, info.left, info.top, info.width, info.height);
    }

    public void onGLViewSizeChanged(int viewWidth, int viewHeight) {
        // Only the stored view size changes; the rectangle set by updateUnitInfo stays as it is.
        mUnit.viewWidth = viewWidth;
        mUnit.viewHeight = viewHeight;
    }

    public void updateMyselfState(boolean animate) {
        mUnit.myselfStateUpdates++;
    }

    public void refreshMyself() {
        // Subscribes to this client's node id, which is looked up again on each call.
        subscribe(MeetingUserUtils.getMyNodeId());
    }
}
