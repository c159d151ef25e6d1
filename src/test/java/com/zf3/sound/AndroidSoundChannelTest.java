/*
 * Checks AndroidSoundChannel against Robolectric's ShadowMediaPlayer, with every source reporting
 * a 50 ms clip. A one-shot channel stops playing when the clip ends, reports its handle through
 * the onFinished callback recorded by Engine, and releases its player. A looping channel keeps
 * playing, follows both its own pause and resume and the activity's pause and resume, applies
 * volume, and ends its player on stop without reporting finished. LogRecorder captures the log so
 * the missing-asset message can be checked.
 */
package com.zf3.sound;

import com.zf3.GameActivity;
import com.zf3.LogRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The engine's sound channels play the apk's 50 ms beep.wav. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidSoundChannelTest.Engine.class, LogRecorder.class})
public class AndroidSoundChannelTest
{
    @Implements(AndroidSoundChannel.class)
    public static class Engine
    {
        /**
         * Static because shadow instances belong to Robolectric; it is cleared before each test so
         * handles from earlier tests don't leak in.
         */
        static final List<Long> finished = new ArrayList<>();

        @Implementation
        protected void onFinished(long handle)
        {
            finished.add(handle);
        }
    }

    private ActivityController<GameActivity> game;
    private ShadowMediaPlayer player;

    @Before
    public void startGame()
    {
        Engine.finished.clear();
        // MediaInfo(50, 0) gives each source a 50 ms length and no preparation delay, so playback
        // can start as soon as the channel is built.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        // Keeps the shadow of the most recently created player, which is the channel's player in
        // these tests.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = shadow);
        game = Robolectric.buildActivity(GameActivity.class).setup();
    }

    @After
    public void stopGame()
    {
        game.pause().stop().destroy();
    }

    @Test
    public void oneShotPlaysAssetAndReportsFinished()
    {
        AndroidSoundChannel channel = new AndroidSoundChannel(9, "beep.wav", false);
        assertTrue(channel.isPlaying());
        // 100 ms of looper time covers the 50 ms clip, so completion fires and reaches onFinished
        // with handle 9.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of(9L), Engine.finished);
        assertFalse(channel.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void loopPauseVolumeStopAndMissingAsset()
    {
        AndroidSoundChannel channel = new AndroidSoundChannel(3, "beep.wav", true);
        // 200 ms covers four lengths of the clip, yet a looping channel is still playing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(channel.isPlaying());
        channel.pause();
        // A channel paused by the caller stays paused across the activity's pause and resume; only
        // its own resume restarts it.
        game.pause().resume();
        assertFalse(channel.isPlaying());
        channel.resume();
        assertTrue(channel.isPlaying());
        // With the channel resumed, the activity's pause and resume alone stop and restart
        // playback.
        game.pause();
        assertFalse(channel.isPlaying());
        game.resume();
        assertTrue(channel.isPlaying());
        channel.setVolume(0.25f);
        assertEquals(0.25f, player.getLeftVolume(), 0);
        channel.stop();
        assertFalse(channel.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        // Stop ends the player but does not count as finishing, so no handle is recorded.
        assertTrue(Engine.finished.isEmpty());

        // A missing asset does not throw from the constructor; it logs an error naming the file.
        new AndroidSoundChannel(4, "missing.wav", false).release();
        assertTrue(LogRecorder.lines.toString().contains("Couldn't retrieve asset for filename \"missing.wav\""));
    }
}
