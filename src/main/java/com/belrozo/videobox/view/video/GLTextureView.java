/*
 * Gives a TextureView an API like GLSurfaceView: each instance starts its own HandlerThread, and
 * queued events and frame requests are posted to its looper and run in order. Render mode is only
 * stored and answered; requestRender draws whatever the mode.
 */
package com.belrozo.videobox.view.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.TextureView;

import us.zoom.proguard.GLRenderView;

/** A TextureView whose renderer runs on its own GL thread, like a GLSurfaceView. */
public class GLTextureView extends TextureView implements GLRenderView {
    private final Handler mGLHandler;
    private GLSurfaceView.Renderer mRenderer;
    private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    public GLTextureView(Context context) {
        super(context);
        HandlerThread glThread = new HandlerThread("GLThread");
        // Started before getLooper is called, since getLooper answers null for a thread that is
        // not started.
        glThread.start();
        mGLHandler = new Handler(glThread.getLooper());
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
    }

    public int getRenderMode() {
        return mRenderMode;
    }

    @Override
    public void queueEvent(Runnable r) {
        mGLHandler.post(r);
    }

    /** Draws one frame on the GL thread. */
    @Override
    public void requestRender() {
        mGLHandler.post(() -> {
            // The renderer is read when the frame runs, not when it is asked for, so a renderer
            // set in the meantime still draws; with none set the frame is skipped.
            if (mRenderer != null) {
                mRenderer.onDrawFrame(null);
            }
        });
    }
}
