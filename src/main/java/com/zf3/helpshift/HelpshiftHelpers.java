/*
 * Static helpers that hand incoming push messages and tokens to Helpshift, but only when isSupported
 * reports API level 24 (N) or higher. On older devices both calls return without doing anything.
 */
package com.zf3.helpshift;

import com.helpshift.Helpshift;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HelpshiftHelpers {
    /**
     * Each value is read with Bundle.getString, so any value that is not a String is stored as
     * null under its key.
     */
    private static Map toMap(Bundle bundle) {
        Map map = new HashMap<String, String>();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            map.put(key, bundle.getString(key));
        }

        return map;
    }

    static void onMessageReceived(Bundle bundle) {
        if (!isSupported()) {
            return;
        }

        String origin = bundle.getString("origin");
        // Messages whose origin is missing or is not exactly "helpshift" are dropped without being
        // logged.
        if (origin != null && origin.equals("helpshift")) {
            Log.d("Helpshift", "Message received.");
            Helpshift.handlePush(toMap(bundle));
        }
    }

    static void onTokenReceived(String token) {
        if (!isSupported()) {
            return;
        }

        Log.d("Helpshift", "Token received.");
        Helpshift.registerPushToken(token);
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
