/*
 * Registers itself as the ThreadManager and routes work to Android threads: game-thread work is
 * queued on the GL thread of the registered GLSurfaceView, and UI work is posted to the main
 * looper. requestUICallback posts a task that asks native code, through the handle, to run its
 * queued UI operations.
 */
package com.zf3.threads;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.zf3.core.ZLog;

import services.ServiceLocator;

import threading.ThreadManager;

public class AndroidThreadManager implements ThreadManager
{
    public AndroidThreadManager(long handle)
    {
        this.handle = handle;
        ServiceLocator.getInstance().register(ThreadManager.class, this);
    }

    /**
     * Synchronized with cleanup, so once cleanup returns no native call starts with a stale
     * handle; a zero handle skips the call.
     */
    private synchronized void runQueuedUIOperations()
    {
        if (handle != 0)
        {
            fetchAndRunQueuedUIOperations(handle);
        }
    }

    public synchronized void cleanup()
    {
        handle = 0;
    }

    public void requestUICallback()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runQueuedOperations = new Runnable()
        {
            @Override
            public void run()
            {
                runQueuedUIOperations();
            }
        };
        handler.post(runQueuedOperations);
    }

    @Override
    public void runOnGameThread(Runnable operation)
    {
        GLSurfaceView surfaceView = ServiceLocator.getInstance().get(GLSurfaceView.class);
        // With no surface view registered, the operation is dropped and only an error is logged.
        if (null != surfaceView)
        {
            surfaceView.queueEvent(operation);
        }
        else
        {
            ZLog.errorMessage("Threads", "Failed to run operation on the GL thread.");
        }
    }

    @Override
    public void runOnUIThread(Runnable operation)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(operation);
    }

    private native void fetchAndRunQueuedUIOperations(long handle);

    private long handle;
}
