/*
 * Drives GoogleIapManager as the engine would and checks, in order, the callbacks it returns. A
 * shadow turns each native callback into a short string in calls. run() advances the main looper's
 * clock, waits for the game thread, and hands back what was heard since the last run. PlayAccount
 * is reset around each test and set per test to make the store unavailable or to own purchases,
 * which drives retries, failed purchases, restores and consume or acknowledge results.
 */
package com.zf3.billing.google;

import com.android.billingclient.api.PlayAccount;
import com.android.billingclient.api.SkuDetails;
import com.zf3.GameActivity;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.threads.AndroidThreadManager;

import org.greenrobot.eventbus.EventBus;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine's side: it creates the thread manager and GoogleIapManager, calls init and the public
 * methods, and hears the native callbacks on the game thread (recorded by Engine).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleIapManagerTest.Engine.class)
public class GoogleIapManagerTest
{
    /**
     * Synchronized because the game thread adds to it while the test thread reads it.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implements(GoogleIapManager.class)
    public static class Engine
    {
        @Implementation protected void onSetupFinished(boolean ok) { calls.add("setup " + ok); }
        @Implementation protected void onStoreLocaleDetected(String country) { calls.add("locale " + country); }
        @Implementation protected void onSkuDetailsReceived(SkuDetails d) { calls.add("details " + d.getSku() + " " + d.getType()); }
        @Implementation protected void onRequestProductsSucceeded() { calls.add("products"); }
        @Implementation protected void onRequestProductsFailed(String error) { calls.add("products failed"); }
        @Implementation protected void onRestorePurchasesSucceeded() { calls.add("restored"); }
        @Implementation protected void onPurchaseCanceled(String sku) { calls.add("canceled " + sku); }
        @Implementation protected void onPurchaseFailed(String sku, String error) { calls.add("failed " + sku + ": " + error); }
        @Implementation protected void onConsumeSucceeded(String sku) { calls.add("consumed " + sku); }
        @Implementation protected void onConsumeFailed(String sku, String error) { calls.add("consume failed " + sku); }
        @Implementation protected void onAcknowledgeSucceeded(String sku) { calls.add("acknowledged " + sku); }
        @Implementation protected void onAcknowledgeFailed(String sku, String error) { calls.add("acknowledge failed " + sku); }
    }

    static final String[] NONE = {};
    ActivityController<GameActivity> controller;
    GoogleIapManager iap;

    /**
     * calls is cleared last, so anything recorded while the activity and manager come up is
     * dropped.
     */
    @Before
    public void start()
    {
        PlayAccount.reset();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        new AndroidThreadManager(1);
        iap = new GoogleIapManager();
        calls.clear();
    }

    @After
    public void stop()
    {
        controller.pause().stop().destroy();
        PlayAccount.reset();
    }

    /** Runs the main looper for the given seconds, waits for the game thread, and returns (and clears) what the engine heard. */
    List<String> run(long seconds) throws InterruptedException
    {
        // idleFor moves the looper clock forward and runs every task that falls due, so a retry
        // scheduled d seconds ahead appears only once the idled time reaches d.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        CountDownLatch gameThreadDone = new CountDownLatch(1);
        // Waits until the game thread reaches this marker, so callbacks handed to it earlier are
        // in calls before the copy.
        iap.threadManager.runOnGameThread(gameThreadDone::countDown);
        assertTrue(gameThreadDone.await(5, TimeUnit.SECONDS));
        // The copy and the clear both hold the list's own lock, so no callback can slip in between
        // them and be lost.
        synchronized (calls)
        {
            List<String> heard = new ArrayList<>(calls);
            calls.clear();
            return heard;
        }
    }

    void connectAndLoadProducts() throws InterruptedException
    {
        iap.init();
        // Connecting reports setup, then the store country, then a finished restore.
        assertEquals(List.of("setup true", "locale US", "restored"), run(0));
        iap.requestProductsData(new String[] {"gems"}, new String[] {"noads", "vip"}, new String[] {"club"});
        // Sent before the first request is answered, this one leaves no trace: there are no
        // details for other and only a single products entry.
        iap.requestProductsData(new String[] {"other"}, NONE, NONE);
        // Consumables and non-consumables both report type inapp, and subscriptions report subs.
        assertEquals(List.of("details gems inapp", "details noads inapp", "details vip inapp", "details club subs", "products"), run(0));
    }

    @Test
    public void connectsAndLoadsProducts() throws Exception
    {
        connectAndLoadProducts();
        iap.requestProductsData(NONE, NONE, NONE);
        assertEquals(List.of("products"), run(0));
    }

    @Test
    public void failedConnectionRetriesWithDoublingBackoffUntilDestroyed() throws Exception
    {
        PlayAccount.storeAvailable(false);
        iap.init();
        assertEquals(List.of("setup false"), run(0));
        // Waits double from one second and are capped at 900, so 512 is followed by 900 rather
        // than 1024. Each attempt reports setup false exactly at its delay, never a second
        // earlier.
        for (long delay : new long[] {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 900, 900})
        {
            assertEquals(List.of(), run(delay - 1));
            assertEquals(List.of("setup false"), run(1));
        }
        EventBus.getDefault().post(new GameActivityOnDestroyCalled());
        // After the destroy event no retry fires, even across an hour.
        assertEquals(List.of(), run(3600));
    }

    @Test
    public void productsFailedWhileStoreAwayAreRetried() throws Exception
    {
        PlayAccount.storeAvailable(false);
        iap.init();
        assertEquals(List.of("setup false"), run(0));
        PlayAccount.storeAvailable(true);
        iap.requestProductsData(new String[] {"gems"}, NONE, NONE);
        // The request fails at once, and a new connection comes up in the same pass without
        // waiting for the one-second backoff.
        assertEquals(List.of("products failed", "setup true", "locale US", "restored"), run(0));
        // The product request is repeated and answered within the next two seconds.
        assertEquals(List.of("details gems inapp", "products"), run(2));
    }

    @Test
    public void purchases() throws Exception
    {
        connectAndLoadProducts();
        iap.purchase("coins");
        iap.purchase("gems");
        iap.purchase("gems");
        // The unknown SKU fails with its own message. The second gems purchase, sent while the
        // first was still open, adds nothing.
        assertEquals(List.of("failed coins: coins: not available", "canceled gems"), run(0));

        PlayAccount.own("inapp", "noads", "n", 1, 2);
        PlayAccount.own("inapp", "vip", "v", 2, 1);
        iap.purchase("noads");
        iap.purchase("vip");
        // Owned noads fails its signature check and is reported twice; owned vip is reported as
        // pending.
        assertEquals(List.of("failed noads: invalid signature", "failed noads: invalid signature",
                "failed vip: purchase is pending user action"), run(0));
    }

    @Test
    public void restoresAndQueriesOnResume() throws Exception
    {
        connectAndLoadProducts();
        PlayAccount.own("subs", "club", "c", 1, 1);
        iap.restorePurchases();
        assertEquals(List.of("failed club: invalid signature", "restored"), run(0));

        iap.purchase("gems");
        assertEquals(List.of("canceled gems"), run(0));
        // The resume right after a purchase flow is skipped; the next one repeats the
        // owned-purchase query and the restore.
        EventBus.getDefault().post(new GameActivityOnResumeCalled());
        assertEquals(List.of(), run(0));
        EventBus.getDefault().post(new GameActivityOnResumeCalled());
        assertEquals(List.of("failed club: invalid signature", "restored"), run(0));
    }

    @Test
    public void consumesAndAcknowledges() throws Exception
    {
        connectAndLoadProducts();
        PlayAccount.own("inapp", "gems", "g", 1, 2);
        PlayAccount.own("inapp", "noads", "n", 1, 1);
        iap.consume("gems");
        iap.consume("gems");
        iap.acknowledge("noads");
        assertEquals(List.of("consumed gems", "consumed gems", "acknowledged noads"), run(0));

        iap.consume("gems");
        iap.acknowledge("vip");
        // A third consume of gems fails. Acknowledging vip, which is not owned, fails and is also
        // reported as a failed purchase carrying the lookup error.
        assertEquals(List.of("consume failed gems", "acknowledge failed vip", "failed vip: acknowledge: vip: purchase not found"), run(0));
        PlayAccount.own("inapp", "gems", "g2", 1, 1);
        PlayAccount.own("inapp", "vip", "v", 1, 1);
        // Once the purchases exist, both failed operations are retried and succeed within two
        // seconds, without a new call from the engine.
        assertEquals(List.of("consumed gems", "acknowledged vip"), run(2));
    }
}
