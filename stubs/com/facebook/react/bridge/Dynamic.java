// Stand-in for React Native's Dynamic, a prop value of more than one type; nothing reads it here.
package com.facebook.react.bridge;

public interface Dynamic {
}
