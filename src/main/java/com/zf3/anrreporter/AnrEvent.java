/*
 * Base for every reported event: it stores a name and the wall-clock milliseconds at construction,
 * and toJson emits both so that subclasses can add a payload.
 */
package com.zf3.anrreporter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnrEvent {
    private String name;
    private long timestamp = 0;

    public AnrEvent(String name) {
        this.name = name;
        this.timestamp = System.currentTimeMillis();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", this.name);
        json.put("time", this.timestamp);

        return json;
    }
}
