// Stand-in for React Native's Promise: the host hands one in and reads how it was settled.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message, Throwable throwable);
}
