/*
 * Robolectric tests that replace the native engine entry points of AndroidInputManager with a
 * shadow that logs each call as text, then drive a real GameActivity with synthetic touches and
 * key events and compare the log. The engine pointer 3 given to the constructor becomes the first
 * word of every entry. The first test also checks that events after cleanup are no longer passed
 * on. The second checks that text copied through the manager reads back.
 */
package com.zf3.input;

import android.view.KeyEvent;

import com.zf3.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

/** Touches and keys the activity gets reach the engine; the clipboard round-trips. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidInputManagerTest.Engine.class)
public class AndroidInputManagerTest
{
    /**
     * Shadow for the native callbacks: each one records "pointer event id x,y", so the order and
     * the coordinates can be compared as plain strings.
     */
    @Implements(AndroidInputManager.class)
    public static class Engine
    {
        /**
         * Static, so it is shared across tests; only the first test clears it, and it does so
         * before the activity is built.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation protected void onBackPressed(long p) { calls.add(p + " back"); }
        @Implementation protected void onBackReleased(long p) { calls.add(p + " back up"); }
        @Implementation protected void onTouchDown(long p, int id, float x, float y) { calls.add(p + " down " + id + " " + x + "," + y); }
        @Implementation protected void onTouchMove(long p, int id, float x, float y) { calls.add(p + " move " + id + " " + x + "," + y); }
        @Implementation protected void onTouchUp(long p, int id, float x, float y) { calls.add(p + " up " + id + " " + x + "," + y); }
        @Implementation protected void onTouchCancel(long p, int id, float x, float y) { calls.add(p + " cancel " + id + " " + x + "," + y); }
    }

    private GameActivity activity;

    /** Dispatches a touch; pointer i has id ids[i] and is at (x + i, x + 100). */
    private void touch(int action, int index, int x, int... ids)
    {
        // Pointer i is placed at (x + i, x + 100); for example x = 20 with ids 5 and 8 puts id 5
        // at (20,120) and id 8 at (21,120).
        PointerProperties[] props = new PointerProperties[ids.length];
        PointerCoords[] coords = new PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            props[i] = new PointerProperties();
            props[i].id = ids[i];
            coords[i] = new PointerCoords();
            coords[i].x = x + i;
            coords[i].y = x + 100;
        }
        // The pointer index is shifted into the action bits. POINTER_DOWN with index 1 therefore
        // marks id 8 as the pointer going down, and only that pointer is expected in the log.
        activity.dispatchTouchEvent(obtain(0, 0, action | index << ACTION_POINTER_INDEX_SHIFT, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void touchesAndBackKeyReachEngine()
    {
        Engine.calls.clear();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        activity = game.get();
        // The manager is created after the activity is set up, and its pointer 3 tags every call.
        AndroidInputManager input = new AndroidInputManager(3);
        touch(ACTION_DOWN, 0, 10, 5);
        touch(ACTION_POINTER_DOWN, 1, 20, 5, 8);
        // A move reports every pointer in the event: id 5 at (30,130) and id 8 at (31,130).
        touch(ACTION_MOVE, 0, 30, 5, 8);
        // POINTER_UP with index 0 reports only id 5. The later ACTION_UP reports the remaining id
        // 8.
        touch(ACTION_POINTER_UP, 0, 40, 5, 8);
        touch(ACTION_UP, 0, 50, 8);
        // A cancel is reported for each pointer, here ids 2 and 4.
        touch(ACTION_CANCEL, 0, 60, 2, 4);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Key A produces no engine call; only the back key's press and release appear in the log.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // After cleanup the touch at x = 70 adds nothing, so the expected list ends at "3 back
        // up".
        input.cleanup();
        touch(ACTION_DOWN, 0, 70, 0);
        game.pause().stop().destroy();

        assertEquals(List.of("3 down 5 10.0,110.0", "3 down 8 21.0,120.0", "3 move 5 30.0,130.0", "3 move 8 31.0,130.0",
                "3 up 5 40.0,140.0", "3 up 8 50.0,150.0", "3 cancel 2 60.0,160.0", "3 cancel 4 61.0,160.0", "3 back",
                "3 back up"), Engine.calls);
    }

    @Test
    public void clipboardRoundTrips()
    {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        AndroidInputManager input = new AndroidInputManager(3);
        // Before anything is copied, reading the clipboard gives an empty string.
        assertEquals("", input.readFromClipboard());
        input.copyToClipboard("copied text");
        assertEquals("copied text", input.readFromClipboard());
        input.cleanup();
        game.pause().stop().destroy();
    }
}
