/*
 * Connects GL render-view callbacks to a native renderer for one group. Each callback for surface
 * creation, surface change and drawing runs an overridable hook. While the conference app is
 * ready, it then calls nativeGLRun for the group and clears any pending stop. stopRenderAfterRun
 * releases the group, marks a stop as pending, increments a shared counter and requests a frame.
 * The next ready callback decrements the counter and clears the flag.
 */
package com.belrozo.videobox.sdk;

import android.opengl.GLSurfaceView;

import com.belrozo.videobox.mainboard.Mainboard;
import com.belrozo.videobox.view.video.GLTextureView;
import com.belrozo.videobox.view.video.VideoRenderer;
import com.belrozo.videobox.view.video.RendererRegistry;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import us.zoom.androidlib.util.ZMLog;
import us.zoom.internal.event.SDKConfUIEventHandler;
import us.zoom.proguard.GLRenderView;

public class BaseVideoRenderer extends VideoRenderer {
   private static final String TAG = BaseVideoRenderer.class.getSimpleName();
   private GLRenderView mGLRenderView;
   private int mWidth = 0;
   private int mHeight = 0;
   /**
    * Group index passed to every native call and to the registry release.
    */
   private int mGroupIndex = 0;
   /**
    * Set by stopRenderAfterRun and cleared by the GL callbacks; volatile makes each write visible
    * across threads.
    */
   private volatile boolean mNeedStopAfterRun = false;
   private boolean mbInitialized = false;

   public BaseVideoRenderer(GLRenderView glView, int groupIdx) {
      super(glView, VideoRenderer.Type.BaseVideo, groupIdx);
      mGroupIndex = groupIdx;
      mGLRenderView = glView;
   }

   public void beforeGLContextDestroyed() {
      if (isConfAppReady()) {
            // A stop still pending from stopRenderAfterRun is released before the context goes
            // away, unless stopRenderAfterRun has released it already.
            if(mNeedStopAfterRun && mbInitialized) {
               release();
            }
            resetRenderAfterRun();
      }
      onGLSurfaceDestoryed();
   }

   public int getHeight() {
      return mHeight;
   }

   public int getWidth() {
      return mWidth;
   }

   public void initialize() {
      ZMLog.i(TAG, "initialize");
      mbInitialized = true;
   }

   public boolean isInitialized() {
      return mbInitialized;
   }

   /**
    * False if there is no mainboard, the SDK conf app is not created, or cleanup is in progress;
    * callbacks then run only their hook.
    */
   private boolean isConfAppReady() {
      Mainboard mb = Mainboard.getMainboard();
      return (mb != null) && mb.isSDKConfAppCreated() && !SDKConfUIEventHandler.getInstance().isSDKCleanUpconfing();
   }

   /**
    * The flag gates both steps, so each increment in stopRenderAfterRun is paired with exactly one
    * decrement; with no stop pending this does nothing.
    */
   private void resetRenderAfterRun(){ 
      if(mNeedStopAfterRun){
         ReferenceCounter.decrement();
         mNeedStopAfterRun = false;
      }
   }

   @Override
   public void onDrawFrame(GL10 gl) {
      // The hook draws first, then the native group runs, then the pending stop clears, so the
      // frame requested by stopRenderAfterRun still runs native code once.
      if (isConfAppReady()) {
          onDrawFrame(gl, this);
          nativeGLRun(mGroupIndex);
          resetRenderAfterRun();
          return;
      }
      onDrawFrame(gl, this);
   }

   public void onDrawFrame(GL10 gl, VideoRenderer renderer) {

   }

   protected void onGLSurfaceChanged(int width, int height) {

   }

   protected void onGLSurfaceCreated() {

   }

   protected void onGLSurfaceDestoryed() {

   }

   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height) {
      // Stored even when the app is not ready, so getWidth and getHeight follow the latest
      // surface.
      mWidth = width;
      mHeight = height;
      if (isConfAppReady()) {
          onGLSurfaceChanged(width, height);
          nativeGLRun(mGroupIndex);
          resetRenderAfterRun();
          return;
      }
      onGLSurfaceChanged(width, height);
   }

   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      // With render-when-dirty, frames come only from requestRender, which stopRenderAfterRun
      // relies on.
      if (mGLRenderView instanceof GLSurfaceView) {
         ((GLSurfaceView) mGLRenderView).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
      } else if(mGLRenderView instanceof GLTextureView) {
         ((GLTextureView) mGLRenderView).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
      }
      if (isConfAppReady()) {
          setGlThreadId(0);
          onGLSurfaceCreated();
          nativeGLRun(mGroupIndex);
          resetRenderAfterRun();
          return;
      }
      onGLSurfaceCreated();
   }

   public void release() {
      // Cleared first, so beforeGLContextDestroyed does not release again unless initialize runs
      // in between.
      mbInitialized = false;
      // The task holds only a weak reference; if the renderer is collected first, the group is
      // neither flushed nor removed natively.
      mGLRenderView.queueEvent(new GroupReleaseTask(mGroupIndex, this));
      stopRequestRender();
      RendererRegistry.releaseGroup(mGroupIndex);
   }

   // Runs on the GL thread: flushes the group once more, then removes it natively.
   private static class GroupReleaseTask implements Runnable {
      private int groupIndex;
      private WeakReference<BaseVideoRenderer> rendererRef;

      public GroupReleaseTask(int index, BaseVideoRenderer renderer) {
         groupIndex = index;
         rendererRef = new WeakReference<BaseVideoRenderer>(renderer);
      }

      @Override
      public void run() {
         BaseVideoRenderer renderer = rendererRef.get();
         if(null != renderer) {
            renderer.nativeGLRun(groupIndex);
            renderer.nativeRemoveGroup(groupIndex);
         }
      }
   }

   public void stopRenderAfterRun() {
      // A second call while a stop is pending returns early, so the counter rises at most once per
      // pending stop.
      if(mNeedStopAfterRun){
         return;
      }
      release();
      mNeedStopAfterRun = true;
      ReferenceCounter.increment();
      if (mGLRenderView != null) {
         // Asks for a frame, once the stop is pending, so the GL thread runs and resets it.
         mGLRenderView.requestRender();
      }
   }
}
