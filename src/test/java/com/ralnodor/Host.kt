package com.ralnodor

import android.media.MediaRecorder
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The React Native host's part: registers ChillAudio through its package and settles promises. */
class Settled : Promise {
    @Volatile var count = 0
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) { this.value = value; count++ }
    override fun reject(code: String, message: String?, throwable: Throwable?) {
        this.code = code; this.message = message; count++
    }
    override fun toString() = if (code != null) "rejected $code: $message" else "$value"
}

fun chillAudio(): ChillAudio {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
    val rc = ReactApplicationContext(RuntimeEnvironment.getApplication())
    return ChillAudioPackage().createNativeModules(rc).first { it.name == "ChillAudio" } as ChillAudio
}

/** Runs one call as JavaScript would and waits, a few seconds at most, until its promise settles. */
fun call(block: (Promise) -> Unit): Settled {
    val p = Settled()
    block(p)
    for (i in 0 until 500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (p.count > 0) break
        Thread.sleep(10)
    }
    return p
}

fun freePort() = ServerSocket(0).use { it.localPort }

/** ByeDpi's log once its watcher has appended the exit line, a few seconds at most. */
fun exitedLog(log: File): String {
    for (i in 0 until 100) if (!log.readText().contains("[exited code=")) Thread.sleep(50)
    return log.readText()
}

@Suppress("UNCHECKED_CAST")
fun Settled.map() = value as Map<String, Any?>

/** Serves `body` as `type` on 127.0.0.1; `auth` keeps each request's Authorization header. */
class VoiceServer(private val body: ByteArray, private val type: String, private val code: Int = 200) {
    val auth = mutableListOf<String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            auth.add(ex.requestHeaders.getFirst("Authorization"))
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}/voice"
    fun stop() = server.stop(0)
}

/** The microphone: writes `bytes` to the output file on start and reports `amplitude`. */
@Implements(MediaRecorder::class)
class MicShadow : ShadowMediaRecorder() {
    companion object {
        var bytes = byteArrayOf(1, 2, 3)
        var amplitude = 0
        var fail = false
        var last: MicShadow? = null
    }

    @Implementation
    override fun start() {
        if (fail) throw IllegalStateException("no microphone")
        super.start()
        last = this
        File(outputPath).writeBytes(bytes)
    }

    @Implementation
    fun getMaxAmplitude() = amplitude
}
