/*
 * Checks that constructing AndroidThreadManager registers it as the ThreadManager service, that
 * game-thread work runs on the thread named "game" and UI work on the main looper's thread, and
 * that requestUICallback reaches the native fetchAndRunQueuedUIOperations with the manager's
 * handle until cleanup. The Engine shadow records each handle it receives.
 */
package com.zf3.threads;

import com.zf3.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import java.util.*;
import java.util.concurrent.*;
import services.ServiceLocator;
import threading.ThreadManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidThreadManagerTest.Engine.class)
public class AndroidThreadManagerTest
{
    static final List<Long> handles = new ArrayList<>();

    @Implements(AndroidThreadManager.class)
    public static class Engine
    {
        @Implementation protected void fetchAndRunQueuedUIOperations(long handle) { handles.add(handle); }
    }

    @Test
    public void runsOnGameAndUiThreadsAndCallsBackUntilCleanup() throws Exception
    {
        var app = Robolectric.buildActivity(GameActivity.class).setup();
        AndroidThreadManager manager = new AndroidThreadManager(42);
        ThreadManager threads = ServiceLocator.getInstance().get(ThreadManager.class);
        assertSame(manager, threads);

        CompletableFuture<String> game = new CompletableFuture<>();
        threads.runOnGameThread(() -> game.complete(Thread.currentThread().getName()));
        assertEquals("game", game.get(5, TimeUnit.SECONDS));

        List<Thread> ui = new ArrayList<>();
        // Posting from a worker thread queues the task on the main looper, so it only runs during
        // the idle below.
        Thread worker = new Thread(() -> threads.runOnUIThread(() -> ui.add(Thread.currentThread())));
        worker.start();
        worker.join();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(getMainLooper().getThread()), ui);

        // The first request is idled through and records 42; the second is followed by cleanup
        // before idling, so its callback does not reach native code and handles holds 42 only
        // once.
        manager.requestUICallback();
        shadowOf(getMainLooper()).idle();
        manager.requestUICallback();
        manager.cleanup();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(42L), handles);

        app.pause().stop().destroy();
        // Clears the registration so later tests don't find this manager.
        ServiceLocator.getInstance().setService(ThreadManager.class, null);
    }
}
