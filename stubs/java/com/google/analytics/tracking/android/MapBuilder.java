// Stand-in for Google Analytics v3 (not served by any registry): builds a hit as a map of measurement-protocol
// parameters.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps hit parameters in a map; null values remove keys, and build returns a copy.
 */
public class MapBuilder {

    private final Map<String, String> params = new HashMap<String, String>();

    public MapBuilder() {
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.set("&t", "event");
        builder.set("&ec", category);
        builder.set("&ea", action);
        builder.set("&el", label);
        builder.set("&ev", value == null ? null : Long.toString(value));
        return builder;
    }

    public MapBuilder set(String paramName, String paramValue) {
        if (paramValue == null) {
            params.remove(paramName);
        } else {
            params.put(paramName, paramValue);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(params);
    }
}
