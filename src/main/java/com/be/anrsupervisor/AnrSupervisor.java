/*
 * Keeps one lazily created supervisor that drives an AnrSupervisorRunnable, built for the main
 * looper, on a single-thread background executor. The static synchronized methods share one class
 * lock and forward to instance methods. start and stop are guarded by a static flag, so repeated
 * calls in the same state do nothing. Starting either submits the runnable to the executor, when
 * it reports itself stopped, or resumes it. debugGenerateAnr blocks the main thread on purpose for
 * testing.
 */
package com.be.anrsupervisor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AnrSupervisor
 *
 * <p> Watches the main thread from a background executor and reports when it does not respond in time.
 * </p>
 */
public class AnrSupervisor {
    static final String TAG = "anr-supervisor";

    /** Number of milliseconds between two checks
     */
    static final int CHECK_INTERVAL = 200;

    /** Number of milliseconds for which we assume that the main thread can be late. **/
    static final int TIMEOUT_CHECK_DURATION = 4800;

    /**
     * A single worker thread, so at most one submitted runnable runs at a time and later
     * submissions queue behind it.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    // Singleton
    private static AnrSupervisor uniqueInstance = null;
    /**
     * Runs under the class lock, so concurrent first calls still create exactly one instance.
     */
    public static synchronized AnrSupervisor getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new AnrSupervisor();
        }
        return uniqueInstance;
    }

    /**
     * Read and written only inside static synchronized methods, which keeps start and stop
     * alternating.
     */
    private static boolean m_isStarted = false;
    public final AnrSupervisorRunnable mSupervisorRunnable;

    private AnrSupervisor() {
        // Defaults are a 4800 ms allowed delay and a 200 ms check interval; setParams can replace
        // them later.
        mSupervisorRunnable = new AnrSupervisorRunnable(Looper.getMainLooper(), TIMEOUT_CHECK_DURATION, CHECK_INTERVAL);
        Log.d(TAG, "Anr Supervisor created :).");
    }

    // Static methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static synchronized void init() {
        // Initialize the instance
        AnrSupervisor.getInstance();
        // Start the instance
        AnrSupervisor.start();
    }
    public static synchronized void start() {
        if (!m_isStarted) {
            m_isStarted = true;
            getInstance().startInternal();
        }
    }
    public static synchronized void stop() {
        if (m_isStarted) {
            m_isStarted = false;
            getInstance().stopInternal();
        }
    }
    /**
     * Goes through getInstance, so it can create the supervisor without starting it.
     */
    public static synchronized void setParams(int timeoutCheckDuration, int checkInterval) {
        getInstance().setParamsInternal(timeoutCheckDuration, checkInterval);
    }
    public static synchronized void debugGenerateAnr() {
        getInstance().debugGenerateAnrInternal();
    }


    // Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public synchronized void startInternal() {
        // Locking the runnable keeps the isStopped check and the following execute or resume as
        // one step against other code that also locks the runnable.
        synchronized (mSupervisorRunnable) {
            Log.d(TAG, "Starting Supervisor");
            if (mSupervisorRunnable.isStopped()) {
                Log.d(TAG, "Supervisor runnable is stopped, let's execute");
                mExecutor.execute(mSupervisorRunnable);
            }
            else {
                Log.d(TAG, "Supervisor runnable is not stopped, let's resume");
                mSupervisorRunnable.resume();
            }
        }
    }
    public synchronized void stopInternal() {
        mSupervisorRunnable.stop();
    }
    public synchronized void setParamsInternal(int timeoutCheckDuration, int checkInterval) {
        mSupervisorRunnable.setParams(timeoutCheckDuration, checkInterval);
    }
    public synchronized void debugGenerateAnrInternal() {
        // The post returns at once, so the log below is written right away while the 60000 ms
        // sleep later blocks the main thread's queue.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Sleeping for 60 seconds");
                try {
                    Thread.sleep(60000);
                    Log.d(TAG, "Finished sleeping");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        Log.d(TAG, "End of generateAnrOnMainThreadTEST");
    }

}
