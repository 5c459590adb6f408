// Stand-in for React Native's bridge (a host program that is not rebuilt here): only the members that are called.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
