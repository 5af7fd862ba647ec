/* Stand-in for React Native (the host): its bridge needs native libraries and a JS engine that this JVM lacks. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** The host calls this when its activity comes to the front. */
    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /** JavaScript modules live in the JS engine, which this stand-in has not. */
    public <T> T getJSModule(Class<T> jsInterface) {
        throw new UnsupportedOperationException("no JS engine in the React Native stand-in");
    }
}
