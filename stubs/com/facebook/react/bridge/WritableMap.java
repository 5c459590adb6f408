// Stand-in for React Native's bridge (a host program that is not rebuilt here): only the members that are called.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** A map that goes to JS, held as a plain Java map. */
public class WritableMap extends LinkedHashMap<String, Object> {
    /**
     * Values stay as boxed Java objects that tests read back with get, which React Native's
     * WritableMap lacks.
     */
    public void putDouble(String key, double value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }
}
