/*
 * Checks how AppCenterProxy ties App Center crash reporting to the engine, whose native methods a
 * shadow replaces with recorders. Creating the proxy sets up a minidump directory and passes it to
 * the engine on the game thread. It installs an uncaught-exception handler that saves engine logs
 * before handing on to the handler that was there before. It also registers a crash listener whose
 * attachments wait until the engine says its logs are ready.
 */
package com.zf3.crashes.appcenter;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.CrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import services.ServiceLocator;
import threading.ThreadManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppCenterProxyTest.Engine.class)
public class AppCenterProxyTest
{
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because getErrorAttachments reads it on a separate thread in the second test.
     */
    static volatile String logs;

    @Implements(AppCenterProxy.class)
    public static class Engine
    {
        @Implementation protected String getLogMessages() { return logs; }
        @Implementation protected void cleanupLogs() { calls.add("cleanupLogs"); }
        @Implementation protected void saveLogs() { calls.add("saveLogs"); }
        @Implementation protected void setupCrashHandler(String dir) { calls.add("setupCrashHandler " + dir + " on " + Thread.currentThread().getName()); }
    }

    private Thread.UncaughtExceptionHandler before;
    private ActivityController<GameActivity> controller;
    private AppCenterProxy proxy;

    @Before
    public void setUp()
    {
        calls.clear();
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Set before the proxy exists, so the proxy's handler has this recorder to pass crashes on
        // to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> calls.add("previous handler " + e.getMessage()));
        new AndroidThreadManager(1);
        proxy = new AppCenterProxy();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        // Runs the tasks queued on the main looper while the activity started, before any test
        // looks at the results.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown()
    {
        Thread.setDefaultUncaughtExceptionHandler(before);
        controller.pause().stop().destroy();
        // The engine's proxy lives as long as the process; the next test's app starts without one.
        ReflectionHelpers.setStaticField(AppCenterProxy.class, "instance", null);
        ServiceLocator.getInstance().setService(ThreadManager.class, null);
    }

    @Test
    public void crashSavesLogsAndMinidumpFolderReachesGameThread() throws InterruptedException
    {
        String dir = proxy.minidumpPath();
        // setupCrashHandler arrives asynchronously on the thread named game. The loop polls every
        // 10 ms and gives up after 200 tries, about two seconds.
        for (int i = 0; i < 200 && calls.isEmpty(); i++)
            Thread.sleep(10);
        assertTrue(new File(dir).isDirectory());
        assertEquals(List.of("setupCrashHandler " + dir + " on game"), calls);

        // Calling the installed default handler directly runs the crash path without ending the
        // test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        // Index 0 holds the setupCrashHandler entry, so the next two show the logs saved first and
        // the earlier handler called after.
        assertEquals(List.of("saveLogs", "previous handler boom"), calls.subList(1, 3));

        proxy.setUserId("player-1");
        assertEquals("player-1", AppCenter.userId);
    }

    @Test
    public void attachmentsWaitForLogsAndOnlySentReportsCleanThem() throws Exception
    {
        CrashesListener listener = Crashes.listener;
        ErrorReport report = new ErrorReport();
        logs = "engine log";
        // getErrorAttachments runs on its own thread because it blocks until notifyLogsReady;
        // after 200 ms it must still be waiting.
        FutureTask<Iterable<ErrorAttachmentLog>> attachments = new FutureTask<>(() -> listener.getErrorAttachments(report));
        new Thread(attachments).start();
        Thread.sleep(200);
        assertFalse(attachments.isDone());

        proxy.notifyLogsReady();
        ErrorAttachmentLog log = attachments.get(5, TimeUnit.SECONDS).iterator().next();
        assertEquals("log.txt", log.getFileName());
        // The attachment is log.txt, holding exactly what getLogMessages returned.
        assertEquals("engine log", new String(log.getData()));
        logs = "";
        // With empty logs no attachments are returned at all, and the call returns without
        // blocking because the logs were already reported ready.
        assertNull(listener.getErrorAttachments(report));

        listener.onSendingFailed(report, new IOException("offline"));
        // Logs are cleaned only after a report is sent successfully; a failed send leaves them in
        // place.
        assertFalse(calls.contains("cleanupLogs"));
        listener.onSendingSucceeded(report);
        assertTrue(calls.contains("cleanupLogs"));
    }
}
