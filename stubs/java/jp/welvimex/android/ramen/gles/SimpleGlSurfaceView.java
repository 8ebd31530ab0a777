// Stand-in for the GL ES surface view of the ramen graphics library
// (jp.welvimex.android.ramen.gles.SimpleGlSurfaceView), the base of the comic page renderer; the
// library is not part of this build. It is a plain view: it keeps the render callback, runs
// queued events and render requests on the main thread, and has no GL surface, so the callback's
// surface methods are never called.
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

    public boolean isGlThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
