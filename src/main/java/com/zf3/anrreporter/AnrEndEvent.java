/*
 * Counterpart to the begin event: it serializes the inherited name and time, then nests a payload
 * whose type field is END.
 */
package com.zf3.anrreporter;

import org.json.JSONException;
import org.json.JSONObject;

public class AnrEndEvent extends AnrEvent {
    public AnrEndEvent(String name){
        super(name);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        JSONObject payload = new JSONObject();
        payload.put("type", "END");

        json.put("payload", payload);

        return json;
    }
}
