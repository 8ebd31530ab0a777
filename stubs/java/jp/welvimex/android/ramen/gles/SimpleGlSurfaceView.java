// Stand-in for the GL ES surface view of the ramen graphics library
// (jp.welvimex.android.ramen.gles.SimpleGlSurfaceView), the base of the comic page renderer; the
// library is not part of this build. It is a plain view: it keeps the render callback, runs
// queued events and render requests on the main thread, and has no GL surface of its own. As a
// surface view would, it reports the surface as created once the view has a size, each size
// change, and the surface as destroyed when the view leaves its window; it never draws a frame.
package jp.welvimex.android.ramen.gles;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;

public class SimpleGlSurfaceView extends View {

    public interface RenderCallback {
        void onSurfaceCreated(EGLConfig config);

        void onSurfaceChanged(int width, int height);

        void onDrawFrame();

        void onSurfaceDestroyed(boolean contextLost);
    }

    private RenderCallback renderCallback;
    private boolean surfaceCreated;

    public SimpleGlSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(RenderCallback callback) {
        renderCallback = callback;
    }

    public void requestRender() {
        postInvalidate();
    }

    /** Runs the event on the thread that would render (here the main thread). */
    public void queueEvent(Runnable event) {
        post(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (renderCallback == null || w <= 0 || h <= 0) {
            return;
        }
        if (!surfaceCreated) {
            surfaceCreated = true;
            renderCallback.onSurfaceCreated(null);
        }
        renderCallback.onSurfaceChanged(w, h);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (surfaceCreated) {
            surfaceCreated = false;
            renderCallback.onSurfaceDestroyed(false);
        }
        super.onDetachedFromWindow();
    }

    public boolean isGlThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
