/*
 * Stand-in for Helpshift SDK X's debug log, whose lines the desk would attach to a conversation:
 * it keeps each line, as "tag: message".
 */
package com.helpshift;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HSDebugLog
{
    public static final List<String> lines = new CopyOnWriteArrayList<>();

    private HSDebugLog()
    {
    }

    public static void i(String tag, String message)
    {
        lines.add(tag + ": " + message);
    }
}
