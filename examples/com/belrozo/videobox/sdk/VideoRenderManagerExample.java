/*
 * Runs a Robolectric test that joins a meeting with users 10, 20 and 30 through MeetingServer,
 * then calls VideoRenderManager for hidden, active, preview, per-user and share renderers in
 * sessions 1 to 3. After each step it prints the native units that are still live. It ends by
 * driving an anonymous BaseVideoRenderer through its surface callbacks on a GLTextureView. It then
 * waits for that view's GL thread before printing the counters.
 */
package com.belrozo.videobox.sdk;

import com.belrozo.videobox.confapp.RendererUnitInfo;
import com.belrozo.videobox.stubs.MeetingServer;
import com.belrozo.videobox.stubs.NativeRenderer;
import com.belrozo.videobox.view.video.GLTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import us.zoom.sdk.MobileRTCVideoUnitRenderInfo;

/**
 * Does the part of the SDK's views: sets up a meeting through the meeting stand-in, drives the
 * renderer manager and a BaseVideoRenderer, and prints what each call did to the native units.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRenderManagerExample {
    /**
     * Prints the call label, and the result only when it is non-null. It then lists every unit in
     * NativeRenderer.units whose destroyed flag is clear, so each block shows the units left by
     * that call.
     */
    static void show(String call, Object result) {
        System.out.println(call + (result == null ? "" : " -> " + result));
        for (NativeRenderer.Unit unit : NativeRenderer.units) {
            if (!unit.destroyed) {
                System.out.println("    " + unit);
            }
        }
    }

    @Test
    public void views() throws Exception {
        // Meeting state lives in MeetingServer's static fields, so it is set before the manager is
        // used; users 20 and 30 come back as the user ids of later startVideo and startShare
        // calls.
        MeetingServer.join(10, 20, 30);
        MeetingServer.activeUserId = 20;
        MeetingServer.focusModeEnabled = true;
        // One manager serves every session, and the last int argument tells sessions 1, 2 and 3
        // apart.
        VideoRenderManager manager = VideoRenderManager.getInstance();

        // Each start call takes the view size, 1080 by 1920 pixels, then the session id; every
        // session gets its hidden renderer before its other renderers.
        show("startHiddenRenderer(session 1)", manager.startHiddenRenderer(1080, 1920, 1));
        // The rectangle is in percent of the view: 0, 0, 100, 75 covers the full width and the top
        // three quarters.
        show("startActiveVideo(session 1)", manager.startActiveVideo(new MobileRTCVideoUnitRenderInfo(0, 0, 100, 75), 1080, 1920, 1));
        // 75, 75, 25, 25 percent is the bottom-right quarter, which in this view starts at 810,
        // 1440 and measures 270 by 480 pixels.
        show("startPreview(session 1)", manager.startPreview(new MobileRTCVideoUnitRenderInfo(75, 75, 25, 25), 1080, 1920, 1));
        manager.startHiddenRenderer(1080, 1920, 2);
        show("startVideo(session 2, user 20)", manager.startVideo(new MobileRTCVideoUnitRenderInfo(0, 0, 50, 50), 1080, 1920, 2, 20));
        show("startVideo(session 2, user 30)", manager.startVideo(new MobileRTCVideoUnitRenderInfo(50, 0, 50, 25), 1080, 1920, 2, 30));
        // Asks for user 30 in session 2 a second time, so the printed units show how a duplicate
        // request is handled.
        show("startVideo(session 2, user 30) again", manager.startVideo(new MobileRTCVideoUnitRenderInfo(0, 0, 10, 10), 1080, 1920, 2, 30));
        // x -20 and width 150 lie outside 0 to 100; the fields are read again after updateVideo,
        // so the label shows whatever values the call left in this object.
        MobileRTCVideoUnitRenderInfo outOfRange = new MobileRTCVideoUnitRenderInfo(-20, 25, 150, 50);
        manager.updateVideo(outOfRange, 1080, 1920, 2, 20);
        show("updateVideo(user 20, -20/25/150/50%) clamped to " + outOfRange.xPercent + "/" + outOfRange.yPercent + "/"
                + outOfRange.widthPercent + "/" + outOfRange.heightPercent + "%", null);

        // setSessionIdle answers nothing, so null drops the arrow and only the units are listed.
        manager.setSessionIdle(2, true);
        show("setSessionIdle(session 2, idle)", null);
        manager.setSessionIdle(1, true);
        show("setSessionIdle(session 1, idle): its active video is taller", null);

        // startShare takes a pixel RendererUnitInfo, here the whole view, and user 30; session 2
        // still holds video renderers at this point.
        show("startShare(session 2) with video renderers", manager.startShare(new RendererUnitInfo(0, 0, 1080, 1920), 1080, 1920, 2, 30));
        manager.startHiddenRenderer(1080, 1920, 3);
        // The returned long is a unit handle; NativeRenderer.findUnit maps it back to the unit, so
        // its region array, x, y, width, height, can be printed.
        long share = manager.startShare(new RendererUnitInfo(0, 0, 1080, 1920), 1080, 1920, 3, 30);
        manager.setShareRegion(10, 20, 300, 400, 3);
        show("startShare(session 3) then setShareRegion: handle " + share + ", region "
                + Arrays.toString(NativeRenderer.findUnit(share).region), share);
        // These fields are what VideoSessionMgr.isManualMode and getSelectedUser answer, so
        // updateVideoList sees manual mode with user 30 chosen.
        MeetingServer.manualMode = true;
        MeetingServer.selectedUser = 30;
        manager.updateVideoList(1, Arrays.asList(20L, 30L));
        show("updateVideoList(session 1, [20, 30]) in manual mode, user 30 selected", null);

        // hasHiddenRenderer is printed after releaseSession, removeSession and clearAll so their
        // effects on hidden renderers can be compared.
        manager.releaseSession(1);
        show("releaseSession(1), hidden renderer kept: " + manager.hasHiddenRenderer(1), null);
        manager.removeSession(2);
        show("removeSession(2), hidden renderer: " + manager.hasHiddenRenderer(2), null);
        manager.clearAll();
        show("clearAll, session 1 hidden renderer: " + manager.hasHiddenRenderer(1), null);

        // The view starts its own HandlerThread, so queueEvent and requestRender run their work
        // there, not on the test thread.
        GLTextureView view = new GLTextureView(RuntimeEnvironment.getApplication());
        // The second argument, 7, is the group whose entry in NativeRenderer.glRuns is printed
        // below.
        BaseVideoRenderer renderer = new BaseVideoRenderer(view, 7) {
            @Override
            public void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl, com.belrozo.videobox.view.video.VideoRenderer r) {
                System.out.println("BaseVideoRenderer frame hook");
            }
        };
        view.setRenderer(renderer);
        // initialize and the surface callbacks run directly on the test thread, in the order a GL
        // view calls them: created, changed with the view size, then one frame.
        renderer.initialize();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        renderer.onDrawFrame(null);
        System.out.println("BaseVideoRenderer " + renderer.getWidth() + "x" + renderer.getHeight() + ", render mode "
                + view.getRenderMode() + ", group 7 runs " + NativeRenderer.glRuns.get(7));
        renderer.stopRenderAfterRun();
        System.out.println("stopRenderAfterRun: initialized " + renderer.isInitialized());
        // The Handler runs posted tasks in order, so the latch opens only after all work queued
        // earlier on the GL thread has run; the counters are read after that.
        CountDownLatch glThreadDone = new CountDownLatch(1);
        view.queueEvent(glThreadDone::countDown);
        glThreadDone.await();
        System.out.println("after the GL thread ran: ReferenceCounter " + ReferenceCounter.get() + ", group 7 runs "
                + NativeRenderer.glRuns.get(7) + ", removed groups " + NativeRenderer.removedGroups);
        MeetingServer.leave();
    }
}
