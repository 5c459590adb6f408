// Stand-in for React Native's bridge (a host program that is not rebuilt here): only the members that are called.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /** The JS module that receives device events; the JS side supplies it. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
