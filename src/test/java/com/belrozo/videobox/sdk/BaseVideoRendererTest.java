/*
 * Robolectric tests of BaseVideoRenderer bound to a GLTextureView as GL group 3, with meeting
 * state taken from MeetingServer and native calls counted by NativeRenderer. The GL callbacks are
 * called straight from the test thread, while the deferred stop goes through the view's GL event
 * queue. tearDown resets both classes because their state is static and would carry into the next
 * test.
 */
package com.belrozo.videobox.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import com.belrozo.videobox.stubs.MeetingServer;
import com.belrozo.videobox.stubs.NativeRenderer;
import com.belrozo.videobox.view.video.GLTextureView;
import com.belrozo.videobox.view.video.RendererRegistry;
import com.belrozo.videobox.view.video.VideoRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class BaseVideoRendererTest {
    private GLTextureView view;
    private final AtomicInteger frames = new AtomicInteger();
    private BaseVideoRenderer renderer;

    @Before
    public void setUp() {
        // Joins with myself as node 10 and sets inMeeting, so the renderer starts inside a
        // meeting.
        MeetingServer.join(10);
        view = new GLTextureView(RuntimeEnvironment.getApplication());
        // The subclass only counts frame-hook calls, so frames shows how often the per-frame hook
        // ran, apart from the native runs of group 3.
        renderer = new BaseVideoRenderer(view, 3) {
            @Override
            public void onDrawFrame(GL10 gl, VideoRenderer r) {
                frames.incrementAndGet();
            }
        };
        view.setRenderer(renderer);
    }

    @After
    public void tearDown() {
        MeetingServer.leave();
        NativeRenderer.reset();
    }

    /**
     * Queues a latch countdown on the GL thread and blocks until it has run, so the tests use it
     * as a barrier after work queued earlier.
     */
    private void awaitGlThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        done.await();
    }

    private int runs() {
        return NativeRenderer.glRuns.getOrDefault(3, 0);
    }

    @Test
    public void surfaceCallbacksRunGroupOnlyWhileConfAppReady() {
        // Three callbacks in a ready conf app give three native runs of group 3. Once cleaningUp
        // is set the count stays at three, while the frame hook and the height update still
        // happen.
        renderer.onSurfaceCreated(null, null);
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        renderer.onSurfaceChanged(null, 640, 360);
        renderer.onDrawFrame(null);
        assertEquals(3, runs());
        assertEquals("the frame hook runs once a frame", 1, frames.get());

        MeetingServer.cleaningUp = true;
        renderer.onSurfaceChanged(null, 320, 180);
        renderer.onDrawFrame(null);
        assertEquals(3, runs());
        assertEquals(2, frames.get());
        assertEquals(180, renderer.getHeight());
    }

    @Test
    public void stopRenderAfterRunBalancesCounter() throws Exception {
        renderer.initialize();
        assertTrue(renderer.isInitialized());
        // The GL thread is blocked on hold, so the stop queued below can't run yet and the counter
        // rise it causes can be read.
        int before = ReferenceCounter.get();
        CountDownLatch hold = new CountDownLatch(1);
        view.queueEvent(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Two calls raise the counter only once, and the renderer and its registry entry are gone
        // at once, before the GL thread runs.
        renderer.stopRenderAfterRun();
        renderer.stopRenderAfterRun();
        assertEquals(before + 1, ReferenceCounter.get());
        assertFalse(renderer.isInitialized());
        assertEquals(null, RendererRegistry.get(3));
        hold.countDown();
        // Once released, the queued stop has removed group 3 natively, brought the counter back
        // and called the frame hook once.
        awaitGlThread();
        assertEquals(before, ReferenceCounter.get());
        assertTrue(NativeRenderer.removedGroups.contains(3));
        assertEquals(1, frames.get());
    }

    @Test
    public void contextLossReleasesPendingStop() throws Exception {
        // Outside a meeting the queued stop makes no native run and keeps its count, so destroying
        // the GL context has to release it.
        MeetingServer.inMeeting = false;
        int before = ReferenceCounter.get();
        renderer.stopRenderAfterRun();
        awaitGlThread();
        assertEquals("no native run, so the stop stays pending", before + 1, ReferenceCounter.get());
        MeetingServer.inMeeting = true;
        renderer.beforeGLContextDestroyed();
        assertEquals(before, ReferenceCounter.get());
    }
}
