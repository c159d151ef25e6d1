/*
 * Keeps each error and warning as "E/tag: message" or "W/tag: message" in a static list, then
 * still calls the matching ShadowZLog method.
 */
package com.zf3;

import com.zf3.core.ZLog;

import host.ShadowZLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The engine's log stand-in that also records errors and warnings for tests. */
@Implements(ZLog.class)
public class LogRecorder extends ShadowZLog
{
    /**
     * Shared by every test that uses this shadow; nothing in this class clears it, and it is a
     * plain unsynchronized list.
     */
    public static final List<String> lines = new ArrayList<>();

    @Implementation
    protected static void logError(String tag, String message)
    {
        lines.add("E/" + tag + ": " + message);
        ShadowZLog.logError(tag, message);
    }

    @Implementation
    protected static void logWarning(String tag, String message)
    {
        lines.add("W/" + tag + ": " + message);
        ShadowZLog.logWarning(tag, message);
    }
}
