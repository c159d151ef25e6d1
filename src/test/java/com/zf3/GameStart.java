/*
 * Boots the app the way the launcher would, then checks the engine entry points and the lifecycle
 * events. The EngineRenderer shadow replaces GameRenderer's native calls and records them in
 * engineCalls; LifecycleLog subscribes to the default EventBus and records each GameActivity
 * lifecycle event. The test waits for five engine calls (surface created, surface changed and
 * three frames), runs pause, resume and destroy, then compares both logs and prints them.
 */
package com.zf3;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import org.robolectric.RuntimeEnvironment;

import com.zf3.core.events.GameActivityOnCreateCalled;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.core.events.GameActivityOnStartCalled;
import com.zf3.core.events.GameActivityOnStopCalled;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import services.ServiceLocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The start: launches GameActivity from the manifest's launcher entry as Android would, lets the
 * renderer draw a few frames, takes the activity through pause, resume and destroy, and prints what
 * the app and the engine stand-in logged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameStart.EngineRenderer.class)
public class GameStart
{
    /**
     * Synchronized because GLSurfaceView draws on its own GL thread while the test thread polls
     * the size.
     */
    static final List<String> engineCalls = Collections.synchronizedList(new ArrayList<>());

    @Implements(GameRenderer.class)
    public static class EngineRenderer
    {
        @Implementation
        protected void nativeSurfaceCreated(int displayId)
        {
            engineCalls.add("surfaceCreated display=" + displayId);
        }

        @Implementation
        protected void nativeSurfaceChanged(int width, int height)
        {
            engineCalls.add("surfaceChanged " + width + "x" + height);
        }

        @Implementation
        protected void nativeDrawFrame(float dt)
        {
            // Caps recorded frames at three so the list stops at five entries however long the
            // renderer keeps drawing.
            if (engineCalls.stream().filter(c -> c.startsWith("drawFrame")).count() < 3)
                engineCalls.add("drawFrame dt=" + dt + "s");
        }
    }

    public static class LifecycleLog
    {
        final List<String> events = new ArrayList<>();

        @Subscribe public void on(GameActivityOnCreateCalled e) { events.add("create"); }
        @Subscribe public void on(GameActivityOnStartCalled e) { events.add("start"); }
        @Subscribe public void on(GameActivityOnResumeCalled e) { events.add("resume"); }
        @Subscribe public void on(GameActivityOnPauseCalled e) { events.add("pause"); }
        @Subscribe public void on(GameActivityOnStopCalled e) { events.add("stop"); }
        @Subscribe public void on(GameActivityOnDestroyCalled e) { events.add("destroy"); }
    }

    @Test
    public void startsAndRuns() throws InterruptedException
    {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest must name GameApplication as the application class.
        assertTrue(app instanceof GameApplication);
        LifecycleLog log = new LifecycleLog();
        EventBus.getDefault().register(log);

        // The package manager builds this intent from the manifest's launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
        GameActivity activity = controller.get();
        System.out.println("GameActivity resumed: " + activity.getClass().getName());
        assertSame(activity, ServiceLocator.getInstance().getActivity());
        // setup leaves both the activity and a GameView registered in the ServiceLocator.
        assertTrue(ServiceLocator.getInstance().get(GLSurfaceView.class) instanceof GameView);

        // Polls up to 100 times at 20 ms, about two seconds, for the five capped entries; on a
        // timeout the assertions below fail.
        for (int i = 0; i < 100 && engineCalls.size() < 5; i++)
            Thread.sleep(20);
        controller.pause().resume().pause().stop().destroy();
        EventBus.getDefault().unregister(log);

        System.out.println("Engine calls: " + engineCalls);
        System.out.println("Lifecycle events: " + log.events);
        assertEquals("surfaceCreated display=0", engineCalls.get(0));
        assertTrue(engineCalls.get(1).startsWith("surfaceChanged "));
        // The first frame reports a dt of 0.0.
        assertEquals("drawFrame dt=0.0s", engineCalls.get(2));
        assertEquals(List.of("create", "start", "resume", "pause", "resume", "pause", "stop", "destroy"), log.events);
        // After destroy the GLSurfaceView entry has been removed from the ServiceLocator.
        assertEquals(null, ServiceLocator.getInstance().get(GLSurfaceView.class));
    }
}
