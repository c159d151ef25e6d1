/*
 * Tests how Adjust SDK callbacks reach the engine through AdjustAnalyticsConsumer. Callbacks that
 * fire before any consumer exists are held and replayed when one is built, later ones go straight
 * through, and none get through after cleanup. The Engine shadow records each native call prefixed
 * with the consumer's handle. Further tests check that deep links from launch and new intents
 * reach Adjust, and that an external device ID set through the consumer is used by the next init.
 * tearDown unregisters the AdjustAnalytics instance from the default EventBus and clears calls.
 */
package com.zf3.analytics;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.zf3.GameActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import services.ServiceLocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdjustAnalyticsTest.Engine.class)
public class AdjustAnalyticsTest
{
    static final List<String> calls = new ArrayList<>();

    @Implements(AdjustAnalyticsConsumer.class)
    public static class Engine
    {
        @Implementation protected void onDeeplinkResponse(long p, String d) { calls.add(p + " deeplink " + d); }
        /**
         * Copies into a TreeMap so keys print sorted and the string comparison does not depend on
         * HashMap order.
         */
        @Implementation protected void onAttributionChanged(long p, HashMap<String, String> a) { calls.add(p + " attribution " + new TreeMap<>(a)); }
        @Implementation protected void onEventTrackingFailed(long p, String t) { calls.add(p + " eventFailed " + t); }
        @Implementation protected void onEventTrackingSucceeded(long p, String t) { calls.add(p + " eventSucceeded " + t); }
        @Implementation protected void onSessionTrackingSucceeded(long p, String m) { calls.add(p + " sessionSucceeded " + m); }
    }

    @After
    public void tearDown()
    {
        // The default EventBus outlives each test's application, so this run's AdjustAnalytics is
        // unregistered here.
        EventBus.getDefault().unregister(ServiceLocator.getInstance().get(AdjustAnalytics.class));
        calls.clear();
    }

    @Test
    public void callbacksQueueUntilConsumerThenGoStraight()
    {
        // The listeners are read from the config the SDK was given when the app started.
        AdjustConfig config = Adjust.config;
        AdjustSessionSuccess session = new AdjustSessionSuccess();
        session.message = "s1";
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "net";
        attribution.campaign = "";
        // The empty campaign and NaN cost are dropped; the expected attribution keeps only
        // costCurrency and network.
        attribution.costAmount = Double.NaN;
        attribution.costCurrency = "EUR";
        AdjustEventFailure failure = new AdjustEventFailure();
        failure.eventToken = "e1";

        config.onSessionTrackingSucceededListener.onSessionTrackingSucceeded(session);
        // A null success is neither forwarded nor held: no eventSucceeded entry appears.
        config.onEventTrackingSucceededListener.onEventTrackingSucceeded(null);
        config.onAttributionChangedListener.onAttributionChanged(attribution);
        assertEquals(List.of(), calls);

        AdjustAnalyticsConsumer consumer = new AdjustAnalyticsConsumer(7);
        // Building the consumer with handle 7 replays the two held callbacks in arrival order.
        assertEquals(List.of("7 sessionSucceeded s1", "7 attribution {costCurrency=EUR, network=net}"), calls);
        config.onEventTrackingFailedListener.onEventTrackingFailed(failure);
        consumer.cleanup();
        config.onEventTrackingFailedListener.onEventTrackingFailed(failure);
        assertEquals("7 eventFailed e1", calls.get(2));
        // The failure after cleanup is dropped, leaving three entries.
        assertEquals(3, calls.size());
    }

    @Test
    public void deeplinksReachAdjustAndConsumer()
    {
        Adjust.processedDeeplinks.clear();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://launch"));
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://again")));
        // ACTION_MAIN carries no data, so it adds no deep link.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        controller.pause().stop().destroy();
        // Each earlier test's application left its AdjustAnalytics subscribed, so a link may repeat.
        assertEquals(List.of(Uri.parse("game://launch"), Uri.parse("game://again")),
                Adjust.processedDeeplinks.stream().map(AdjustDeeplink::getUrl).distinct().collect(Collectors.toList()));

        AdjustAnalyticsConsumer consumer = new AdjustAnalyticsConsumer(3);
        // With a consumer alive, the deferred link goes straight to handle 3.
        Adjust.config.onDeferredDeeplinkResponseListener.launchReceivedDeeplink(Uri.parse("game://deferred"));
        consumer.cleanup();
        assertEquals(List.of("3 deeplink game://deferred"), calls);
    }

    @Test
    public void externalDeviceIdIsPassedOnAndSetOnNextStart()
    {
        assertNull(Adjust.config.getExternalDeviceId());
        AdjustAnalyticsConsumer consumer = new AdjustAnalyticsConsumer(1);
        consumer.updateExternalDeviceId("device-1");
        consumer.cleanup();
        // updateExternalDeviceId passes the ID to Adjust at once.
        assertEquals("device-1", Adjust.externalDeviceId);

        EventBus.getDefault().unregister(ServiceLocator.getInstance().get(AdjustAnalytics.class));
        AdjustAnalytics.init();
        // The config built by the new init carries the ID stored earlier.
        assertEquals("device-1", Adjust.config.getExternalDeviceId());
    }
}
