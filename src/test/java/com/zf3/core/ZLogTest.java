/*
 * Checks that every ZLog entry point ends in one of five log primitives. A shadow replaces these
 * to record the level letter, tag and message joined together.
 */
package com.zf3.core;

import android.util.Log;
import host.ShadowZLog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import java.util.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZLogTest.Sink.class)
public class ZLogTest
{
    static final List<String> lines = new ArrayList<>();

    @Implements(ZLog.class)
    public static class Sink extends ShadowZLog
    {
        @Implementation protected static void logDebug(String t, String m) { lines.add("D" + t + m); }
        @Implementation protected static void logError(String t, String m) { lines.add("E" + t + m); }
        @Implementation protected static void logInfo(String t, String m) { lines.add("I" + t + m); }
        @Implementation protected static void logVerbose(String t, String m) { lines.add("V" + t + m); }
        @Implementation protected static void logWarning(String t, String m) { lines.add("W" + t + m); }
    }

    @Test
    public void everyLevelReachesTheSinkAndTracesAreCarried()
    {
        ZLog.debug("T", "a"); ZLog.debugMessage("T", "b"); ZLog.info("T", "c"); ZLog.infoMessage("T", "d");
        ZLog.verbose("T", "e"); ZLog.verboseMessage("T", "f"); ZLog.error("T", "g"); ZLog.errorMessage("T", "h");
        // warningWithoutTag reaches the warning primitive with a tag that adds nothing to the
        // entry, giving Wk.
        ZLog.warning("T", "i"); ZLog.warningMessage("T", "j"); ZLog.warningWithoutTag("k");
        Throwable t = new IllegalStateException("boom");
        // Every trace variant sends the message, a newline and Log.getStackTraceString of the
        // throwable. The two error variants give identical entries, and so do the two warning
        // variants.
        ZLog.debugWithStackTrace("T", "m", t); ZLog.errorWithStackTrace("T", "m", t); ZLog.errorWithException("T", "m", t);
        ZLog.warningWithStackTrace("T", "m", t); ZLog.warningWithException("T", "m", t);

        String trace = "Tm\n" + Log.getStackTraceString(t);
        // Makes sure the trace is not empty, so the comparison below really covers its text.
        assertTrue(trace.contains("boom\n\tat com.zf3.core.ZLogTest."));
        assertEquals(List.of("DTa", "DTb", "ITc", "ITd", "VTe", "VTf", "ETg", "ETh", "WTi",
                "WTj", "Wk", "D" + trace, "E" + trace, "E" + trace, "W" + trace, "W" + trace), lines);
    }
}
