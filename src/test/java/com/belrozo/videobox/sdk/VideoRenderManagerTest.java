/*
 * Robolectric tests of the shared VideoRenderManager, driven through sessions of a 1000x2000 view
 * with users 10 (myself), 20 and 30, and read back from the units NativeRenderer records. Each
 * test starts with a hidden renderer that opens session 1. Other renderers are found by name, such
 * as Video_<session>_<user>. Because the manager is a singleton, tearDown must clear it as well as
 * both static stores, or sessions and units would carry into the next test.
 */
package com.belrozo.videobox.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrozo.videobox.confapp.RendererUnitInfo;
import com.belrozo.videobox.stubs.MeetingServer;
import com.belrozo.videobox.stubs.NativeRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import us.zoom.sdk.MobileRTCVideoUnitRenderInfo;

@RunWith(RobolectricTestRunner.class)
public class VideoRenderManagerTest {
    private final VideoRenderManager manager = VideoRenderManager.getInstance();

    @Before
    public void setUp() {
        MeetingServer.join(10, 20, 30);
        manager.startHiddenRenderer(1000, 2000, 1);
    }

    @After
    public void tearDown() {
        manager.clearAll();
        MeetingServer.leave();
        NativeRenderer.reset();
    }

    private static MobileRTCVideoUnitRenderInfo info(int x, int y, int w, int h) {
        return new MobileRTCVideoUnitRenderInfo(x, y, w, h);
    }

    /** The live unit with this name. */
    private static NativeRenderer.Unit unit(String name) {
        // Destroyed units stay in the list until reset, so they are skipped; null means no live
        // unit has the name.
        for (NativeRenderer.Unit u : NativeRenderer.units) {
            if (name.equals(u.name) && !u.destroyed) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void hiddenRendererOpensSessionUnlessCreationBlocked() {
        // Session 1 was opened in setUp, yet once creation is blocked even that session gets no
        // new video renderer.
        assertTrue(manager.hasHiddenRenderer(1));
        assertFalse(manager.hasHiddenRenderer(2));
        MeetingServer.rendererCreationBlocked = true;
        assertFalse(manager.startHiddenRenderer(1000, 2000, 2));
        assertFalse(manager.startVideo(info(0, 0, 50, 50), 1000, 2000, 1, 20));
        assertFalse(manager.hasHiddenRenderer(2));
    }

    @Test
    public void activeVideoSubscribesByUserCountAndMode() {
        MeetingServer.activeUserId = 30;
        // Only one active video is allowed per session. In automatic mode it is subscribed to id 1
        // with video type 1, not to activeUserId.
        assertTrue(manager.startActiveVideo(info(0, 0, 100, 50), 1000, 2000, 1));
        assertFalse(manager.startActiveVideo(info(0, 0, 100, 50), 1000, 2000, 1));
        NativeRenderer.Unit active = unit("ActiveVideo_1");
        assertEquals(1, active.videoType);
        assertEquals(1, active.subscribedUserId);

        MeetingServer.manualMode = true;
        MeetingServer.selectedUser = 30;
        manager.refreshActiveRenderer(1);
        assertEquals(30, active.subscribedUserId);

        // With 30 gone the manual selection no longer applies, and the one other user, 20, is
        // shown.
        MeetingServer.users.remove(30L);
        manager.refreshActiveRenderer(1);
        assertEquals("with one peer, the peer is shown", 20, active.subscribedUserId);

        // Marking 20 on hold leaves only myself. The unit is cleared first, so the check is that
        // the refresh subscribes no one.
        MeetingServer.users.put(20L, true);
        active.subscribedUserId = 0;
        manager.refreshActiveRenderer(1);
        assertEquals("alone, nothing is shown", 0, active.subscribedUserId);
    }

    @Test
    public void previewShowsMyself() {
        // A second preview in the same session is refused, and the preview shows myself, node 10.
        assertTrue(manager.startPreview(info(75, 75, 25, 25), 1000, 2000, 1));
        assertFalse(manager.startPreview(info(75, 75, 25, 25), 1000, 2000, 1));
        assertEquals(10, unit("MyPreview_1").subscribedUserId);
    }

    @Test
    public void oneVideoPerUserAndNoneOutsideMeeting() {
        assertTrue(manager.startVideo(info(0, 0, 50, 50), 1000, 2000, 1, 20));
        assertTrue(manager.startVideo(info(50, 0, 50, 50), 1000, 2000, 1, 30));
        // A second video for user 30 is refused. User 30's left edge is 50% of 1000, that is 500.
        assertFalse(manager.startVideo(info(0, 0, 10, 10), 1000, 2000, 1, 30));
        assertEquals(20, unit("Video_1_20").subscribedUserId);
        assertEquals(500, unit("Video_1_30").left);
        MeetingServer.inMeeting = false;
        assertFalse(manager.startVideo(info(0, 0, 50, 50), 1000, 2000, 1, 40));
    }

    @Test
    public void layoutPercentsAreClamped() {
        manager.startVideo(info(0, 0, 50, 50), 1000, 2000, 1, 20);
        // updateVideo clamps the info's percents to 0..100 in place: -20 becomes 0, 130 and 150
        // become 100, and -5 becomes 0. The rect follows from the 1000x2000 view: top is 100% of
        // 2000 = 2000, width 100% of 1000 = 1000, and height 0.
        MobileRTCVideoUnitRenderInfo outOfRange = info(-20, 130, 150, -5);
        manager.updateVideo(outOfRange, 1000, 2000, 1, 20);
        assertEquals(Arrays.asList(0, 100, 100, 0), Arrays.asList(outOfRange.xPercent, outOfRange.yPercent,
                outOfRange.widthPercent, outOfRange.heightPercent));
        NativeRenderer.Unit video = unit("Video_1_20");
        assertEquals(Arrays.asList(0, 2000, 1000, 0), Arrays.asList(video.left, video.top, video.width, video.height));

        manager.startActiveVideo(info(0, 0, 100, 50), 1000, 2000, 1);
        // Updates use the view size passed with them, so 25% of 800 is 200. onViewSizeChanged
        // rewrites the view size of units that already exist in session 1.
        manager.updateActiveVideo(info(25, 25, 50, 50), 800, 400, 1);
        assertEquals(200, unit("ActiveVideo_1").left);
        manager.onViewSizeChanged(640, 480, 1);
        assertEquals(640, video.viewWidth);
    }

    @Test
    public void shareOnlyInSessionWithoutRenderers() {
        manager.startPreview(info(0, 0, 10, 10), 1000, 2000, 1);
        // A session that already has a renderer, here a preview, can't start a share and gets -1.
        // A fresh session 2 gets a handle above 0 and then refuses a video.
        assertEquals(-1, manager.startShare(new RendererUnitInfo(0, 0, 1000, 2000), 1000, 2000, 1, 30));
        manager.startHiddenRenderer(1000, 2000, 2);
        long share = manager.startShare(new RendererUnitInfo(0, 0, 1000, 2000), 1000, 2000, 2, 30);
        assertTrue(share > 0);
        assertFalse(manager.startVideo(info(0, 0, 50, 50), 1000, 2000, 2, 20));
        manager.setShareRegion(10, 20, 300, 400, 2);
        NativeRenderer.Unit unit = NativeRenderer.findUnit(share);
        assertEquals("[10, 20, 300, 400]", Arrays.toString(unit.region));
        // Share rects are in pixels, not percents, so the height becomes 50. A session without a
        // share answers 0, and updateVideoList leaves the share unit's subscription alone.
        assertEquals(share, manager.updateShareRenderer(new RendererUnitInfo(5, 5, 50, 50), 1000, 2000, 2));
        assertEquals(50, unit.height);
        assertEquals(0, manager.updateShareRenderer(new RendererUnitInfo(5, 5, 50, 50), 1000, 2000, 1));
        unit.subscribedUserId = 40;
        manager.updateVideoList(2, Collections.emptyList());
        assertEquals(40, unit.subscribedUserId);
    }

    @Test
    public void focusGoesToTallerRendererOfIdleSession() {
        // Each video is 30% of 2000 = 600 pixels high, and the active video is 60% = 1200. Here
        // focus goes to the first idle session, moves only to a strictly taller renderer, and is
        // freed when its session leaves idle or its renderer is destroyed.
        MeetingServer.focusModeEnabled = true;
        manager.startVideo(info(0, 0, 100, 30), 1000, 2000, 1, 20);
        manager.startHiddenRenderer(1000, 2000, 2);
        manager.startVideo(info(0, 0, 100, 30), 1000, 2000, 2, 30);
        manager.startHiddenRenderer(1000, 2000, 3);
        manager.startActiveVideo(info(0, 0, 100, 60), 1000, 2000, 3);

        manager.setSessionIdle(1, true);
        assertTrue(unit("Video_1_20").focus);
        manager.setSessionIdle(2, true);
        assertFalse("equal height keeps the focus", unit("Video_2_30").focus);
        manager.setSessionIdle(3, true);
        assertTrue(unit("ActiveVideo_3").focus);
        assertFalse(unit("Video_1_20").focus);

        manager.setSessionIdle(3, false);
        assertFalse(unit("ActiveVideo_3").focus);
        manager.setSessionIdle(2, true);
        assertTrue(unit("Video_2_30").focus);
        manager.removeVideoRenderer(30, 2);
        manager.setSessionIdle(1, true);
        assertTrue("a destroyed focused renderer frees the focus", unit("Video_1_20").focus);
    }

    @Test
    public void refreshesResubscribeMyVideo() {
        manager.startVideo(info(0, 0, 50, 50), 1000, 2000, 1, 10);
        manager.startVideo(info(50, 0, 50, 50), 1000, 2000, 1, 20);
        NativeRenderer.Unit mine = unit("Video_1_10");
        NativeRenderer.Unit other = unit("Video_1_20");
        // Both subscriptions are cleared so each call shows which unit it resubscribes.
        // refreshMyVideo and checkShowAllVideos restore my unit, updateVideoList restores the
        // listed user, and updateMyselfMute touches only my unit.
        mine.subscribedUserId = other.subscribedUserId = 0;
        manager.refreshMyVideo();
        assertEquals(10, mine.subscribedUserId);
        assertEquals(0, other.subscribedUserId);
        manager.updateVideoList(1, Arrays.asList(20L));
        assertEquals(20, other.subscribedUserId);
        manager.updateMyselfMute();
        assertEquals(1, mine.myselfStateUpdates);
        assertEquals(0, other.myselfStateUpdates);
        mine.subscribedUserId = 0;
        manager.checkShowAllVideos();
        assertEquals(10, mine.subscribedUserId);
    }

    @Test
    public void releaseKeepsHiddenRendererRemoveDropsSession() {
        manager.startActiveVideo(info(0, 0, 100, 50), 1000, 2000, 1);
        manager.startVideo(info(0, 0, 50, 50), 1000, 2000, 1, 20);
        // releaseSession destroys the visible units but keeps the hidden renderer, so videos can
        // start again. removeSession also drops the hidden renderer and leaves every unit
        // destroyed, and clearAll drops the remaining sessions.
        manager.releaseSession(1);
        assertEquals(null, unit("ActiveVideo_1"));
        assertTrue(manager.hasHiddenRenderer(1));
        assertTrue(manager.startVideo(info(0, 0, 50, 50), 1000, 2000, 1, 20));
        manager.removeSession(1);
        assertFalse(manager.hasHiddenRenderer(1));
        assertTrue(NativeRenderer.units.stream().allMatch(u -> u.destroyed));
        manager.startHiddenRenderer(1000, 2000, 2);
        manager.clearAll();
        assertFalse(manager.hasHiddenRenderer(2));
    }
}
