/* Stand-in for React Native (the host): its bridge needs native libraries and a JS engine that this JVM lacks. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** Keeps what is put in, in order, so that the host can read it back. */
public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public String getString(String key) {
        return (String) get(key);
    }
}
