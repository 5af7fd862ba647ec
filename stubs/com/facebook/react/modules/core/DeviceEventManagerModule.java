/* Stand-in for React Native (the host): its bridge needs native libraries and a JS engine that this JVM lacks. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JavaScript side's event emitter. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
