/*
 * Drives the process-wide AnrSupervisor against Robolectric's main looper, which runs posted
 * callbacks only when the test idles it, so leaving it idle acts as a hung main thread.
 * AnrDetected events on the default bus are counted. Each test starts with the supervisor stopped,
 * the 1000 ms timeout and the 20 ms interval.
 */
package com.be.anrsupervisor;

import com.be.anrsupervisor.events.AnrDetected;
import com.zf3.anrreporter.AnrReporter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import services.ServiceLocator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The supervisor the app start started, watching the main thread (the test's thread). */
@RunWith(RobolectricTestRunner.class)
public class AnrSupervisorTest
{
    final AtomicInteger anrs = new AtomicInteger();

    @Subscribe
    public void on(AnrDetected e)
    {
        anrs.incrementAndGet();
    }

    /**
     * Idles the looper every 10 ms while the condition holds, for at most 500 rounds (about five
     * seconds), so that pending callbacks run.
     */
    static void answerWhile(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && condition.getAsBoolean(); i++)
        {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static void stopAndWait() throws InterruptedException
    {
        AnrSupervisor.stop();
        // Answering callbacks lets a pending wait in the loop return early, so the loop reaches
        // its stop check sooner.
        answerWhile(() -> !AnrSupervisor.getInstance().mSupervisorRunnable.isStopped());
        assertTrue(AnrSupervisor.getInstance().mSupervisorRunnable.isStopped());
    }

    @Before
    public void setUp() throws InterruptedException
    {
        stopAndWait();
        EventBus.getDefault().register(this);
        AnrSupervisor.setParams(1000, 20);
    }

    @After
    public void tearDown() throws InterruptedException
    {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(ServiceLocator.getInstance().get(AnrReporter.class));
        stopAndWait();
        AnrSupervisor.setParams(AnrSupervisor.TIMEOUT_CHECK_DURATION, AnrSupervisor.CHECK_INTERVAL);
    }

    @Test
    public void reportsEachHangOnceAndNeverAnAnsweringThread() throws InterruptedException
    {
        // Stopped, so three seconds without answering bring no report.
        Thread.sleep(3000);
        assertEquals("stopped", 0, anrs.get());

        AnrSupervisor.start();
        long end = System.currentTimeMillis() + 2000;
        answerWhile(() -> System.currentTimeMillis() < end);
        assertEquals("answering", 0, anrs.get());

        // With no idling, the 1000 ms timeout passes once; the inner wait then keeps repeating, so
        // the count rises by exactly one.
        Thread.sleep(3000);
        assertEquals("one hang", 1, anrs.get());
        // Answering ends the hang, so the next silence counts as a new one.
        shadowOf(getMainLooper()).idle();

        Thread.sleep(3000);
        assertEquals("next hang", 2, anrs.get());

        // Stopped and started again before the loop acts on the stop: it goes on watching.
        AnrSupervisor.stop();
        AnrSupervisor.start();
        shadowOf(getMainLooper()).idle();
        Thread.sleep(3000);
        assertEquals("after restart", 3, anrs.get());
    }
}
