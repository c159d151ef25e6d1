/*
 * Stand-in for the native engine's log: ZLog's five native sinks print "level/tag: message" to
 * standard output, where the engine would write its own log.
 */
package host;

import com.zf3.core.ZLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZLog.class)
public class ShadowZLog
{
    @Implementation
    protected static void logDebug(String tag, String message)
    {
        print("D", tag, message);
    }

    @Implementation
    protected static void logError(String tag, String message)
    {
        print("E", tag, message);
    }

    @Implementation
    protected static void logInfo(String tag, String message)
    {
        print("I", tag, message);
    }

    @Implementation
    protected static void logVerbose(String tag, String message)
    {
        print("V", tag, message);
    }

    @Implementation
    protected static void logWarning(String tag, String message)
    {
        print("W", tag, message);
    }

    private static void print(String level, String tag, String message)
    {
        System.out.println(level + "/" + tag + ": " + message);
    }
}
