// Stand-in for React Native's PermissionAwareActivity: an activity that asks the user for
// permissions and tells the listener the answer.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
