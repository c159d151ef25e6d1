/*
 * Tests the IronSource interstitial and rewarded video ad sources. SDK callbacks run on the main
 * looper, the sources pass engine callbacks to the game thread, and the Engine shadow records each
 * one with the name of the thread it ran on. drain() drives both hops and returns the shared
 * record. Each test starts a GameActivity, a one-thread AndroidThreadManager and IronSource with
 * both ad units, and stop() tears them down.
 */
package com.ixvotix.supersonic.adsource;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.zf3.GameActivity;
import com.zf3.threads.AndroidThreadManager;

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
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdSourceTest.Engine.class)
public class AdSourceTest
{
    @Implements(AndroidAbstractInterstitialAdSource.class)
    public static class Engine
    {
        /**
         * Copy-on-write because the game thread adds entries while the test thread reads them.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        static void record(String call)
        {
            // The thread name lets the assertions check that every callback ran on the game
            // thread.
            calls.add(call + " on " + Thread.currentThread().getName());
        }

        @Implementation protected void onErrorNative(String msg, Object ad) { record("error " + msg + " " + ad); }
        @Implementation protected void onWillBeShownNative(Object ad) { record("willBeShown " + ad); }
        @Implementation protected void onRewardedNative(Object ad, Object reward) { record("rewarded"); }
        @Implementation protected void onWasPressedNative(Object ad) { record("pressed " + ad); }
        @Implementation protected void onWasClosedNative(boolean rewarded, Object ad) { record("closed " + rewarded + " " + ad); }
    }

    /**
     * Ending shared by expected records: the AdInfo string for the unit, then the thread name
     * "game".
     */
    static final String I = " AdInfo{adUnit=INTERSTITIAL} on game", V = " AdInfo{adUnit=REWARDED_VIDEO} on game";

    ActivityController<GameActivity> game;
    AndroidThreadManager threads;

    @Before
    public void start()
    {
        Engine.calls.clear();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        threads = new AndroidThreadManager(1);
        IronSource.init(game.get(), "key", IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
    }

    @After
    public void stop()
    {
        game.pause().stop().destroy();
        threads.cleanup();
    }

    /** Runs the SDK's callbacks, then waits until the game thread has run what they queued. */
    List<String> drain() throws InterruptedException
    {
        // The SDK callbacks posted to the main looper must run first; only then is their
        // game-thread work queued ahead of the latch.
        shadowOf(getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        threads.runOnGameThread(done::countDown);
        done.await();
        // Returns the live list, not a copy, so indexes keep counting across drains.
        return Engine.calls;
    }

    @Test
    public void interstitial() throws Exception
    {
        SupersonicInterstitialAdSource source = new SupersonicInterstitialAdSource();
        assertFalse(source.isReady());
        source.cache();
        assertTrue(source.isReady());
        source.setPlacement("level_end");
        source.show();
        source.onAdClicked(new AdInfo("INTERSTITIAL"));
        // The click, passed in directly, comes before the show callbacks, which only run when
        // drain idles the main looper.
        assertEquals(List.of("pressed" + I, "willBeShown" + I, "closed true" + I), drain());
        // A shown ad is used up; the source is not ready again until it is cached.
        assertFalse(source.isReady());

        source.setPlacement("");
        source.show();
        // Showing with nothing cached reports "No ads to show" as the fourth record.
        assertEquals("error No ads to show" + I, drain().get(3));
        assertEquals("showInterstitial level_end", ShadowLog.getLogsForTag("IronSource").get(2).msg);
        // An empty placement reaches the SDK as null.
        assertEquals("showInterstitial null", ShadowLog.getLogsForTag("IronSource").get(3).msg);

        source.cleanup();
        source.show();
        // After cleanup, show adds no record, so the count stays at 4.
        assertEquals(4, drain().size());
    }

    @Test
    public void rewardedVideo() throws Exception
    {
        SupersonicVideoAdSource source = new SupersonicVideoAdSource();
        // The first isReady call starts loading and its answer is ignored; after draining, the
        // video is ready.
        source.isReady();
        drain();
        assertTrue(source.isReady());
        source.show();
        // A rewarded close reports closed true, and no "rewarded" record appears.
        assertEquals(List.of("willBeShown" + V, "closed true" + V), drain());
        assertFalse(source.isReady());
        source.show();
        // Show after use reports the error as the third record.
        assertEquals("error No ads to show" + V, drain().get(2));
        source.cleanup();
    }
}
