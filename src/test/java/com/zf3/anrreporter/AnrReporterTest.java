/*
 * Tests the ANR reporter. It records BEGIN and END markers for init, preference commits, network
 * requests and named events; on an ANR it adds a main-thread dump, writes the entries to
 * UserDocuments/anr_report.json and calls the native send on the game thread. anr() posts
 * AnrDetected, waits for a game-thread task, then reads the file into "name type" strings. setUp
 * calls AnrSupervisorTest.stopAndWait, clears sends, starts a GameActivity and a one-thread
 * AndroidThreadManager; tearDown undoes these and idles the main looper.
 */
package com.zf3.anrreporter;

import com.be.anrsupervisor.AnrSupervisorTest;
import com.be.anrsupervisor.events.AnrDetected;
import com.zf3.GameActivity;
import com.zf3.network.HttpRequest;
import com.zf3.network.HttpWorker;
import com.zf3.preferences.AndroidPreferences;
import com.zf3.threads.AndroidThreadManager;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import services.ServiceLocator;
import threading.ThreadManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reporter the app start registered, with the game thread of a started GameActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnrReporterTest.Engine.class)
public class AnrReporterTest
{
    /**
     * Copy-on-write because the send is recorded on the game thread and read on the test thread.
     */
    static final List<String> sends = new CopyOnWriteArrayList<>();

    @Implements(AnrReporter.class)
    public static class Engine
    {
        @Implementation
        protected static void nativeSendReport(long handle)
        {
            // The thread name shows that each send ran on the game thread.
            sends.add(handle + " on " + Thread.currentThread().getName());
        }
    }

    ActivityController<GameActivity> controller;
    /**
     * The expected dump entry: the main looper thread's name, then "(RUNNABLE) THREAD_DUMP".
     */
    final String dump = getMainLooper().getThread().getName() + " (RUNNABLE) THREAD_DUMP";

    @Before
    public void setUp() throws InterruptedException
    {
        AnrSupervisorTest.stopAndWait();
        sends.clear();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        new AndroidThreadManager(1);
    }

    @After
    public void tearDown()
    {
        // Clears the native handle each test sets with nativeInstanceCreated.
        AnrReporter.nativeInstanceDestroyed();
        controller.pause().stop().destroy();
        ServiceLocator.getInstance().setService(ThreadManager.class, null);
        shadowOf(getMainLooper()).idle();
    }

    /** Posts an ANR, lets the game thread run what was queued, and reads the report's entries. */
    static List<String> anr() throws Exception
    {
        EventBus.getDefault().post(new AnrDetected());
        CountDownLatch ran = new CountDownLatch(1);
        // The file is read only after a task queued now has run on the game thread, with a
        // five-second cap so a stuck thread fails the test instead of hanging it.
        ServiceLocator.getInstance().get(ThreadManager.class).runOnGameThread(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "UserDocuments/anr_report.json");
        JSONArray report = new JSONArray(new String(Files.readAllBytes(file.toPath())));
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < report.length(); i++)
        {
            JSONObject entry = report.getJSONObject(i);
            entries.add(entry.getString("name") + " " + entry.getJSONObject("payload").getString("type"));
            // The dump is taken while the test thread is inside anr(), so that frame must appear
            // in the dump's entry.
            if (entry.getJSONObject("payload").has("threadDump"))
                assertTrue(entry.toString().contains("AnrReporterTest.anr("));
        }
        return entries;
    }

    @Test
    public void writesMarkersThenMainThreadDumpAndSendsOnGameThread() throws Exception
    {
        AnrReporter.nativeInstanceCreated(42);
        AnrReporter.initializeConfig(100, true);
        // A commit records a prefs_commit BEGIN and END pair.
        new AndroidPreferences().commit();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers 204 with no body so the request below completes and records its markers.
        server.createContext("/", x -> { x.sendResponseHeaders(204, -1); x.close(); });
        server.start();
        new HttpWorker().performRequest(new HttpRequest(0, "http://localhost:" + server.getAddress().getPort() + "/"));
        server.stop(0);

        assertEquals(List.of("init BEGIN", "init END", "prefs_commit BEGIN", "prefs_commit END",
                "network_request BEGIN", "network_request END", dump), anr());
        // One send, with handle 42, on the game thread.
        assertEquals(List.of("42 on game"), sends);
        // Entries already written are cleared, so the second report holds only the new dump.
        assertEquals("what was written is cleared", List.of(dump), anr());
    }

    @Test
    public void keepsSendUntilConfiguredTrimsOldestAndRecordsNothingDisabled() throws Exception
    {
        AnrReporter.nativeInstanceCreated(7);
        assertEquals(List.of("init BEGIN", "init END", dump), anr());
        // Before initializeConfig the report is written but nothing is sent.
        assertEquals("not configured yet", List.of(), sends);
        AnrReporter.initializeConfig(2, true);
        anr();
        // After configuring, one more ANR leaves two sends: the one held from before and the one
        // for this ANR.
        assertEquals(List.of("7 on game", "7 on game"), sends);

        new AndroidPreferences().commit();
        AnrReporter.staticEventBegin("level");
        // Traced with a limit of 2: prefs_commit BEGIN, prefs_commit END and level BEGIN were
        // recorded, only the two newest are kept, and the dump follows.
        assertEquals(List.of("prefs_commit END", "level BEGIN", dump), anr());

        AnrReporter.initializeConfig(2, false);
        new AndroidPreferences().commit();
        anr();
        // While disabled, the ANR is still sent, making three sends.
        assertEquals(3, sends.size());
        AnrReporter.initializeConfig(2, true);
        // Nothing was recorded while disabled, so after re-enabling the report holds only the
        // dump.
        assertEquals(List.of(dump), anr());

        AnrReporter.initializeConfig(-1, true);
        AnrReporter.staticEventBegin("level");
        // A limit of -1 keeps no markers, so even level BEGIN is missing.
        assertEquals(List.of(dump), anr());
    }
}
