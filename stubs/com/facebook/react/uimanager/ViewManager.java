/* Stand-in for React Native (the host): its bridge needs native libraries and a JS engine that this JVM lacks. */
package com.facebook.react.uimanager;

/** A native view that JavaScript can place; this module has none. */
public abstract class ViewManager {
}
