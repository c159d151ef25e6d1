/*
 * Records a bounded timeline of begin and end markers for named operations (app start-up, network
 * requests, preference commits, cloud storage keys), taken from EventBus events or the static
 * entry points. On an ANR it captures main-thread dumps and writes markers and dumps as one JSON
 * array to UserDocuments/anr_report.json under the app's files directory. It then asks native
 * code, on the game thread, to send the report. Sending needs both a non-zero native handle and a
 * prior initializeConfig call; until then pendingSend records the request, and initializeConfig
 * retries it.
 */
package com.zf3.anrreporter;

import android.content.Context;
import android.util.Log;

import com.be.anrsupervisor.events.AnrDetected;
import com.zf3.cloud.events.CloudStorageEventBegin;
import com.zf3.cloud.events.CloudStorageEventEnd;
import com.zf3.core.events.GameActivityOnCreateCalled;
import com.zf3.core.events.GameApplicationOnCreateCalled;
import com.zf3.network.events.NetworkRequestBegin;
import com.zf3.network.events.NetworkRequestEnd;
import com.zf3.preferences.events.PreferencesCommitBegin;
import com.zf3.preferences.events.PreferencesCommitEnd;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.json.JSONArray;

import services.ServiceLocator;

import threading.ThreadManager;

public class AnrReporter {
    /**
     * Set by nativeInstanceCreated and reset to 0 by nativeInstanceDestroyed, and sends need it
     * non-zero.
     */
    private static long nativeHandle = 0;

    public AnrReporter() {
        EventBus.getDefault().register(this);
    }

    private static String logTag = "AnrReporterJ";

    /**
     * Upper bound on stored markers, set by initializeConfig; the default of 100 applies until
     * then.
     */
    private AtomicInteger maxEventCount = new AtomicInteger(100);
    private AtomicBoolean enabled = new AtomicBoolean(true);

    private AtomicBoolean configured = new AtomicBoolean(false);
    /**
     * Set when a send was requested before the native side or the configuration was ready, and
     * checked by initializeConfig.
     */
    private boolean pendingSend = false;

    /**
     * Markers in arrival order; concurrent deques let entries be added while saveReport copies and
     * removes them.
     */
    private Deque<AnrEvent> events = new ConcurrentLinkedDeque<AnrEvent>();
    private Deque<AnrEvent> threadDumps = new ConcurrentLinkedDeque<AnrEvent>();

    /**
     * Each entry whose toJson throws is logged and skipped, so one bad entry does not stop the
     * rest from being written.
     */
    private JSONArray appendEvents(Deque<AnrEvent> events, JSONArray array) {
        for (AnrEvent event : events) {
            try {
                array.put(event.toJson());
            } catch (Exception ex) {
                Log.e(logTag, ex.getMessage());
            }
        }

        return array;
    }

    /**
     * Drops the oldest markers until at most max(maxCount, 0) remain. With the default 100, adding
     * a 101st marker removes the first, and a negative limit acts as 0, so every marker is
     * dropped. threadDumps is not trimmed here.
     */
    private void trimEvents() {
        int maxCount = this.maxEventCount.get();
        while (events.size() > Math.max(maxCount, 0)) {
            events.removeFirst();
        }
    }

    private static String reportFileName = "anr_report.json";

    private void saveReport() {
        Log.d(logTag, "saving report");

        // With nothing recorded, any earlier report file is left as it is.
        if (events.size() == 0 && threadDumps.size() == 0) {
            Log.d(logTag, "no events, skipping");
            return;
        }

        Context context = ServiceLocator.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(logTag, "Context is null");
            return;
        }

        // Copies are written, so that entries added meanwhile stay for the next save.
        Deque<AnrEvent> savedEvents = new ArrayDeque<AnrEvent>(events);
        Deque<AnrEvent> savedThreadDumps = new ArrayDeque<AnrEvent>(threadDumps);
        JSONArray reportArray = new JSONArray();
        // Markers come first in the array, followed by thread dumps.
        reportArray = this.appendEvents(savedEvents, reportArray);
        reportArray = appendEvents(savedThreadDumps, reportArray);

        String parentPath = context.getFilesDir().getAbsolutePath() + "/UserDocuments";
        String reportPath = parentPath + "/" + reportFileName;

        File rootFile = new File(parentPath);
        if (!rootFile.exists()) {
            // mkdir creates only the last level, whose parent is the directory returned by
            // getFilesDir.
            rootFile.mkdir();
        }

        File file = new File(reportPath);
        try {
            // FileWriter without append replaces any earlier report, so each save holds whatever
            // is still in the deques, including entries kept from an earlier failed save.
            Writer fileWriter = new FileWriter(file.getAbsoluteFile());
            try {
                fileWriter.write(reportArray.toString());
                fileWriter.flush();
            } finally {
                fileWriter.close();
            }
            // The written entries are removed only after a successful write. If the write fails,
            // the data is kept for the next save.
            events.removeAll(savedEvents);
            threadDumps.removeAll(savedThreadDumps);
            Log.d(logTag, "report is saved");
        } catch (IOException ex) {
            Log.e(logTag, "Cannot write to file " + reportPath);
        }
    }

    private static native void nativeSendReport(long handle);

    /**
     * When not ready, only the flag is set. Setting the handle in nativeInstanceCreated does not
     * retry the send; only initializeConfig does.
     */
    private void sendReportNow() {
        if (nativeHandle != 0 && this.configured.get()) {
            Log.d(logTag, "nativeSendReport");
            AnrReporter.nativeSendReport(nativeHandle);
        } else {
            Log.d(logTag, "m_pendingSendEvents = true");
            this.pendingSend = true;
        }
    }

    /**
     * Static synchronized, so it shares the class lock with nativeInstanceCreated and
     * nativeInstanceDestroyed, and the handle cannot change in the middle of a send.
     */
    static synchronized void runSendEvents(AnrReporter reporter) {
        reporter.sendReportNow();
    }

    /**
     * Does nothing when disabled. Without a ThreadManager the send is dropped and pendingSend is
     * not set.
     */
    private synchronized void sendReportOnGameThread() {
        Log.d(logTag, "sendReport");

        if (!this.enabled.get()) {
            return;
        }

        ThreadManager manager = ServiceLocator.getInstance().get(ThreadManager.class);

        if (manager != null) {
            manager.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    runSendEvents(AnrReporter.this);
                }
            });
        } else {
            Log.d(logTag, "IThreadManager is null");
        }
    }

    public static void init() {
        ServiceLocator.getInstance().register(new AnrReporter());
    }

    /**
     * Reads the reporter that init() registered. configured is set before the pending check so the
     * retried send can go through. When enabled is false, the retry returns early.
     */
    public static synchronized void initializeConfig(int maxEventsCount, boolean enabled) {
        Log.d(logTag, String.format("initializeConfig: maxEventsCount=%d, enabled=%b", maxEventsCount, enabled));

        AnrReporter reporter = ServiceLocator.getInstance().get(AnrReporter.class);
        reporter.configured.set(true);
        reporter.maxEventCount.set(maxEventsCount);
        reporter.enabled.set(enabled);

        if(reporter.pendingSend) {
            reporter.sendReportOnGameThread();
        }
    }

    public static synchronized void nativeInstanceCreated(long handle) {
        Log.d(logTag, "nativeInstanceCreated.");
        nativeHandle = handle;
    }

    /**
     * After this, sends become pending and the instance stops receiving EventBus events, so those
     * events no longer add markers.
     */
    public static synchronized void nativeInstanceDestroyed() {
        Log.d(logTag, "nativeInstanceDestroyed.");
        nativeHandle = 0;

        AnrReporter reporter = ServiceLocator.getInstance().get(AnrReporter.class);
        EventBus.getDefault().unregister(reporter);
    }

    /**
     * The static entry points look up the instance registered by init() and record the marker
     * there.
     */
    public static void staticEventBegin(String name) {
        AnrReporter reporter = ServiceLocator.getInstance().get(AnrReporter.class);
        reporter.eventBegin(name);
    }

    public static void staticEventEnd(String name) {
        AnrReporter reporter = ServiceLocator.getInstance().get(AnrReporter.class);
        reporter.eventEnd(name);
    }

    /**
     * A disabled reporter records nothing; otherwise each marker is appended at the tail and the
     * oldest are trimmed.
     */
    public void eventBegin(String name) {
        if (!this.enabled.get()) {
            return;
        }

        Log.d(logTag, "eventBegin: " + name);
        events.addLast(new AnrBeginEvent(name));
        trimEvents();
    }

    public void eventEnd(String name) {
        if (!this.enabled.get()) {
            return;
        }

        Log.d(logTag, "eventEnd: " + name);
        events.addLast(new AnrEndEvent(name));
        trimEvents();
    }

    public void eventThreadDump() {
        if (!this.enabled.get()) {
            return;
        }

        Log.d(logTag, "eventThreadDump");
        // Dumps are kept apart from the markers, so trimming never removes them.
        threadDumps.addAll(AnrThreadDump.captureMainThreadDump());
    }

    /**
     * Together with onAppCreateCalled, this brackets start-up as an "init" begin at application
     * creation and an "init" end at activity creation.
     */
    @Subscribe
    public void onActivityCreateCalled(GameActivityOnCreateCalled event) {
        eventEnd("init");
    }

    @Subscribe
    public void onAnrDetected(AnrDetected event) {
        Log.d(logTag, "onAnrDetected");
        // The dump is taken before sendEvents, so it is included in the report that saveReport
        // writes.
        eventThreadDump();
        sendEvents();
    }

    @Subscribe
    public void onAppCreateCalled(GameApplicationOnCreateCalled event) {
        eventBegin("init");
    }

    @Subscribe
    public void onCloudStorageEventBegin(CloudStorageEventBegin event) {
        eventBegin(event.getKey());
    }

    @Subscribe
    public void onCloudStorageEventEnd(CloudStorageEventEnd event) {
        eventEnd(event.getKey());
    }

    /**
     * Every network request uses the same name, so overlapping requests produce interleaved
     * markers that cannot be paired by name.
     */
    @Subscribe
    public void onNetworkRequestBegin(NetworkRequestBegin event) {
        eventBegin("network_request");
    }

    @Subscribe
    public void onNetworkRequestEnd(NetworkRequestEnd event) {
        eventEnd("network_request");
    }

    @Subscribe
    public void onPreferencesCommitBegin(PreferencesCommitBegin event) {
        eventBegin("prefs_commit");
    }

    @Subscribe
    public void onPreferencesCommitEnd(PreferencesCommitEnd event) {
        eventEnd("prefs_commit");
    }

    /**
     * saveReport runs before the send is scheduled, so when the write succeeds the native send
     * sees the file from this call.
     */
    public synchronized void sendEvents() {
        if (!this.enabled.get()) {
            return;
        }

        Log.d(logTag, "sending events from java");
        saveReport();
        sendReportOnGameThread();
    }
}
