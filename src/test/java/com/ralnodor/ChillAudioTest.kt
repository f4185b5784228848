/*
 * Exercises ChillAudio's promise methods under Robolectric: recording through MicShadow,
 * permission requests, playback of downloaded voice files, and cache cleanup. Each call goes
 * through call, which idles the main looper until the promise settles, and results are compared as
 * plain maps. Every VoiceServer made through serve is stopped after the test.
 */
package com.ralnodor

import android.Manifest
import android.app.Activity
import android.media.MediaRecorder
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicShadow::class])
class ChillAudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val support get() = File(app.cacheDir, "support")
    private val servers = mutableListOf<VoiceServer>()

    class AskingActivity : Activity(), PermissionAwareActivity {
        val asked = mutableListOf<Pair<List<String>, Int>>()
        var listener: PermissionListener? = null
        override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener) {
            asked.add(permissions.toList() to requestCode)
            this.listener = listener
        }
    }

    @Before fun mic() {
        // MicShadow keeps these settings in a companion object, so they persist across tests
        // unless reset here.
        MicShadow.bytes = byteArrayOf(1, 2, 3); MicShadow.amplitude = 0; MicShadow.fail = false
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After fun stopServers() = servers.forEach { it.stop() }

    /**
     * Expected download path: the file-safe key passed as safe, then a name-based UUID of the
     * key's bytes, then the extension chosen from the content type.
     */
    private fun downloaded(key: String, safe: String, ext: String) =
        File(support, "voice-$safe-${UUID.nameUUIDFromBytes(key.toByteArray())}.$ext")

    private fun serve(type: String, code: Int = 200) = VoiceServer(byteArrayOf(9, 8, 7), type, code).also { servers.add(it) }

    @Test fun withoutPermissionAsksTheActivityOnceOrResolvesFalse() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val audio = chillAudio()
        // With the permission denied and no current activity, startRecording resolves false at
        // once.
        assertEquals(false, call { audio.startRecording(it) }.value)

        val act = AskingActivity()
        audio.reactApplicationContext.currentActivity = act
        // With a PermissionAwareActivity the promise stays pending while the module asks for
        // RECORD_AUDIO with request code 23555.
        val p = Settled().also { audio.startRecording(it) }
        assertEquals(0, p.count)
        assertEquals(listOf(listOf(Manifest.permission.RECORD_AUDIO) to 23555), act.asked)
        // The listener fires twice, yet the promise settles exactly once and with false, the app's
        // permission still being denied.
        repeat(2) { act.listener!!.onRequestPermissionsResult(23555, arrayOf(), intArrayOf(0)) }
        assertEquals(1, p.count)
        assertEquals(false, p.value)
    }

    @Test fun recordsMonoAacAndStopsWithTheFile() {
        val audio = chillAudio()
        // MicShadow reports this amplitude, which after about 600 ms must show as level 0.6 and a
        // time of at least 0.5 seconds.
        MicShadow.amplitude = 3277
        assertEquals(true, call { audio.startRecording(it) }.value)
        assertEquals(1, MicShadow.last!!.audioChannels)
        assertEquals(MediaRecorder.AudioEncoder.AAC, MicShadow.last!!.audioEncoder)
        val file = File(MicShadow.last!!.outputPath)
        assertEquals(support, file.parentFile)
        assertTrue(file.name.matches(Regex("voice-\\d+\\.m4a")))

        Thread.sleep(600)
        val level = call { audio.recordingLevel(it) }.map()
        assertEquals(0.6, level["level"] as Double, 0.001)
        assertTrue(level["time"] as Double >= 0.5)

        // Stopping with keep true resolves the file's URI, name, MIME type and duration; a second
        // stop resolves null.
        val done = call { audio.stopRecording(true, it) }.map()
        assertEquals("file://${file.absolutePath}", done["uri"])
        assertEquals(file.name, done["name"])
        assertEquals("audio/mp4", done["type"])
        assertTrue(done["duration"] as Double >= 0.5)
        assertTrue(file.exists())
        assertNull(call { audio.stopRecording(true, it) }.value)
    }

    @Test fun unkeptShortOrEmptyRecordingsAreDropped() {
        val audio = chillAudio()
        // Three cases that are each dropped: not kept after 600 ms, kept but stopped at once, and
        // kept for 600 ms with an empty file. Each resolves null once and deletes the file.
        for ((keep, wait, bytes) in listOf(Triple(false, 600L, 3), Triple(true, 0L, 3), Triple(true, 600L, 0))) {
            MicShadow.bytes = ByteArray(bytes)
            call { audio.startRecording(it) }
            val file = File(MicShadow.last!!.outputPath)
            Thread.sleep(wait)
            val p = call { audio.stopRecording(keep, it) }
            assertEquals(1, p.count)
            assertNull(p.value)
            assertFalse(file.exists())
        }
    }

    @Test fun failingMicrophoneRejectsAndLeavesNoFile() {
        MicShadow.fail = true
        val audio = chillAudio()
        // The start failure rejects with code record and leaves the support directory empty or
        // absent; the level afterwards reads zero for level and time.
        assertEquals("record", call { audio.startRecording(it) }.code)
        assertEquals(0, support.listFiles()?.size ?: 0)
        assertEquals(mapOf("level" to 0.0, "time" to 0.0), call { audio.recordingLevel(it) }.value)
    }

    @Test fun playsDownloadWithTokenThenFromCacheWithSeekPauseAndStatus() {
        val server = serve("audio/ogg; codecs=opus")
        val audio = chillAudio()
        assertEquals(mapOf("key" to "", "playing" to false, "position" to 0.0, "duration" to 0.0), call { audio.status(it) }.value)

        // The 4.0 seconds comes from the 4000 ms media info that chillAudio installs; the token
        // travels as a Bearer header, and the body is saved under the key's path.
        assertEquals(mapOf("duration" to 4.0), call { audio.play("msg:42/a", server.url, "tok", it) }.value)
        assertEquals(listOf("Bearer tok"), server.auth)
        assertTrue(downloaded("msg:42/a", "msg_42_a", "ogg").readBytes().contentEquals(byteArrayOf(9, 8, 7)))
        // Seeking keeps playback running and moves the position to 2.5.
        call { audio.seek(2.5, it) }
        assertEquals(mapOf("key" to "msg:42/a", "playing" to true, "position" to 2.5, "duration" to 4.0), call { audio.status(it) }.value)
        call { audio.pause(it) }
        assertEquals(false, call { audio.status(it) }.map()["playing"])

        // Playing the same key again reuses the cached file, so the server sees no second request,
        // and playback resumes from the paused 2.5 seconds.
        assertEquals(mapOf("duration" to 4.0), call { audio.play("msg:42/a", server.url, "tok", it) }.value)
        assertEquals(1, server.auth.size)
        assertEquals(mapOf("key" to "msg:42/a", "playing" to true, "position" to 2.5, "duration" to 4.0), call { audio.status(it) }.value)

        // invalidate drops the player, so status falls back to zero duration.
        audio.invalidate()
        assertEquals(0.0, call { audio.status(it) }.map()["duration"])
    }

    @Test fun downloadNamesFileByKeyAndContentTypeAndRejectsBadStatus() {
        val audio = chillAudio()
        val long = "k".repeat(70)
        // A 70-character key is cut to 64 in the name; mpeg, wav, webm and mp4 map to mp3, wav,
        // webm and m4a, and an empty token sends no Authorization header.
        for ((key, type, name) in listOf(Triple(long, "audio/mpeg", downloaded(long, long.take(64), "mp3")),
                Triple("w", "audio/wav", downloaded("w", "w", "wav")), Triple("m", "audio/webm", downloaded("m", "m", "webm")),
                Triple("a", "audio/mp4", downloaded("a", "a", "m4a")))) {
            val server = serve(type)
            call { audio.play(key, server.url, "", it) }
            assertEquals(listOf<String?>(null), server.auth)
            assertTrue(name.name, name.exists())
        }
        // A 404 response rejects with code download and message HTTP 404.
        val p = call { audio.play("gone", serve("audio/ogg", 404).url, "t", it) }
        assertEquals("download" to "HTTP 404", p.code to p.message)
    }

    @Test fun creationDeletesVoiceFilesOlderThanThreeDays() {
        support.mkdirs()
        // Files 73 and 71 hours old bracket the three-day limit; the test polls for up to two
        // seconds before checking.
        val old = File(support, "voice-old.m4a").apply { writeText("o"); setLastModified(System.currentTimeMillis() - 73 * 3600_000L) }
        val fresh = File(support, "voice-new.m4a").apply { writeText("n"); setLastModified(System.currentTimeMillis() - 71 * 3600_000L) }
        chillAudio()
        for (i in 0 until 200) if (old.exists()) Thread.sleep(10)
        assertFalse(old.exists())
        assertTrue(fresh.exists())
    }

    @Test fun startingAgainOrInvalidateReleasesTheRecorder() {
        val audio = chillAudio()
        call { audio.startRecording(it) }
        val first = MicShadow.last!!
        Thread.sleep(2)
        // A second start releases the first recorder and deletes its unfinished file.
        assertEquals(true, call { audio.startRecording(it) }.value)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.state)
        assertFalse(File(first.outputPath).exists())
        // invalidate also releases the current recorder, after which stopRecording resolves null.
        audio.invalidate()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, MicShadow.last!!.state)
        assertNull(call { audio.stopRecording(true, it) }.value)
    }
}
