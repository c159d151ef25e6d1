/*
 * Checks that AndroidSleepControl.setKeepScreenOn sets the keep-screen-on flag of the game's
 * GLSurfaceView, whether it is called from another thread or from the main thread.
 */
package com.zf3.sleepcontrol;

import android.opengl.GLSurfaceView;
import com.zf3.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import services.ServiceLocator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidSleepControlTest
{
    @Test
    public void keepsTheGameViewOnFromAnyThread() throws Exception
    {
        var app = Robolectric.buildActivity(GameActivity.class).setup();
        var view = ServiceLocator.getInstance().get(GLSurfaceView.class);
        // Called from a thread other than the main one, the change is posted to the main looper,
        // so it only appears after the idle below.
        Thread game = new Thread(() -> AndroidSleepControl.setKeepScreenOn(true));
        game.start();
        game.join();
        shadowOf(getMainLooper()).idle();
        assertTrue(view.getKeepScreenOn());
        // On the test's main thread the flag changes at once, with no idling.
        AndroidSleepControl.setKeepScreenOn(false);
        assertFalse(view.getKeepScreenOn());
        app.pause().stop().destroy();
    }
}
