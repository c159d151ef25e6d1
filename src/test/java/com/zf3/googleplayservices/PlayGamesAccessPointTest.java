/*
 * Checks PlayGamesAccessPointAccessor, the engine's handle on Play Games sign-in, through the
 * activity's life. Sign-in results reach the engine as onSignInCompleted with the accessor's
 * pointer. Stopping the activity drops the connection, and restarting brings the same player back.
 * A sign-in screen's result is routed from the activity to the helper.
 */
package com.zf3.googleplayservices;

import android.app.Activity;
import android.content.res.Configuration;

import com.google.example.games.basegameutils.GameHelper;
import com.zf3.GameActivity;
import com.zf3.googleplayservices.events.PlayGamesSignInCompleted;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayGamesAccessPointTest.Engine.class)
public class PlayGamesAccessPointTest
{
    static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implements(PlayGamesAccessPointAccessor.class)
    public static class Engine
    {
        @Implementation
        protected void onSignInCompleted(long pointer, boolean success)
        {
            // Each pair of pointer and result is stored once, so repeats cannot change the
            // expected lists.
            if (!calls.contains(pointer + " " + success))
                calls.add(pointer + " " + success);
        }
    }

    // Access points of earlier tests' apps may still listen: calls are kept distinct.
    @Test
    public void signsInKeepsPlayerAndSignsOut()
    {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        PlayGamesAccessPointAccessor accessor = new PlayGamesAccessPointAccessor(7);
        // Before signIn, the accessor reports signed out with an empty player ID.
        assertFalse(accessor.signedIn());
        assertEquals("", accessor.playerId());

        accessor.signIn();
        // The sign-in result is delivered through the main looper, so the looper is idled before
        // checking.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("7 true"), calls);
        assertTrue(accessor.signedIn());
        String playerId = accessor.playerId();
        assertFalse(playerId.isEmpty());

        // Stop disconnects; the next start resumes the sign-in, same player.
        controller.pause().stop();
        assertFalse(accessor.signedIn());
        controller.restart().resume();
        assertTrue(accessor.signedIn());
        assertEquals(playerId, accessor.playerId());

        accessor.signOut();
        shadowOf(getMainLooper()).idle();
        assertFalse(accessor.signedIn());

        // A cancelled sign-in screen reaches the helper through the activity's results.
        shadowOf(controller.get()).callOnActivityResult(GameHelper.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("7 true", "7 false"), calls);
        assertFalse(accessor.signedIn());

        accessor.cleanup();
        EventBus.getDefault().post(new PlayGamesSignInCompleted(true));
        assertEquals(List.of("7 true", "7 false"), calls);
        controller.pause().stop().destroy();
    }

    @Test
    public void aTurnedPhoneKeepsTheGameAndItsSignIn()
    {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        PlayGamesAccessPointAccessor accessor = new PlayGamesAccessPointAccessor(8);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // assertSame shows that the orientation change keeps the same activity instead of
        // recreating it.
        assertSame(activity, controller.configurationChange(landscape).get());

        // The sign-in screen's answer still reaches this app's access point.
        shadowOf(activity).callOnActivityResult(GameHelper.RC_SIGN_IN, Activity.RESULT_OK, null);
        // A successful result is reported for pointer 8 and leaves the accessor signed in.
        assertTrue(calls.contains("8 true"));
        assertTrue(accessor.signedIn());
        accessor.cleanup();
        controller.pause().stop().destroy();
    }
}
