/* Stand-in for React Native (the host): its bridge needs native libraries and a JS engine that this JVM lacks. */
package com.facebook.react.bridge;

import java.util.ArrayList;

/** Keeps what is pushed, in order, so that the host can read it back. */
public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public void pushMap(WritableMap map) {
        add(map);
    }

    @Override
    public WritableMap getMap(int index) {
        return (WritableMap) get(index);
    }
}
