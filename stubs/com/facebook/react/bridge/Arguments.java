// Stand-in for React Native's Arguments: makes the maps that promises resolve with.
package com.facebook.react.bridge;

public final class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
