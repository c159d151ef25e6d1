/*
 * Sends log messages to a native logger at five levels: debug, info, verbose, warning and error.
 * Every public method forwards to one of five private native functions, passing a tag and a
 * message. The variants that take a Throwable first build one message from the caller's text, a
 * newline and the formatted stack trace. Methods come in two groups, marked for worker threads or
 * for any thread, and both groups reach the same native functions.
 */
package com.zf3.core;

import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

@Keep
public abstract class ZLog
{
    @WorkerThread
    public static void debug(@NonNull String tag, @NonNull String message)
    {
        logDebug(tag, message);
    }

    @WorkerThread
    public static void error(@NonNull String tag, @NonNull String message)
    {
        logError(tag, message);
    }

    @WorkerThread
    public static void errorWithStackTrace(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable)
    {
        // The message becomes the caller's text, a newline, then Log.getStackTraceString output,
        // so "Save failed" with an IOException logs "Save failed" followed by that exception's
        // trace lines.
        logError(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    @WorkerThread
    public static void info(@NonNull String tag, @NonNull String message)
    {
        logInfo(tag, message);
    }

    @WorkerThread
    public static void verbose(@NonNull String tag, @NonNull String message)
    {
        logVerbose(tag, message);
    }

    @AnyThread
    public static void debugMessage(@NonNull String tag, @NonNull String message)
    {
        logDebug(tag, message);
    }

    @AnyThread
    public static void debugWithStackTrace(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable)
    {
        logDebug(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    @AnyThread
    public static void errorMessage(@NonNull String tag, @NonNull String message)
    {
        logError(tag, message);
    }

    @AnyThread
    public static void errorWithException(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable)
    {
        logError(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    @AnyThread
    public static void infoMessage(@NonNull String tag, @NonNull String message)
    {
        logInfo(tag, message);
    }

    @AnyThread
    public static void verboseMessage(@NonNull String tag, @NonNull String message)
    {
        logVerbose(tag, message);
    }

    @AnyThread
    public static void warning(@NonNull String tag, @NonNull String message)
    {
        logWarning(tag, message);
    }

    @AnyThread
    public static void warningWithStackTrace(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable)
    {
        logWarning(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    /**
     * Logs at warning level without taking a tag from the caller, so its entries cannot be
     * filtered by a caller's tag.
     */
    @AnyThread
    public static void warningWithoutTag(@NonNull String message)
    {
        logWarning("", message);
    }

    @AnyThread
    public static void warningMessage(@NonNull String tag, @NonNull String message)
    {
        logWarning(tag, message);
    }

    @AnyThread
    public static void warningWithException(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable)
    {
        logWarning(tag, String.format("%s\n%s", message, Log.getStackTraceString(throwable)));
    }

    /**
     * These are bound to the native library, so calling any logger before that library is loaded
     * throws UnsatisfiedLinkError.
     */
    private static native void logDebug(@NonNull String tag, @NonNull String message);
    private static native void logError(@NonNull String tag, @NonNull String message);
    private static native void logInfo(@NonNull String tag, @NonNull String message);
    private static native void logVerbose(@NonNull String tag, @NonNull String message);
    private static native void logWarning(@NonNull String tag, @NonNull String message);
}
