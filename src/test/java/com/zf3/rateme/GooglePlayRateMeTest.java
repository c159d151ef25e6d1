/*
 * Checks that GooglePlayRateMe.show reports the outcome of the Play review flow through its native
 * callbacks. The Engine shadow turns each callback into "thread handle outcome" on a blocking
 * queue, so the test can wait for a result that arrives from another thread. The expected strings
 * require the callbacks to run on the "game" thread, and each test starts a GameActivity and an
 * AndroidThreadManager for that before calling show. With no activity the launch step fails, and
 * with FailingStore the review request itself fails, each with its own message.
 */
package com.zf3.rateme;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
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

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import services.ServiceLocator;

import threading.ThreadManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayRateMeTest.Engine.class)
public class GooglePlayRateMeTest
{
    /**
     * Static because Robolectric creates the shadow instances itself; blocking so show can wait up
     * to two seconds for a callback posted by the game thread.
     */
    static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    @Implements(GooglePlayRateMe.class)
    public static class Engine
    {
        @Implementation
        protected void onFail(long handle, String message)
        {
            calls.add(Thread.currentThread().getName() + " " + handle + " " + message);
        }

        @Implementation
        protected void onPopupShown(long handle)
        {
            calls.add(Thread.currentThread().getName() + " " + handle + " shown");
        }
    }

    /** A Play Store whose review request fails. */
    @Implements(ReviewManagerFactory.class)
    public static class FailingStore
    {
        /**
         * Swaps the ReviewManager factory so requestReviewFlow gives an already failed task.
         */
        @Implementation
        protected static ReviewManager create(Context context)
        {
            return new ReviewManager()
            {
                public Task<ReviewInfo> requestReviewFlow() { return Tasks.forException(new Exception()); }
                public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) { return null; }
            };
        }
    }

    private ActivityController<GameActivity> controller;

    @Before
    public void start()
    {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        // Constructing the manager registers it as the ThreadManager service, so the object is not
        // kept here.
        new AndroidThreadManager(1);
    }

    @After
    public void stop()
    {
        controller.pause().stop().destroy();
        // Removes that registration so the next test starts without a manager tied to a destroyed
        // activity.
        ServiceLocator.getInstance().setService(ThreadManager.class, null);
    }

    private String show(long handle) throws InterruptedException
    {
        new GooglePlayRateMe(handle).show();
        // Runs whatever show posted to the main looper; the poll then yields null if no callback
        // arrives within two seconds, which fails the assertion.
        shadowOf(getMainLooper()).idle();
        return calls.poll(2, TimeUnit.SECONDS);
    }

    @Test
    public void showsReviewOrReportsFailedLaunch() throws InterruptedException
    {
        assertEquals("game 5 shown", show(5));
        // Without an activity the review flow cannot be launched, so onFail is called with the
        // launch message instead of onPopupShown.
        ServiceLocator.getInstance().setActivity(null);
        assertEquals("game 6 Failed to launch review flow.", show(6));
    }

    /**
     * The method-level Config adds FailingStore to the Engine shadow, so only the request step is
     * changed.
     */
    @Test
    @Config(shadows = FailingStore.class)
    public void reportsFailedRequest() throws InterruptedException
    {
        assertEquals("game 3 Failed to request review info.", show(3));
    }
}
