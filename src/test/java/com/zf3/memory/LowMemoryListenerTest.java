/*
 * Feeds LowMemoryListener the system's trim and low-memory callbacks and a series of simulated
 * native heap sizes. A shadow of the engine callback records thread name, pointer and level.
 * Warnings are delivered on the game thread, so the test waits for a marker task on that thread
 * before reading the list. After invalidate, it checks that no more warnings arrive. Total memory
 * is set to 1000 so the heap sizes can be compared against it.
 */
package com.zf3.memory;

import android.app.ActivityManager;
import android.os.Debug;
import com.zf3.GameActivity;
import com.zf3.threads.AndroidThreadManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDebug;
import java.util.*;
import java.util.concurrent.*;
import services.ServiceLocator;
import threading.ThreadManager;

import static android.content.ComponentCallbacks2.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LowMemoryListenerTest.Engine.class, LowMemoryListenerTest.Heap.class})
public class LowMemoryListenerTest
{
    // Synchronized because entries are added on the game thread and read on the test thread.
    static final List<String> warnings = Collections.synchronizedList(new ArrayList<>());
    // Value returned by the Debug shadow; it is set before each checkMemoryConsumption call.
    static long heapSize;

    @Implements(LowMemoryListener.class)
    public static class Engine
    {
        /**
         * The thread name prefix shows that the call ran on the "game" thread; for example pointer
         * 7 at level 3 gives "game7:3".
         */
        @Implementation protected void onMemoryWarning(long pointer, int level) { warnings.add(Thread.currentThread().getName() + pointer + ":" + level); }
    }

    @Implements(Debug.class)
    public static class Heap extends ShadowDebug
    {
        @Implementation protected static long getNativeHeapSize() { return heapSize; }
    }

    // Posts a marker task to the game thread and waits up to five seconds for it, so warnings
    // queued before it have been handled when the list is checked.
    private static void drainGameThread() throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        ServiceLocator.getInstance().get(ThreadManager.class).runOnGameThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void warningsReachTheGameThreadUntilInvalidated() throws Exception
    {
        var app = Robolectric.buildActivity(GameActivity.class).setup();
        // Creates the thread manager that runOnGameThread later finds through ServiceLocator; it
        // is removed again at the end.
        new AndroidThreadManager(1);
        var application = RuntimeEnvironment.getApplication();
        var memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 1000;
        shadowOf(application.getSystemService(ActivityManager.class)).setMemoryInfo(memory);

        LowMemoryListener listener = new LowMemoryListener(7);
        // The seven trim levels give 0, 1, 1, 2, 2, 3, 3 in turn, and the following onLowMemory
        // gives 3.
        for (int level : new int[] {TRIM_MEMORY_UI_HIDDEN, TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_BACKGROUND,
                TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_MODERATE, TRIM_MEMORY_RUNNING_CRITICAL, TRIM_MEMORY_COMPLETE})
            application.onTrimMemory(level);
        application.onLowMemory();
        // With total memory 1000, heap sizes 600, 450 and 300 give levels 3, 2 and 1, while 250
        // gives no warning. That is why eleven entries are expected in all.
        for (long heap : new long[] {600, 450, 300, 250})
        {
            heapSize = heap;
            listener.checkMemoryConsumption();
        }
        drainGameThread();
        assertEquals("[game7:0, game7:1, game7:1, game7:2, game7:2, game7:3, game7:3, game7:3, game7:3, game7:2, game7:1]",
                warnings.toString());

        // After invalidate, neither a trim callback nor a direct onLowMemory adds a warning, so
        // the count stays at 11.
        listener.invalidate();
        application.onTrimMemory(TRIM_MEMORY_COMPLETE);
        listener.onLowMemory();
        drainGameThread();
        assertEquals(11, warnings.size());
        app.pause().stop().destroy();
        // Removes the registered thread manager so that later tests do not pick it up.
        ServiceLocator.getInstance().setService(ThreadManager.class, null);
    }
}
