/*
 * Hands the host a one-element module list, creating a new ChillAudio bound to the given context
 * on each call.
 */
package com.ralnodor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers ChillAudio with the React Native host. */
class ChillAudioPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ChillAudio(reactContext))
}
