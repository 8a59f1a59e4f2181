package com.belrozo.videobox.view.video;

import android.opengl.GLSurfaceView;

import com.belrozo.videobox.stubs.NativeRenderer;

import us.zoom.proguard.GLRenderView;

/** Base of the renderers that draw a GL group of the native renderer into a GLRenderView. */
public abstract class VideoRenderer implements GLSurfaceView.Renderer {
    public enum Type {
        BaseVideo
    }

    private final GLRenderView mGLRenderView;
    private long mGlThreadId;
    private volatile boolean mRequestRenderStopped = false;

    public VideoRenderer(GLRenderView glView, Type type, int groupIndex) {
        mGLRenderView = glView;
        RendererRegistry.register(groupIndex, this);
    }

    /** 0 takes the calling thread, which is the GL thread in onSurfaceCreated. */
    protected void setGlThreadId(long threadId) {
        mGlThreadId = threadId != 0 ? threadId : Thread.currentThread().getId();
    }

    public void requestRender() {
        if (!mRequestRenderStopped) {
            mGLRenderView.requestRender();
        }
    }

    protected void stopRequestRender() {
        mRequestRenderStopped = true;
    }

    protected void nativeGLRun(int groupIndex) {
        NativeRenderer.glRun(groupIndex);
    }

    protected void nativeRemoveGroup(int groupIndex) {
        NativeRenderer.removeGroup(groupIndex);
    }
}
