/*
 * Tests the Supersonic (IronSource) start: initialization waits for an activity, the advertising
 * ID and the native can-init check, then passes the user ID, segment and consent to the SDK, and
 * later consent changes and activity pauses and resumes are forwarded. Four shadows replace the
 * native can-init query, the native consent query, warning logging and the platform AdIdManager.
 * SDK calls are read back from the "IronSource" and "IronSourceAdQuality" log tags. Static shadow
 * fields are shared by the test thread, the ad thread and a background consent thread; waitFor and
 * awaitLogs are how the test keeps pace with those threads.
 */
package com.ixvotix.supersonic;

import android.adservices.adid.AdId;
import android.adservices.adid.AdIdManager;
import android.content.Context;
import android.os.OutcomeReceiver;

import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.ZAdContext;
import com.zf3.GameActivity;
import com.zf3.preferences.AndroidPreferences;

import host.ShadowAdSettings;
import host.ShadowDelayedInit;
import host.ShadowZLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import services.ServiceLocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SupersonicTest.Engine.class, SupersonicTest.Consent.class, SupersonicTest.Log.class, SupersonicTest.AdServices.class})
public class SupersonicTest
{
    @Implements(AndroidDelayedInit.class)
    public static class Engine extends ShadowDelayedInit
    {
        /**
         * volatile because the test thread writes it while nativeCanInit may run on another
         * thread.
         */
        static volatile boolean canInit;
        static int asked;

        @Implementation
        protected boolean nativeCanInit()
        {
            // Counts every query, including those that answer false.
            asked++;
            return canInit;
        }
    }

    @Implements(AndroidAdSettings.class)
    public static class Consent extends ShadowAdSettings
    {
        static volatile boolean given = true;

        @Implementation
        protected boolean nativeIsConsentGiven()
        {
            return given;
        }
    }

    @Implements(com.zf3.core.ZLog.class)
    public static class Log extends ShadowZLog
    {
        /**
         * Copy-on-write because warnings can be logged from the ad thread while the test reads the
         * list.
         */
        static final List<String> warnings = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void logWarning(String tag, String message)
        {
            // Keeps only the message and does not call the ShadowZLog method, so the tag is lost.
            warnings.add(message);
        }
    }

    /** The device's ad services. */
    @Implements(AdIdManager.class)
    public static class AdServices
    {
        /**
         * Holds the receiver from the last getAdId call; the test completes it by hand with
         * onResult, so the ID arrives exactly when the test chooses.
         */
        static volatile OutcomeReceiver<AdId, Exception> asking;

        @Implementation
        protected static AdIdManager get(Context context)
        {
            // Returns a bare AdIdManager so its getAdId call is routed to the shadow below.
            return Shadow.newInstanceOf(AdIdManager.class);
        }

        @Implementation
        protected void getAdId(Executor executor, OutcomeReceiver<AdId, Exception> receiver)
        {
            asking = receiver;
        }
    }

    static List<String> logs(String tag)
    {
        // Reads the messages Robolectric captured for one tag, in logging order.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    static void waitFor(ZAdContext context) throws InterruptedException
    {
        // Blocks until the ad thread has run a task queued now, then idles the main looper so
        // anything the ad thread posted there runs too.
        CountDownLatch done = new CountDownLatch(1);
        context.runOnAdThread(done::countDown);
        done.await();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startUp() throws Exception
    {
        Engine.asked = 0;
        // This early ID is replaced by "player" before the SDK starts, as the final init line
        // shows.
        SupersonicInitializer.setUserId("early");
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // initialize is called several times while a dependency is still missing: before the ad
        // context exists, before the settings and delayed-init objects exist, and with no
        // activity. The exact two-line log at the first check shows none of these set up the SDK
        // twice.
        SupersonicInitializer.initialize();
        ZAdContext adContext = new ZAdContext(true);
        SupersonicInitializer.initialize();
        AndroidAdSettings settings = new AndroidAdSettings();
        AndroidDelayedInit delayedInit = new AndroidDelayedInit();
        AndroidPreferences preferences = new AndroidPreferences();
        // The expected setSegment line shows the conversions: gender 1 becomes female, iaps 4
        // becomes iapt=4.0, creation_date 100 becomes ucd=100000, and custom key a becomes
        // custom_a.
        preferences.setString("ironsource::segment_definition",
                "{\"name\":\"vip\",\"age\":30,\"gender\":1,\"paying\":true,\"iaps\":4,\"level\":9,\"creation_date\":100,\"custom\":{\"a\":\"b\"}}");
        preferences.commit();
        ServiceLocator.getInstance().setActivity(null);
        SupersonicInitializer.initialize();
        ServiceLocator.getInstance().setActivity(game.get());

        SupersonicInitializer.initialize();
        waitFor(adContext);
        // After the first full initialize only the debug and consent settings reach the SDK; init
        // itself is held back.
        assertEquals(List.of("setAdaptersDebug true", "setConsent true"), logs("IronSource"));
        SupersonicInitializer.setUserId("player");
        // One can-init query so far, and it answered false.
        assertEquals(1, Engine.asked);
        // Delivering the ad ID stores it and triggers a second can-init query, which still answers
        // false, so the SDK stays uninitialized.
        AdServices.asking.onResult(new AdId("ad-id", false));
        assertEquals("ad-id", adContext.getAdvertisingId());
        assertEquals(2, Engine.asked);
        assertFalse(SupersonicInitializer.isInitialized());

        Engine.canInit = true;
        // Once can-init answers true, notifyTryInit runs the start: user ID, segment, then init
        // with both ad units.
        delayedInit.notifyTryInit();
        waitFor(adContext);
        assertTrue(SupersonicInitializer.isInitialized());
        assertEquals(List.of("setAdaptersDebug true", "setConsent true", "setUserId player",
                "setSegment {name=vip, age=30, gender=female, paying=true, iapt=4.0, ucd=100000, custom_a=b}",
                "init YOUR_IRONSOURCE_APP_KEY [INTERSTITIAL, REWARDED_VIDEO] user player consent true"), logs("IronSource"));
        SupersonicInitializer.initialize();
        // Another initialize after success only logs this warning.
        assertTrue(Log.warnings.contains("Supersonic SDK is already initialized."));

        // The engine reports each consent change; IronSource gets the new answer.
        Consent.given = false;
        settings.notifyConsentStatusChanged();
        // Five start lines already exist, so each consent change is awaited by the total it should
        // reach: six, then seven.
        awaitLogs(6);
        Consent.given = true;
        settings.notifyConsentStatusChanged();
        awaitLogs(7);
        // pause, resume and pause each reach the SDK; stop and destroy add no lines.
        game.pause().resume().pause().stop().destroy();
        List<String> calls = logs("IronSource");
        // subList(5, ...) skips the five start lines.
        assertEquals(List.of("setConsent false", "setConsent true", "onPause", "onResume", "onPause"), calls.subList(5, calls.size()));
        delayedInit.cleanup();
        settings.cleanup();
        adContext.cleanup();
    }

    /** The consent handler runs on a background thread. */
    static void awaitLogs(int count) throws InterruptedException
    {
        // Polls up to 500 times at 10 ms, about five seconds, and returns quietly on a timeout,
        // leaving the next assertion to fail.
        for (int i = 0; i < 500 && logs("IronSource").size() < count; i++)
            Thread.sleep(10);
    }

    @Test
    public void invalidSegmentGivesNone()
    {
        AndroidPreferences preferences = new AndroidPreferences();
        preferences.setString("ironsource::segment_definition", "{\"name\":");
        preferences.commit();
        // Truncated JSON yields null instead of throwing.
        assertNull(SupersonicInitializer.getSegmentDefinition());
    }

    @Test
    public void adQualityUserId()
    {
        AndroidSupersonicAdQuality.setUserId("early");
        AndroidSupersonicAdQuality.init();
        AndroidSupersonicAdQuality.setUserId("late");
        AndroidSupersonicAdQuality.init();
        // The first init initializes the SDK and applies the early ID; after that, setUserId and
        // init only send changeUserId and never initialize again.
        assertEquals(List.of("initialize YOUR_IRONSOURCE_APP_KEY", "changeUserId early", "changeUserId late"), logs("IronSourceAdQuality"));
    }

    @Test
    public void testSuiteWarns() throws Exception
    {
        Log.warnings.clear();
        AndroidLevelPlayTestSuite testSuite = new AndroidLevelPlayTestSuite();
        testSuite.launch();
        // Posting this event is what lets the second launch get past the not-initialized check, so
        // the warning changes to the build-config one.
        ServiceLocator.getInstance().getEventBus().post(new OnSupersonicInitialised());
        testSuite.launch();
        testSuite.cleanup();
        assertEquals(List.of("Trying to launch Test Suite, but Supersonic SDK is not initialized yet",
                "Trying to launch Test Suite, but it's not enabled in the ZBuildConfig"), Log.warnings);
        // Neither launch reaches the SDK.
        assertFalse(logs("IronSource").contains("launchTestSuite"));
    }
}
