// Stand-in for React Native's NativeModule: what the host looks a module up by and releases.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void invalidate();
}
