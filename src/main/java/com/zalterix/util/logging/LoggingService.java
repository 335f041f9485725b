/*
 * Turns an event name and alternating keys and values into one logcat info line, e.g.
 * logEvent("open", "id", 7) logs open {id=7}.
 */
package com.zalterix.util.logging;

import com.zalterix.app.NVContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Event log. There is no logging backend here: each event goes to logcat (tag "Logging").
 */
public class LoggingService {
    static final String TAG = "Logging";

    public LoggingService(NVContext context) {
    }

    /**
     * keyValues is a flat key, value, key, value... list.
     */
    public void logEvent(String name, Object... keyValues) {
        Map<Object, Object> map = new LinkedHashMap<>();
        // Steps two at a time, so an odd trailing key is dropped, e.g. ("a", 1, "b") logs {a=1}; a
        // repeated key keeps its last value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        android.util.Log.i(TAG, name + " " + map);
    }
}
