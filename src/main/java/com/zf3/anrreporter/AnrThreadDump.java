/*
 * Captures the main thread's current stack as an event. The name combines the thread's name and
 * state, and each frame becomes one formatted text line. toJson nests those lines as an array
 * under a THREAD_DUMP payload.
 */
package com.zf3.anrreporter;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnrThreadDump extends AnrEvent {
    private List<String> stackLines = new ArrayList<>();

    public AnrThreadDump(Thread thread, StackTraceElement[] stackTrace) {
        // The name reads like "main (RUNNABLE)". The inherited time is set when this constructor
        // runs, slightly after the stack was sampled.
        super(String.format(Locale.getDefault(), "%s (%s)", thread.getName(), thread.getState()));
        Locale locale = Locale.getDefault();

        for (StackTraceElement stackTraceElement : stackTrace) {
            // Each frame becomes text like "com.x.Foo.bar(Foo.java:42)". A missing file name
            // prints as null, and an unknown line number prints as a negative value.
            stackLines.add(String.format(locale, "%s.%s(%s:%d)",
                    stackTraceElement.getClassName(),
                    stackTraceElement.getMethodName(),
                    stackTraceElement.getFileName(),
                    stackTraceElement.getLineNumber()));
        }
    }

    /**
     * Returns a one-element list; because the List type is raw, callers must cast its elements to
     * AnrThreadDump.
     */
    public static List captureMainThreadDump() {
        Thread thread = Looper.getMainLooper().getThread();
        StackTraceElement[] stackTrace = thread.getStackTrace();

        List<AnrThreadDump> result = new ArrayList<>();
        result.add(new AnrThreadDump(thread, stackTrace));

        return result;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        JSONObject payload = new JSONObject();
        payload.put("type", "THREAD_DUMP");

        JSONArray jsonArray = new JSONArray();
        for (String line : stackLines) {
            jsonArray.put(line);
        }

        payload.put("threadDump", jsonArray);
        json.put("payload", payload);

        return json;
    }
}
