/*
 * Connects the App Center crash SDK to the native side of the app. initAppcenter chains an
 * uncaught-exception handler and registers a crash listener. It then starts the SDK and asks for
 * the minidump directory, and the answer arrives asynchronously in onMinidumpDirectory, which
 * schedules native crash-handler setup on the game thread. The last constructed instance is the
 * bridge that the static callbacks use to save, fetch and clear native logs. A shared lock guards
 * that instance and the minidump path, and a one-shot latch makes crash uploads wait until
 * notifyLogsReady has been called.
 */
package com.zf3.crashes.appcenter;

import com.microsoft.appcenter.crashes.CrashesListener;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.utils.ErrorLogHelper;
import com.microsoft.appcenter.utils.storage.FileManager;
import com.zf3.core.ZLog;

import com.microsoft.appcenter.crashes.model.ErrorReport;

import services.ServiceLocator;

import threading.ThreadManager;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import com.microsoft.appcenter.utils.ShutdownHelper;

@Keep
public class AppCenterProxy
{
    /**
     * Guards instance and minidumpPathValue, which are touched from the crash handler, SDK
     * callbacks and the caller of minidumpPath.
     */
    private static final Object lock;
    @Nullable private static AppCenterProxy instance;
    @Nullable private static String minidumpPathValue;
    /**
     * Its count starts at 1, so the first notifyLogsReady releases every current and later await,
     * and further calls change nothing.
     */
    private static final CountDownLatch logsReady;

    static
    {
        lock = new Object();
        logsReady = new CountDownLatch(1);
    }

    /**
     * Each construction replaces the shared instance, so the static callbacks always talk to the
     * most recently created object.
     */
    public AppCenterProxy()
    {
        ZLog.verbose("AppCenter", "init native part");

        synchronized (lock)
        {
            instance = this;
        }
    }

    /**
     * Native logs are saved before the crash is handed on, so they are written before the process
     * goes down. ShutdownHelper.shutdown(10) runs only when there was no previous handler.
     */
    private static void handleUncaughtException(Thread.UncaughtExceptionHandler originalHandler, Thread thread, Throwable throwable)
    {
        synchronized (lock)
        {
            if (instance != null)
                instance.saveLogs();
        }

        if (originalHandler != null)
            originalHandler.uncaughtException(thread, throwable);
        else
            ShutdownHelper.shutdown(10);
    }

    /**
     * Returns a constant true, so the guard in initAppcenter never stops initialisation.
     */
    public static boolean isEnabled()
    {
        return true;
    }

    /**
     * Needs an activity from ServiceLocator for AppCenter.start. The listener is set before the
     * SDK starts so that reports processed at start go through it.
     */
    public static void initAppcenter()
    {
        if (!isEnabled())
            return;

        // The previous default handler is captured before being replaced, so
        // handleUncaughtException can pass the crash on to it afterwards.
        Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handleUncaughtException(originalHandler, thread, throwable));

        CrashesListener crashesListener = new CrashesListener()
        {
            @Override
            public boolean shouldProcess(ErrorReport report)
            {
                return true;
            }

            @Override
            public void onBeforeSending(ErrorReport report)
            {
                ZLog.verbose("AppCenter", String.format("onBeforeSending %s", report));
            }

            // Blocks the SDK's thread until notifyLogsReady runs, and with no such call it waits
            // indefinitely. After an interrupt it still tries to attach logs. It returns null when
            // there is no instance or the native log text is null or empty.
            @Override
            public Iterable getErrorAttachments(ErrorReport report)
            {
                try
                {
                    logsReady.await();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                synchronized (lock)
                {
                    if (instance != null)
                    {
                        String logMessages = instance.getLogMessages();
                        if (logMessages != null && !logMessages.isEmpty())
                            return Arrays.asList(ErrorAttachmentLog.attachmentWithText(logMessages, "log.txt"));
                    }
                }

                ZLog.warningMessage("AppCenter", String.format("getErrorAttachments %s: %s", report, "no logs attached"));
                return null;
            }

            @Override
            public void onSendingFailed(ErrorReport report, Exception e)
            {
                ZLog.warningWithException("AppCenter", String.format("onSendingFailed %s", report), e);
            }

            // Native logs are cleared only after a successful send; if sending fails,
            // onSendingFailed leaves them in place.
            @Override
            public void onSendingSucceeded(ErrorReport report)
            {
                ZLog.verbose("AppCenter", String.format("onSendingSucceeded %s", report));

                synchronized (lock)
                {
                    if (instance != null)
                        instance.cleanupLogs();
                }
            }

            @Override
            public boolean shouldAwaitUserConfirmation()
            {
                return false;
            }
        };

        Crashes.setListener(crashesListener);

        ZLog.verbose("AppCenter", "init appcenter sdk");
        AppCenter.setLogLevel(Log.INFO);
        AppCenter.start(ServiceLocator.getInstance().getActivity().getApplication(), "<APP_CENTER_APP_SECRET>", Analytics.class, Crashes.class);
        Crashes.setEnabled(true);

        // A path is stored right away so that minidumpPath has a value before the asynchronous
        // answer arrives; onMinidumpDirectory later overwrites it.
        File minidumpDirectory = ErrorLogHelper.getNewMinidumpDirectory();
        synchronized (lock)
        {
            minidumpPathValue = minidumpDirectory.getAbsolutePath();
            FileManager.mkdir(minidumpPathValue);
        }
        // onMinidumpDirectory is passed as a callback to the future getMinidumpDirectory returns.
        Crashes.getMinidumpDirectory().thenAccept(AppCenterProxy::onMinidumpDirectory);
    }

    private static void runSetupCrashHandler(@NonNull String minidumpDirectory)
    {
        instance.setupCrashHandler(minidumpDirectory);
    }

    /**
     * The stored path is replaced even by null. Crash-handler setup is scheduled only when the
     * directory exists and an instance is present, and it runs later on the game thread, outside
     * this lock.
     */
    private static void onMinidumpDirectory(String minidumpDirectory)
    {
        ZLog.verbose("AppCenter", String.format("getMinidumpDirectory %s", minidumpDirectory));

        synchronized (lock)
        {
            minidumpPathValue = minidumpDirectory;

            if (minidumpDirectory == null)
                return;

            File directory = new File(minidumpDirectory);

            if (!directory.exists() || instance == null)
                return;

            ThreadManager gameThreadRunner = ServiceLocator.getInstance().getService(ThreadManager.class);
            gameThreadRunner.runOnGameThread(() -> runSetupCrashHandler(minidumpDirectory));
        }
    }

    @Nullable
    public String minidumpPath()
    {
        synchronized (lock)
        {
            return minidumpPathValue;
        }
    }

    /**
     * Releases every thread waiting in getErrorAttachments; see logsReady for repeat calls.
     */
    @WorkerThread
    public void notifyLogsReady()
    {
        logsReady.countDown();
    }

    public void setUserId(@Nullable String userId)
    {
        AppCenter.setUserId(userId);
        Crashes.getMinidumpDirectory();
    }

    // region Native methods
    @WorkerThread
    private native String getLogMessages();

    @WorkerThread
    private native void cleanupLogs();

    @WorkerThread
    private native void saveLogs();

    @WorkerThread
    private native void setupCrashHandler(@NonNull String minidumpDirectory);
    // endregion
}
