/*
 * Stand-in for the GL renderer, which no machine here has: setRenderer starts one "game" thread
 * that, once the view is attached to its window, calls the renderer's onSurfaceCreated, then
 * onSurfaceChanged with the display's size, then onDrawFrame about 60 times a second, and runs the
 * queueEvent runnables between frames. Detaching the view, or the end of its test, ends the thread.
 */
package host;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(GLSurfaceView.class)
public class ShadowGameSurfaceView extends ShadowGLSurfaceView
{
    @RealObject private GLSurfaceView view;
    private final BlockingQueue<Runnable> events = new LinkedBlockingQueue<>();

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer)
    {
        Thread thread = new Thread(() -> runGameLoop(renderer), "game");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected void queueEvent(Runnable r)
    {
        events.add(r);
    }

    @Implementation
    protected void requestRender()
    {
    }

    @Implementation
    protected void setRenderMode(int renderMode)
    {
    }

    /**
     * Waits for the view to be attached, then draws while it stays attached and its test runs: at a
     * test's end Robolectric's reset of GLSurfaceView forgets the views the test made.
     */
    private void runGameLoop(GLSurfaceView.Renderer renderer)
    {
        try
        {
            while (!view.isAttachedToWindow() && isCurrent())
                Thread.sleep(5);
            if (!isCurrent())
                return;
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
            while (view.isAttachedToWindow() && isCurrent())
            {
                Runnable event = events.poll(16, TimeUnit.MILLISECONDS);
                while (event != null && isCurrent())
                {
                    event.run();
                    event = events.poll();
                }
                if (isCurrent())
                    renderer.onDrawFrame(null);
            }
        }
        catch (InterruptedException e)
        {
            // Nothing more to draw.
        }
    }

    private boolean isCurrent()
    {
        Queue<WeakReference<GLSurfaceView>> views = ReflectionHelpers.getStaticField(ShadowGLSurfaceView.class, "surfaceViews");
        for (WeakReference<GLSurfaceView> ref : views)
        {
            if (ref.get() == view)
                return true;
        }
        return false;
    }
}
