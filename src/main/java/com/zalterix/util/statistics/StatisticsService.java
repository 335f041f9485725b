/*
 * Builds analytics events with chained setters and logs each one as a single line. event hands
 * back the builder at once but reads it only later, so all setters must be called in the same
 * main-thread turn.
 */
package com.zalterix.util.statistics;

import com.zalterix.app.NVContext;
import com.zalterix.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Analytics events. There is no analytics backend here: each event goes to logcat (tag
 * "Statistics") once the code that built it has returned to the main loop.
 */
public class StatisticsService {
    static final String TAG = "Statistics";

    public StatisticsService(NVContext context) {
    }

    /**
     * Returns the builder at once; the logged line reflects its contents when the posted Runnable
     * runs, not when event returns.
     */
    public EventBuilder event(String name) {
        final EventBuilder builder = new EventBuilder(name);
        // When event is called on the main thread, the post runs after the current turn, so
        // setters chained right after event still make the line. Anything set after the post has
        // run is missed.
        Utils.post(new Runnable() {
            @Override
            public void run() {
                android.util.Log.i(TAG, builder.toString());
            }
        });
        return builder;
    }

    public static class EventBuilder {
        final String name;
        final Map<String, Object> params = new LinkedHashMap<>();
        final Map<String, Object> userProps = new LinkedHashMap<>();
        final List<String> userPropIncs = new ArrayList<>();
        boolean skipAmplitude;

        EventBuilder(String name) {
            this.name = name;
        }

        public EventBuilder param(String key, Object value) {
            params.put(key, value);
            return this;
        }

        public EventBuilder userProp(String key, Object value) {
            userProps.put(key, value);
            return this;
        }

        /**
         * Keys are kept in a list, so the same key added twice appears twice.
         */
        public EventBuilder userPropInc(String key) {
            userPropIncs.add(key);
            return this;
        }

        public EventBuilder skipAmplitude() {
            skipAmplitude = true;
            return this;
        }

        @Override
        public String toString() {
            // This string is the whole logged form of an event.
            return name + " params=" + params + " userProps=" + userProps
                    + " userPropInc=" + userPropIncs + " skipAmplitude=" + skipAmplitude;
        }
    }
}
