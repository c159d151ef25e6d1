/*
 * Stand-in for the GL renderer, which no machine here has: setRenderer starts one "game" thread
 * that, once the view is attached to its window, calls the renderer's onSurfaceCreated, then
 * onSurfaceChanged with the display's size, then onDrawFrame about 60 times a second, and runs the
 * queueEvent runnables between frames. Detaching the view ends the thread.
 */
package host;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(GLSurfaceView.class)
public class ShadowGameSurfaceView extends ShadowGLSurfaceView
{
    private static final Set<Thread> gameThreads = ConcurrentHashMap.newKeySet();

    @RealObject private GLSurfaceView view;
    private final BlockingQueue<Runnable> events = new LinkedBlockingQueue<>();

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer)
    {
        Thread thread = new Thread(() -> runGameLoop(renderer), "game");
        thread.setDaemon(true);
        gameThreads.add(thread);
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

    @Resetter
    public static void reset()
    {
        for (Thread thread : gameThreads)
            thread.interrupt();
        gameThreads.clear();
        ShadowGLSurfaceView.reset();
    }

    /** Waits for the view to be attached, draws while it stays attached, and ends once detached. */
    private void runGameLoop(GLSurfaceView.Renderer renderer)
    {
        try
        {
            while (!view.isAttachedToWindow())
                Thread.sleep(5);
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
            while (view.isAttachedToWindow())
            {
                Runnable event = events.poll(16, TimeUnit.MILLISECONDS);
                while (event != null)
                {
                    event.run();
                    event = events.poll();
                }
                renderer.onDrawFrame(null);
            }
        }
        catch (InterruptedException e)
        {
            // The test ended.
        }
        finally
        {
            gameThreads.remove(Thread.currentThread());
        }
    }
}
