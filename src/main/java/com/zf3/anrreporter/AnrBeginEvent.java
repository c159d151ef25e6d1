/*
 * Marks the start of an event by extending the base JSON from AnrEvent with a nested payload
 * object whose type is BEGIN.
 */
package com.zf3.anrreporter;

import org.json.JSONException;
import org.json.JSONObject;

public class AnrBeginEvent extends AnrEvent {
    public AnrBeginEvent(String name) {
        super(name);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        JSONObject payload = new JSONObject();
        payload.put("type", "BEGIN");

        json.put("payload", payload);

        return json;
    }
}
