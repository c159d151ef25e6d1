package com.be.anrsupervisor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.be.anrsupervisor.events.AnrDetected;

import org.greenrobot.eventbus.EventBus;

/**
 * AnrSupervisorRunnable
 *
 * <p> Every check interval posts a fresh AnrSupervisorCallback to the watched looper and waits for
 * it up to the timeout. A callback not run in time means the looper's thread hangs: AnrDetected is
 * posted once for that hang, and watching goes on after the thread has answered.
 * </p>
 */
public class AnrSupervisorRunnable implements Runnable {
    private final Handler mHandler;
    private volatile int mTimeout;
    private volatile int mInterval;

    /** True until the loop runs, and again once it has acted on a stop. */
    private boolean mStopped = true;
    private boolean mStopRequested = false;

    public AnrSupervisorRunnable(Looper looper, int timeoutCheckDuration, int checkInterval) {
        mHandler = new Handler(looper);
        setParams(timeoutCheckDuration, checkInterval);
    }

    @Override
    public void run() {
        synchronized (this) {
            mStopped = false;
        }
        Log.d(AnrSupervisor.TAG, "Supervisor loop started");
        while (!actOnStop()) {
            AnrSupervisorCallback callback = new AnrSupervisorCallback();
            mHandler.post(callback);
            if (!callback.waitAndGetIsCalled(mTimeout)) {
                Log.w(AnrSupervisor.TAG, "Main thread has not answered for " + mTimeout + " ms: ANR");
                EventBus.getDefault().post(new AnrDetected());
                while (!callback.waitAndGetIsCalled(mInterval) && !isStopRequested()) {
                }
            }
            try {
                Thread.sleep(mInterval);
            } catch (InterruptedException e) {
                stop();
            }
        }
        Log.d(AnrSupervisor.TAG, "Supervisor loop stopped");
    }

    /** Ends the loop if a stop is pending; tells whether it has ended. */
    private synchronized boolean actOnStop() {
        if (mStopRequested) {
            mStopRequested = false;
            mStopped = true;
        }
        return mStopped;
    }

    private synchronized boolean isStopRequested() {
        return mStopRequested;
    }

    public synchronized void stop() {
        mStopRequested = true;
    }

    public synchronized void resume() {
        mStopRequested = false;
    }

    public synchronized boolean isStopped() {
        return mStopped;
    }

    public void setParams(int timeoutCheckDuration, int checkInterval) {
        mTimeout = timeoutCheckDuration;
        mInterval = checkInterval;
    }
}
