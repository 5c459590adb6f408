// Stand-in for React Native's bridge (a host program that is not rebuilt here): only the members that are called.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The context that native modules see. The host resumes, pauses and destroys it; the JS side hands
 * in the JS modules that native code calls.
 */
public class ReactContext extends ContextWrapper {
    private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleEventListeners =
            new CopyOnWriteArraySet<>();
    private final Map<Class<?>, Object> jsModules = new HashMap<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public <T> void setJSModule(Class<T> jsInterface, T module) {
        jsModules.put(jsInterface, module);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsModules.get(jsInterface));
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Only adds the listener. React Native also calls onHostResume on a listener added while the
     * host is already resumed, but this stub calls nothing until the next resume.
     */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
        currentActivity = null;
    }
}
