/*
 * Runs the whole flow once and prints each settled promise. It records about 600 ms, replays that
 * recording from a local HTTP server, then seeks and pauses. It then starts and stops ByeDpi from
 * the stubs directory and prints its log.
 */
package com.ralnodor

import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.URI

/** The start: does the React Native host's part and calls the modules as the JavaScript side would. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicShadow::class])
class ChillExample {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        MicShadow.amplitude = 3277
        val audio = chillAudio()
        println("startRecording: " + call { audio.startRecording(it) })
        Thread.sleep(600)
        println("recordingLevel: " + call { audio.recordingLevel(it) })
        val recording = call { audio.stopRecording(true, it) }
        println("stopRecording(true): $recording")

        // The recorded file's bytes, read back through its file URI, become the served audio/mp4
        // body.
        val server = VoiceServer(File(URI(recording.map()["uri"] as String)).readBytes(), "audio/mp4")
        println("play: " + call { audio.play("voice-1", server.url, "token", it) })
        println("status: " + call { audio.status(it) })
        println("seek(2.5): " + call { audio.seek(2.5, it) })
        println("pause: " + call { audio.pause(it) })
        println("status: " + call { audio.status(it) })
        server.stop()
        audio.invalidate()

        // ByeDpi takes its program from the native library directory, here pointed at stubs.
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        ByeDpi.start(app, freePort())
        println("ByeDpi lastCmd: ${ByeDpi.lastCmd}")
        println("ByeDpi port: ${ByeDpi.port}")
        println("ByeDpi isAlive: ${ByeDpi.isAlive()}")
        ByeDpi.stop()
        // exitedLog waits up to about five seconds for the exit line before printing.
        println("ByeDpi log:\n" + exitedLog(ByeDpi.logFile(app)))
    }
}
