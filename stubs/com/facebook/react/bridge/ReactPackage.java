// Stand-in for React Native's bridge (a host program that is not rebuilt here): only the members that are called.
package com.facebook.react.bridge;

import java.util.List;

/** What an app lists so that the host loads its native modules. */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
