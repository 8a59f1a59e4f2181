/*
 * Keeps, for each meeting session id, a holder of video and share renderers, and creates, lays
 * out, refreshes, focuses and destroys them through one shared instance. startHiddenRenderer is
 * the one method that adds a holder to the map. The preview, active, per-user and share start
 * methods then fill slots in that holder, so they rely on it having been called first for the same
 * session. Layouts arrive as percentages of the view and become pixel rectangles before units are
 * created or updated. Teardown goes through unsubscribe, clearRenderer and onDestroy, and clears
 * the session's focus flag when the destroyed unit held focus.
 */
package com.belrozo.videobox.sdk;

import com.belrozo.videobox.confapp.CmmConfStatus;
import com.belrozo.videobox.confapp.CmmUser;
import com.belrozo.videobox.confapp.CmmUserList;
import com.belrozo.videobox.confapp.RendererUnitInfo;
import com.belrozo.videobox.confapp.VideoSessionMgr;
import com.belrozo.videobox.conference.jni.confinst.IConfInst;
import com.belrozo.videobox.conference.module.ConfModuleState;
import com.belrozo.videobox.conference.module.ConfVideoModule;
import com.belrozo.videobox.conference.module.confinst.ConfInstMgr;
import com.belrozo.videobox.utils.meeting.MeetingUserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.zoom.androidlib.util.ZMLog;
import us.zoom.internal.SDKVideoUnit;
import us.zoom.internal.jni.helper.ZoomMeetingSDKMeetingHelper;
import us.zoom.sdk.MobileRTCRenderInfo;
import us.zoom.sdk.MobileRTCVideoUnitRenderInfo;

/**
 * Singleton holding all render state. Apart from getInstance, none of its methods is synchronized,
 * so callers must keep their calls on one thread.
 */
public class VideoRenderManager {
    private static final String TAG = VideoRenderManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and never reset, so the constructor's initialize call runs
     * once per process.
     */
    private static VideoRenderManager instance;
    /**
     * Session id to holder. startHiddenRenderer is the one place that puts entries here;
     * removeSession and clearAll take them out.
     */
    private Map<Integer, SessionHolder> sessions = new HashMap<>();

    /**
     * One session's renderers. A session can show a preview, one active-speaker unit and any
     * number of per-user units, or instead a single share unit, next to its hidden unit.
     */
    class SessionHolder {
        /**
         * Last value passed to setSessionIdle for this session.
         */
        boolean idle = true;
        /**
         * Set by setSessionIdle when one of this holder's renderers is given focus. Cleared when
         * that session leaves idle, when another session takes focus over, or when a focused
         * renderer here is destroyed.
         */
        boolean focused = false;
        SDKVideoUnit activeRenderer;
        ShareRenderer shareRenderer;
        /**
         * One unit per user id. startVideo refuses a second unit for a user already in this map.
         */
        Map<Long, SDKVideoUnit> videoRenderers = new HashMap<>();
        /**
         * Created with the hidden flag and a 1x1 rectangle at the origin, and released through
         * SDKVideoSessionMgr.destroyVideoUnit rather than onDestroy.
         */
        SDKVideoUnit hiddenRenderer;
        /**
         * Subscribed to the local user's node id by startPreview.
         */
        SDKVideoUnit previewRenderer;
    }

    /**
     * Synchronized so that two first calls racing each other still produce a single instance.
     */
    public static synchronized VideoRenderManager getInstance() {
        if (instance == null) {
            instance = new VideoRenderManager();
        }
        return instance;
    }

    private VideoRenderManager() {
        SDKVideoUnit.initialize();
    }

    /**
     * Notifies every active and per-user unit of the session with onIdle. When the session leaves
     * idle, it drops their focus and the session's flag. With focus mode on, an idle unfocused
     * session may take focus: it gets focus outright if no session holds it, or takes it over when
     * its chosen renderer is taller than the currently focused one. Does nothing for an unknown
     * session id.
     */
    public void setSessionIdle(int sessionId, boolean idle) {
        SessionHolder holder = this.sessions.get(sessionId);
        if (holder != null) {
            holder.idle = idle;
            if (holder.activeRenderer != null) {
                holder.activeRenderer.onIdle();
                // Leaving idle gives up focus, so a session that is not idle never keeps a focused
                // renderer.
                if (!idle) {
                    holder.activeRenderer.setFocus(false);
                }
            }
            SessionHolder matchedHolder = null;
            int matchedHeight = 0;
            SDKVideoUnit maxHeightActiveVideo = null;
            SDKVideoUnit activeSubscriber = null;
            SDKVideoUnit subscriber = null;
            // Collects candidates for focus. activeSubscriber ends as the last unit flagged as
            // active video and subscriber as the first unit not flagged. HashMap iteration order
            // decides which ones those are when there are several.
            for (Map.Entry<Long, SDKVideoUnit> entry : holder.videoRenderers.entrySet()) {
                SDKVideoUnit renderer = entry.getValue();
                if (renderer != null) {
                    renderer.onIdle();
                    if (!idle) {
                        renderer.setFocus(false);
                    }
                    if (renderer.isActiveVideo()) {
                        activeSubscriber = renderer;
                    } else if (subscriber == null) {
                        subscriber = renderer;
                    }
                }
            }
            if (!idle) {
                holder.focused = false;
            }
            // With focus mode off the method stops after the onIdle calls and focus drops above.
            if (ZoomMeetingSDKMeetingHelper.getInstance().isFocusModeEnabled()) {
                // Find the session currently holding focus and the renderer that has it.
                for (SessionHolder s : this.sessions.values()) {
                    if (!s.focused) {
                        continue;
                    }
                    // The focused session's active renderer sets the height to beat. Its per-user
                    // units replace it only when taller.
                    if (s.activeRenderer != null) {
                        matchedHeight = s.activeRenderer.getHeight();
                        maxHeightActiveVideo = s.activeRenderer;
                    }
                    if (s.videoRenderers != null) {
                        for (SDKVideoUnit r : s.videoRenderers.values()) {
                            // The break keeps the first focused unit found that is taller than the
                            // baseline, not the tallest one in the map.
                            if (r.hasFocus() && r.getHeight() > matchedHeight) {
                                matchedHeight = r.getHeight();
                                maxHeightActiveVideo = r;
                                break;
                            }
                        }
                    }
                    // Looks at the first focused session in map order and then stops.
                    // matchedHolder can be this same session when it is already focused, but that
                    // case is filtered out below.
                    matchedHolder = s;
                    break;
                }
                // Only an idle session that does not already hold focus competes for it.
                if (idle && !holder.focused) {
                    // No session holds focus, so this one takes it with no height test. The order
                    // of preference is the active renderer, then a unit flagged as active video,
                    // then any other per-user unit. With no renderers at all, focused stays false.
                    if (matchedHolder == null) {
                        if (holder.activeRenderer != null) {
                            holder.activeRenderer.setFocus(true);
                            holder.focused = true;
                        } else if (activeSubscriber != null) {
                            activeSubscriber.setFocus(true);
                            holder.focused = true;
                        } else if (subscriber != null) {
                            subscriber.setFocus(true);
                            holder.focused = true;
                        }
                        return;
                    }
                    // Take the focus over only when this session's renderer is taller.
                    if (holder.activeRenderer != null) {
                        // Strictly taller wins. If the focused renderer is 360 high and this one
                        // 720, focus moves here and the other session's flag and renderer lose it.
                        // With equal heights focus stays where it was.
                        if (holder.activeRenderer.getHeight() > matchedHeight) {
                            holder.activeRenderer.setFocus(true);
                            holder.focused = true;
                            if (matchedHolder != null) {
                                matchedHolder.focused = false;
                            }
                            if (maxHeightActiveVideo != null) {
                                maxHeightActiveVideo.setFocus(false);
                            }
                        }
                        // Returns whether or not the height test passed, so a session with an
                        // active renderer never offers its per-user units for focus.
                        return;
                    }
                    // Checked only when the session has no active renderer, with the same height
                    // rule.
                    if (activeSubscriber != null) {
                        if (activeSubscriber.getHeight() > matchedHeight) {
                            activeSubscriber.setFocus(true);
                            holder.focused = true;
                            if (matchedHolder != null) {
                                matchedHolder.focused = false;
                            }
                            if (maxHeightActiveVideo != null) {
                                maxHeightActiveVideo.setFocus(false);
                            }
                        }
                        return;
                    }
                    // Last fallback, used when there is neither an active renderer nor an
                    // active-video unit.
                    if (subscriber != null && subscriber.getHeight() > matchedHeight) {
                        subscriber.setFocus(true);
                        holder.focused = true;
                        if (matchedHolder != null) {
                            matchedHolder.focused = false;
                        }
                        if (maxHeightActiveVideo != null) {
                            maxHeightActiveVideo.setFocus(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when any holder in the map has its focused flag set.
     */
    private boolean hasFocusedSession() {
        for (Map.Entry<Integer, SessionHolder> e : this.sessions.entrySet()) {
            SessionHolder holder = e.getValue();
            if (holder != null && holder.focused) {
                return true;
            }
        }
        return false;
    }

    /**
     * startShare uses this, so a share unit starts only in a session whose preview, active,
     * per-user and share slots are all empty. The hidden renderer does not count.
     */
    private boolean hasAnyRenderer(int sessionId) {
        return hasPreviewRenderer(sessionId) || hasActiveRenderer(sessionId) || hasVideoRenderers(sessionId) || hasShareRenderer(sessionId);
    }

    /**
     * Presence check by key. A user mapped to a null unit still counts as present.
     */
    private boolean hasVideoRenderer(int sessionId, long userId) {
        SessionHolder holder = this.sessions.get(sessionId);
        return holder != null && holder.videoRenderers.containsKey(userId);
    }

    private boolean hasVideoRenderers(int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        return holder != null && holder.videoRenderers.size() > 0;
    }

    private boolean hasActiveRenderer(int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        return holder != null && holder.activeRenderer != null;
    }

    private boolean hasPreviewRenderer(int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        return holder != null && holder.previewRenderer != null;
    }

    private boolean hasShareRenderer(int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        return holder != null && holder.shareRenderer != null;
    }

    /**
     * Creates the session's single active-speaker unit and picks whose video it shows through
     * assignActiveUser. Returns false when there is no video object, when an active or share unit
     * already exists, or when creation is blocked.
     */
    public boolean startActiveVideo(MobileRTCVideoUnitRenderInfo renderInfo, int viewW, int viewH, int sessionId) {
        VideoSessionMgr videoObj = ConfInstMgr.getInstance().getConfInst().getVideoObj();
        if (videoObj == null || hasActiveRenderer(sessionId) || hasShareRenderer(sessionId)) {
            return false;
        }
        // The percentages in renderInfo are clamped in place and turned into pixels against viewW
        // and viewH.
        SDKVideoUnit activeVideoRenderer = createVideoRenderer(toRendererUnitInfo(renderInfo, viewW, viewH), viewW, viewH, sessionId);
        if (activeVideoRenderer == null) {
            return false;
        }
        activeVideoRenderer.setUnitName("ActiveVideo_" + sessionId);
        activeVideoRenderer.setUserNameVisible(renderInfo.is_username_visible, false);
        activeVideoRenderer.setBorderVisible(renderInfo.is_border_visible);
        activeVideoRenderer.setBackgroundColor(renderInfo.backgroud_color);
        activeVideoRenderer.setShowAudioOff(renderInfo.is_show_audio_off);
        // Aspect mode is applied through the video object, keyed by the unit's renderer info, not
        // on the unit itself.
        videoObj.setAspectMode(activeVideoRenderer.getRendererInfo(), renderInfo.aspect_mode);
        // onCreate runs before any subscription is made for the unit.
        activeVideoRenderer.onCreate();
        assignActiveUser(activeVideoRenderer);
        // Relies on a holder already existing for this session, which startHiddenRenderer creates.
        this.sessions.get(sessionId).activeRenderer = activeVideoRenderer;
        return true;
    }

    /**
     * Creates the session's self-view and subscribes it to the local user's node id. Unlike the
     * other units it sets no user-name visibility. Refused when a preview or share unit already
     * exists.
     */
    public boolean startPreview(MobileRTCVideoUnitRenderInfo renderInfo, int viewW, int viewH, int sessionId) {
        VideoSessionMgr videoObj = ConfInstMgr.getInstance().getConfInst().getVideoObj();
        if (videoObj == null || hasPreviewRenderer(sessionId) || hasShareRenderer(sessionId)) {
            return false;
        }
        SDKVideoUnit previewRenderer = createVideoRenderer(toRendererUnitInfo(renderInfo, viewW, viewH), viewW, viewH, sessionId);
        if (previewRenderer == null) {
            return false;
        }
        previewRenderer.setUnitName("MyPreview_" + sessionId);
        previewRenderer.setBorderVisible(renderInfo.is_border_visible);
        previewRenderer.setBackgroundColor(renderInfo.backgroud_color);
        previewRenderer.setShowAudioOff(renderInfo.is_show_audio_off);
        videoObj.setAspectMode(previewRenderer.getRendererInfo(), renderInfo.aspect_mode);
        previewRenderer.onCreate();
        previewRenderer.subscribe(MeetingUserUtils.getMyNodeId());
        this.sessions.get(sessionId).previewRenderer = previewRenderer;
        return true;
    }

    /**
     * Creates a unit for one user and stores it under that user id. Video type 0 marks it as a
     * per-user unit; assignActiveUser sets type 1 for the active-speaker unit. Refused for a
     * duplicate user, while a share unit exists, or when creation is blocked.
     */
    public boolean startVideo(MobileRTCVideoUnitRenderInfo renderInfo, int viewW, int viewH, int sessionId, long userId) {
        VideoSessionMgr videoObj = ConfInstMgr.getInstance().getConfInst().getVideoObj();
        if (videoObj == null || hasVideoRenderer(sessionId, userId) || hasShareRenderer(sessionId)) {
            return false;
        }
        SDKVideoUnit videoRenderer = createVideoRenderer(toRendererUnitInfo(renderInfo, viewW, viewH), viewW, viewH, sessionId);
        if (videoRenderer == null) {
            return false;
        }
        videoRenderer.setVideoType(0);
        videoRenderer.setUnitName("Video_" + sessionId + "_" + userId);
        videoRenderer.setUserNameVisible(renderInfo.is_username_visible, false);
        videoRenderer.setBorderVisible(renderInfo.is_border_visible);
        videoRenderer.setBackgroundColor(renderInfo.backgroud_color);
        videoRenderer.setShowAudioOff(renderInfo.is_show_audio_off);
        videoObj.setAspectMode(videoRenderer.getRendererInfo(), renderInfo.aspect_mode);
        videoRenderer.onCreate();
        videoRenderer.subscribe(userId);
        this.sessions.get(sessionId).videoRenderers.put(userId, videoRenderer);
        return true;
    }

    /**
     * Creates the session's hidden unit and registers the session, reusing an existing holder so
     * renderers already started in it are kept. Fails only when renderer creation is blocked or
     * the unit cannot be created.
     */
    public boolean startHiddenRenderer(int viewW, int viewH, int sessionId) {
        if (ConfModuleState.getInstance().isRendererCreationBlocked()) {
            return false;
        }
        // The first argument true marks the unit as hidden, unlike the false passed in
        // createVideoRenderer.
        SDKVideoUnit renderer = SDKVideoSessionMgr.createVideoUnit(true, viewW, viewH, new RendererUnitInfo(0, 0, 1, 1), sessionId);
        if (renderer == null) {
            return false;
        }
        SessionHolder holder = new SessionHolder();
        if (this.sessions.containsKey(sessionId) && this.sessions.get(sessionId) != null) {
            holder = this.sessions.get(sessionId);
        }
        holder.hiddenRenderer = renderer;
        this.sessions.put(sessionId, holder);
        return true;
    }

    /**
     * Callers can use this to see whether the session has been registered with a hidden unit
     * before starting other renderers.
     */
    public boolean hasHiddenRenderer(int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        return holder != null && holder.hiddenRenderer != null;
    }

    /**
     * Re-lays-out an existing per-user unit and reapplies its display options. Does nothing when
     * the video object, the session or that user's unit is missing.
     */
    public void updateVideo(MobileRTCVideoUnitRenderInfo renderInfo, int viewW, int viewH, int sessionId, long userId) {
        VideoSessionMgr videoObj = ConfInstMgr.getInstance().getConfInst().getVideoObj();
        if (videoObj != null) {
            RendererUnitInfo cameraRect = toRendererUnitInfo(renderInfo, viewW, viewH);
            SessionHolder holder = this.sessions.get(sessionId);
            if (holder != null && holder.videoRenderers.containsKey(userId)) {
                SDKVideoUnit videoRenderer = holder.videoRenderers.get(userId);
                if (videoRenderer != null) {
                    videoRenderer.updateUnitInfo(viewW, viewH, cameraRect);
                    videoRenderer.setUserNameVisible(renderInfo.is_username_visible, false);
                    videoRenderer.setBorderVisible(renderInfo.is_border_visible);
                    videoRenderer.setBackgroundColor(renderInfo.backgroud_color);
                    videoRenderer.setShowAudioOff(renderInfo.is_show_audio_off);
                    videoObj.setAspectMode(videoRenderer.getRendererInfo(), renderInfo.aspect_mode);
                }
            }
        }
    }

    /**
     * Resubscribes, in every session, the first per-user unit whose key isSameUser matches the
     * local user's node id. This lets the local video be re-bound without recreating units. Does
     * nothing without a conference status object or local user.
     */
    public void refreshMyVideo() {
        IConfInst confInst = ConfInstMgr.getInstance().getConfInst();
        CmmConfStatus cmmConfStatus = confInst.getConfStatusObj();
        if (cmmConfStatus != null) {
            CmmUser user = confInst.getMyself();
            if (user != null) {
                // The node id is narrowed to int before comparison.
                int myUserId = (int) user.getNodeId();
                for (SessionHolder holder : this.sessions.values()) {
                    if (holder != null) {
                        Map<Long, SDKVideoUnit> videoRenderers = holder.videoRenderers;
                        if (videoRenderers != null) {
                            for (Map.Entry<Long, SDKVideoUnit> element : videoRenderers.entrySet()) {
                                if (cmmConfStatus.isSameUser(1, myUserId, 1, element.getKey())) {
                                    element.getValue().subscribe(element.getKey());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies layout, border, background and aspect mode to the preview. Username and audio-off
     * settings are not touched here.
     */
    public void updatePreview(MobileRTCVideoUnitRenderInfo renderInfo, int viewW, int viewH, int sessionId) {
        VideoSessionMgr videoObj = ConfInstMgr.getInstance().getConfInst().getVideoObj();
        if (videoObj != null) {
            RendererUnitInfo cameraRect = toRendererUnitInfo(renderInfo, viewW, viewH);
            SessionHolder holder = this.sessions.get(sessionId);
            if (holder != null && holder.previewRenderer != null) {
                holder.previewRenderer.updateUnitInfo(viewW, viewH, cameraRect);
                holder.previewRenderer.setBorderVisible(renderInfo.is_border_visible);
                holder.previewRenderer.setBackgroundColor(renderInfo.backgroud_color);
                videoObj.setAspectMode(holder.previewRenderer.getRendererInfo(), renderInfo.aspect_mode);
            }
        }
    }

    /**
     * Reapplies layout and every display option to the active unit without changing its
     * subscription. Use refreshActiveRenderer to re-pick the user.
     */
    public void updateActiveVideo(MobileRTCVideoUnitRenderInfo renderInfo, int viewW, int viewH, int sessionId) {
        VideoSessionMgr videoObj = ConfInstMgr.getInstance().getConfInst().getVideoObj();
        if (videoObj != null) {
            RendererUnitInfo cameraRect = toRendererUnitInfo(renderInfo, viewW, viewH);
            SessionHolder holder = this.sessions.get(sessionId);
            if (holder != null && holder.activeRenderer != null) {
                holder.activeRenderer.updateUnitInfo(viewW, viewH, cameraRect);
                holder.activeRenderer.setUserNameVisible(renderInfo.is_username_visible, false);
                holder.activeRenderer.setBorderVisible(renderInfo.is_border_visible);
                holder.activeRenderer.setBackgroundColor(renderInfo.backgroud_color);
                holder.activeRenderer.setShowAudioOff(renderInfo.is_show_audio_off);
                videoObj.setAspectMode(holder.activeRenderer.getRendererInfo(), renderInfo.aspect_mode);
            }
        }
    }

    /**
     * Passes the new surface size to every unit in the session, including the hidden unit, so each
     * can recompute its pixel placement.
     */
    public void onViewSizeChanged(int surfaceW, int surfaceH, int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        if (holder != null) {
            if (holder.hiddenRenderer != null) {
                holder.hiddenRenderer.onGLViewSizeChanged(surfaceW, surfaceH);
            }
            if (holder.previewRenderer != null) {
                holder.previewRenderer.onGLViewSizeChanged(surfaceW, surfaceH);
            }
            if (holder.activeRenderer != null) {
                holder.activeRenderer.onGLViewSizeChanged(surfaceW, surfaceH);
            }
            if (holder.shareRenderer != null) {
                holder.shareRenderer.onGLViewSizeChanged(surfaceW, surfaceH);
            }
            for (SDKVideoUnit r : holder.videoRenderers.values()) {
                if (r != null) {
                    r.onGLViewSizeChanged(surfaceW, surfaceH);
                }
            }
        }
    }

    public void clearAll() {
        // Iterate over a copy, removeSession() modifies the map.
        for (Integer sessionId : new ArrayList<>(this.sessions.keySet())) {
            removeSession(sessionId);
        }
        // Every removeSession call already removed its key, so this clear only matters for keys
        // added during the loop.
        this.sessions.clear();
    }

    /**
     * Tears down every visible unit but keeps the hidden unit and the holder, so the session stays
     * registered and the start methods can be called again.
     */
    public void releaseSession(int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        if (holder != null) {
            clearActiveRenderer(sessionId);
            clearPreview(sessionId);
            clearVideoRenderers(sessionId);
            clearShare(sessionId);
        }
    }

    /**
     * Full teardown, including the hidden unit. The key is then removed, so new renderers need
     * another startHiddenRenderer call.
     */
    public void removeSession(int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        if (holder != null) {
            clearActiveRenderer(sessionId);
            clearPreview(sessionId);
            clearVideoRenderers(sessionId);
            clearShare(sessionId);
            clearHiddenRenderer(sessionId);
        }
        this.sessions.remove(sessionId);
    }

    /**
     * Unsubscribes, clears and destroys the active unit. Focus is read after onDestroy, and the
     * session flag is dropped if the unit still reports it.
     */
    public void clearActiveRenderer(int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        if (!(holder == null || holder.activeRenderer == null)) {
            holder.activeRenderer.unsubscribe();
            holder.activeRenderer.clearRenderer();
            holder.activeRenderer.onDestroy();
            if (holder.activeRenderer.hasFocus()) {
                holder.focused = false;
            }
            holder.activeRenderer = null;
        }
    }

    public void clearVideoRenderers(int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        if (holder != null) {
            // Each unit is destroyed before the map is cleared, so no unit is left subscribed once
            // it is dropped from the map.
            for (Map.Entry<Long, SDKVideoUnit> entry : holder.videoRenderers.entrySet()) {
                SDKVideoUnit videoRenderer = entry.getValue();
                if (videoRenderer != null) {
                    videoRenderer.unsubscribe();
                    videoRenderer.clearRenderer();
                    videoRenderer.onDestroy();
                    if (videoRenderer.hasFocus()) {
                        holder.focused = false;
                    }
                }
            }
            // Cleared after the loop, not during it, so the entry iterator never sees the map
            // change.
            holder.videoRenderers.clear();
        }
    }

    /**
     * Same teardown as clearVideoRenderers, but for one user. The key is removed even when it maps
     * to a null unit.
     */
    public void removeVideoRenderer(long userId, int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        if (holder != null && holder.videoRenderers.containsKey(userId)) {
            SDKVideoUnit videoRenderer = holder.videoRenderers.get(userId);
            if (videoRenderer != null) {
                videoRenderer.unsubscribe();
                videoRenderer.clearRenderer();
                videoRenderer.onDestroy();
                if (videoRenderer.hasFocus()) {
                    holder.focused = false;
                }
            }
            holder.videoRenderers.remove(userId);
        }
    }

    /**
     * The share unit is only destroyed; no unsubscribe or clear is called on it here.
     */
    public void clearShare(int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        if (holder != null && holder.shareRenderer != null) {
            holder.shareRenderer.onDestroy();
            holder.shareRenderer = null;
        }
    }

    /**
     * Hidden units are released through the session manager, matching how startHiddenRenderer
     * created them.
     */
    public void clearHiddenRenderer(int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        if (holder != null && holder.hiddenRenderer != null) {
            SDKVideoSessionMgr.destroyVideoUnit(holder.hiddenRenderer);
            holder.hiddenRenderer = null;
        }
    }

    public void clearPreview(int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        if (holder != null && holder.previewRenderer != null) {
            holder.previewRenderer.unsubscribe();
            holder.previewRenderer.clearRenderer();
            holder.previewRenderer.onDestroy();
            holder.previewRenderer = null;
        }
    }

    /**
     * Returns the share unit's renderer info handle, or -1 when there is no video object, the
     * session already has any visible renderer, or creation fails. The unit is subscribed to
     * subscribeUserId, which updateVideoList later reuses to resubscribe.
     */
    public long startShare(RendererUnitInfo renderInfo, int surfaceW, int surfaceH, int sessionId, long subscribeUserId) {
        VideoSessionMgr videoObj = ConfInstMgr.getInstance().getConfInst().getVideoObj();
        if (videoObj == null) {
            return -1L;
        }
        if (hasAnyRenderer(sessionId)) {
            return -1L;
        }
        ShareRenderer shareRenderer = createShareRenderer(renderInfo, surfaceW, surfaceH, sessionId);
        if (shareRenderer == null) {
            return -1L;
        }
        shareRenderer.onCreate();
        shareRenderer.subscribe(subscribeUserId);
        this.sessions.get(sessionId).shareRenderer = shareRenderer;
        return shareRenderer.getRendererInfo();
    }

    /**
     * Passes the region to the share unit. Does nothing without one.
     */
    public void setShareRegion(int x, int y, int width, int height, int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        if (holder != null && holder.shareRenderer != null) {
            holder.shareRenderer.setRegion(x, y, width, height);
        }
    }

    /**
     * For each session, tells the first per-user unit whose key isMyself matches to update its
     * local-user state.
     */
    public void updateMyselfMute() {
        CmmConfStatus cmmConfStatus = ConfInstMgr.getInstance().getConfInst().getConfStatusObj();
        if (cmmConfStatus != null) {
            for (Map.Entry<Integer, SessionHolder> e : this.sessions.entrySet()) {
                SessionHolder holder = e.getValue();
                if (holder != null) {
                    Map<Long, SDKVideoUnit> videoRenderers = holder.videoRenderers;
                    if (videoRenderers != null) {
                        for (Map.Entry<Long, SDKVideoUnit> element : videoRenderers.entrySet()) {
                            if (cmmConfStatus.isMyself(element.getKey())) {
                                element.getValue().updateMyselfState(false);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-runs user selection for the active unit, for example after the active speaker or the
     * participant count changes.
     */
    public void refreshActiveRenderer(int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        if (holder != null && holder.activeRenderer != null) {
            assignActiveUser(holder.activeRenderer);
        }
    }

    /**
     * Resubscribes the first per-user unit in the session whose key isSameUser matches userId,
     * then returns.
     */
    private void refreshSubscription(long userId, int sessionId) {
        CmmConfStatus cmmConfStatus = ConfInstMgr.getInstance().getConfInst().getConfStatusObj();
        if (cmmConfStatus != null) {
            SessionHolder holder = this.sessions.get(sessionId);
            if (holder != null) {
                Map<Long, SDKVideoUnit> videoRenderers = holder.videoRenderers;
                if (videoRenderers != null) {
                    for (Map.Entry<Long, SDKVideoUnit> element : videoRenderers.entrySet()) {
                        if (cmmConfStatus.isSameUser(1, userId, 1, element.getKey())) {
                            element.getValue().subscribe(element.getKey());
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Active unit first, then the matching per-user unit.
     */
    public void refreshVideoSession(long userId, int sessionId) {
        refreshActiveRenderer(sessionId);
        refreshSubscription(userId, sessionId);
    }

    /**
     * Refreshes the active unit once per listed id, since refreshVideoSession does that on every
     * call, then resubscribes the share unit to its last user. An empty list still resubscribes
     * the share unit.
     */
    public void updateVideoList(int sessionId, List<Long> videoList) {
        for (Long userId : videoList) {
            ZMLog.d(TAG, "updateVideoList:" + userId);
            refreshVideoSession(userId, sessionId);
        }
        SessionHolder holder = this.sessions.get(sessionId);
        // A subscribed id of 0 is read as no share subscription, so nothing is resubscribed.
        if (holder != null && holder.shareRenderer != null && holder.shareRenderer.getSubscribedUserId() != 0) {
            holder.shareRenderer.subscribe(holder.shareRenderer.getSubscribedUserId());
        }
    }

    /**
     * Returns null while renderer creation is blocked, and every start method treats that as
     * failure.
     */
    private SDKVideoUnit createVideoRenderer(RendererUnitInfo renderUnitInfo, int surfaceWidth, int surfaceHeight, int sessionId) {
        if (ConfModuleState.getInstance().isRendererCreationBlocked()) {
            return null;
        }
        return SDKVideoSessionMgr.createVideoUnit(false, surfaceWidth, surfaceHeight, renderUnitInfo, sessionId);
    }

    private ShareRenderer createShareRenderer(RendererUnitInfo renderUnitInfo, int surfaceWidth, int surfaceHeight, int sessionId) {
        if (ConfModuleState.getInstance().isRendererCreationBlocked()) {
            return null;
        }
        return SDKShareSessionMgr.createShareUnit(surfaceWidth, surfaceHeight, renderUnitInfo, sessionId);
    }

    /**
     * Returns the share unit's renderer info after the update, or 0 when the session has no share
     * unit. startShare reports failure as -1 instead.
     */
    public long updateShareRenderer(RendererUnitInfo renderUnitInfo, int surfaceW, int surfaceH, int sessionId) {
        SessionHolder holder = this.sessions.get(sessionId);
        if (holder != null && holder.shareRenderer != null) {
            holder.shareRenderer.updateUnitInfo(renderUnitInfo, surfaceW, surfaceH);
            return holder.shareRenderer.getRendererInfo();
        }
        return 0L;
    }

    /**
     * Chooses the user the active unit subscribes to. Without a user list it falls back to id 1
     * when the default-active-video setting is on. Otherwise, with the active-user-subscription
     * setting, it needs a non-zero active id and replaces it with 1. Without that setting, it
     * gives up when one client is present and uses the peer's node id when there are two. The
     * subscribe step then uses userId when count is 2, the video object's selected user in manual
     * mode, and 1 otherwise. For example, count 3 outside manual mode subscribes 1.
     */
    private void assignActiveUser(SDKVideoUnit renderer) {
        long userId = ConfVideoModule.getInstance().getActiveUserInfo().getActiveUserId(1);
        CmmUserList userlist = ConfInstMgr.getInstance().getConfInst().getUserList();
        if (userlist == null) {
            if (ZoomMeetingSDKMeetingHelper.getInstance().useDefaultActiveVideo()) {
                renderer.setVideoType(1);
                renderer.subscribe(1L);
            }
            return;
        }
        int count = ConfInstMgr.getInstance().getConfInst().getClientWithoutOnHoldUserCount(true);
        if (ZoomMeetingSDKMeetingHelper.getInstance().useActiveUserSubscription()) {
            if (userId == 0) {
                return;
            }
            userId = 1;
        } else {
            if (count == 1) {
                return;
            }
            if (count == 2) {
                CmmUser peer = userlist.getPeerUser(false, true);
                if (peer != null) {
                    userId = peer.getNodeId();
                }
            }
        }
        // userId must be positive here; a zero active id outside subscription mode with more than
        // two clients leaves the unit unsubscribed.
        if (userId > 0 && renderer != null) {
            renderer.setVideoType(1);
            VideoSessionMgr videoObj = ConfInstMgr.getInstance().getConfInst().getVideoObj();
            if (count == 2) {
                renderer.subscribe(userId);
            } else if (videoObj != null && videoObj.isManualMode()) {
                renderer.subscribe(videoObj.getSelectedUser());
            } else {
                renderer.subscribe(1L);
            }
        }
    }

    /**
     * Clamps each percentage to 0–100, writing the clamped values back into the caller's
     * renderInfo, then scales x and width by the view width and y and height by the view height.
     * For example, xPercent -10 becomes 0, and widthPercent 50 at width 1080 gives 540.
     * Multiplying before dividing keeps whole-number percentages precise.
     */
    private RendererUnitInfo toRendererUnitInfo(MobileRTCRenderInfo renderInfo, int width, int height) {
        if (renderInfo.xPercent < 0) {
            renderInfo.xPercent = 0;
        } else if (renderInfo.xPercent > 100) {
            renderInfo.xPercent = 100;
        }
        if (renderInfo.yPercent < 0) {
            renderInfo.yPercent = 0;
        } else if (renderInfo.yPercent > 100) {
            renderInfo.yPercent = 100;
        }
        if (renderInfo.widthPercent < 0) {
            renderInfo.widthPercent = 0;
        } else if (renderInfo.widthPercent > 100) {
            renderInfo.widthPercent = 100;
        }
        if (renderInfo.heightPercent < 0) {
            renderInfo.heightPercent = 0;
        } else if (renderInfo.heightPercent > 100) {
            renderInfo.heightPercent = 100;
        }
        return new RendererUnitInfo(renderInfo.xPercent * width / 100, renderInfo.yPercent * height / 100, renderInfo.widthPercent * width / 100, renderInfo.heightPercent * height / 100);
    }

    /**
     * Calls refreshMyself on the first per-user unit per session whose key isMyself matches.
     * Nothing happens without a conference status object.
     */
    public void checkShowAllVideos() {
        CmmConfStatus cmmConfStatus = ConfInstMgr.getInstance().getConfInst().getConfStatusObj();
        if (cmmConfStatus != null) {
            for (Map.Entry<Integer, SessionHolder> e : this.sessions.entrySet()) {
                SessionHolder holder = e.getValue();
                if (holder != null) {
                    Map<Long, SDKVideoUnit> videoRenderers = holder.videoRenderers;
                    if (videoRenderers != null) {
                        for (Map.Entry<Long, SDKVideoUnit> element : videoRenderers.entrySet()) {
                            if (cmmConfStatus.isMyself(element.getKey())) {
                                element.getValue().refreshMyself();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
