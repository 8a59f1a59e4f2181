package us.zoom.proguard;

/** A view that renders with OpenGL on its own thread: a GLSurfaceView or a GLTextureView. */
public interface GLRenderView {
    void queueEvent(Runnable r);

    void requestRender();
}
