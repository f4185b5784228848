// Stand-in for React Native's ReadableArray, an array prop; nothing reads it here.
package com.facebook.react.bridge;

public interface ReadableArray {
}
