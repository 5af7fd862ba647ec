/*
 * Gives React Native one native module, a BluetoothModule built on the app context, and no view
 * managers. The tests build their module through this package too.
 */
package com.briteria.rnmodule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Added to the app's packages, it registers the "BLE" module with React Native.
 */
public class BluetoothPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh list with a new module on each call, so each context gets its own instance.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new BluetoothModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
