/* Stand-in for React Native (the host): its bridge needs native libraries and a JS engine that this JVM lacks. */
package com.facebook.react.bridge;

/** What a promise-returning method resolves for JavaScript. */
public interface Promise {
    void resolve(Object value);
}
