/*
 * Gives React Native a voice recorder and a single audio player for support messages, with files
 * kept in cacheDir/support. Most methods change recorder and player state inside main.post blocks,
 * so their steps run in posting order on the main looper. play takes a file for a key from the
 * in-memory cache or downloads it on a background thread, then plays it on the main thread. The
 * player is rebuilt only when the key changes. The init thread removes files in that directory
 * older than three days.
 */
package com.ralnodor

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Нативное аудио тех. поддержки: запись голоса через MediaRecorder (AAC/M4A) и
 * воспроизведение через MediaPlayer. Запись возвращает uri + длительность.
 */
class ChillAudio(private val rc: ReactApplicationContext) : ReactContextBaseJavaModule(rc) {
    private var recorder: MediaRecorder? = null
    private var recFile: File? = null
    private var recStart = 0L
    private var player: MediaPlayer? = null
    /**
     * Names the key whose file the current player holds. play reuses the player only while this
     * matches and a player exists.
     */
    private var playingKey: String? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Maps message keys to downloaded files for this module's lifetime. An entry whose file has
     * since been deleted leads to a fresh download.
     */
    private val cache = ConcurrentHashMap<String, File>()

    init {
        // Удалить голосовые файлы старше 3 суток из cacheDir/support.
        thread {
            // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms before now; any file last modified before
            // that is deleted.
            val cutoff = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000
            // listFiles gives null when the directory doesn't exist yet, hence the null check.
            val files = File(rc.cacheDir, "support").listFiles()
            if (files != null) {
                for (f in files) {
                    if (f.lastModified() < cutoff) f.delete()
                }
            }
        }
    }

    override fun getName() = "ChillAudio"

    /**
     * Releases the native recorder and player. recFile is not deleted here.
     */
    override fun invalidate() {
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        try { player?.release() } catch (_: Exception) {}
        player = null
        super.invalidate()
    }

    @ReactMethod
    fun startRecording(promise: Promise) {
        if (ContextCompat.checkSelfPermission(rc, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            val act = reactApplicationContext.currentActivity
            if (act is PermissionAwareActivity) {
                // Guards against the listener firing more than once. The promise resolves false
                // whatever the user answers, so recording begins only on a later startRecording
                // call once permission is held.
                var resolved = false
                act.requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    23555,
                    PermissionListener { _, _, _ ->
                        if (!resolved) {
                            resolved = true
                            promise.resolve(false)
                        }
                        true
                    },
                )
            } else {
                // Without an activity able to request permissions, the caller simply gets false.
                promise.resolve(false)
            }
            return
        }
        begin(promise)
    }

    private fun begin(promise: Promise) {
        main.post {
            try { player?.pause() } catch (_: Exception) {}
            // A recording still in progress is dropped: its recorder is released and its file deleted.
            try { recorder?.release() } catch (_: Exception) {}
            recorder = null
            recFile?.delete()
            recFile = null
            try {
                val dir = File(rc.cacheDir, "support")
                dir.mkdirs()
                val f = File(dir, "voice-${System.currentTimeMillis()}.m4a")
                // From API 31 the constructor takes a context; older releases use the no-argument
                // one.
                val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(rc) else MediaRecorder()
                r.setAudioSource(MediaRecorder.AudioSource.MIC)
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // Mono AAC at 24 kHz and 32 kbit/s in an MPEG-4 container, which matches the
                // audio/mp4 type stopRecording reports.
                r.setAudioChannels(1)
                r.setAudioSamplingRate(24000)
                r.setAudioEncodingBitRate(32000)
                r.setOutputFile(f.absolutePath)
                try {
                    r.prepare()
                    r.start()
                } catch (e: Exception) {
                    try { r.release() } catch (_: Exception) {}
                    f.delete()
                    throw e
                }
                recorder = r
                recFile = f
                // recStart feeds both the duration in stopRecording and the elapsed time in
                // recordingLevel.
                recStart = System.currentTimeMillis()
                promise.resolve(true)
            } catch (e: Exception) {
                recorder = null
                promise.reject("record", e.message, e)
            }
        }
    }

    @ReactMethod
    fun stopRecording(keep: Boolean, promise: Promise) {
        main.post {
            val r = recorder
            if (r == null) {
                promise.resolve(null)
                return@post
            }
            val f = recFile
            // Wall-clock seconds since recording began; for example, 2,340 ms gives 2.34.
            val dur = (System.currentTimeMillis() - recStart) / 1000.0
            recorder = null
            recFile = null
            try {
                // MediaRecorder.stop throws when stopped too soon after start. That error is
                // ignored, and the file is judged by its size and duration below.
                r.stop()
            } catch (_: Exception) {
            }
            r.release()
            // The recording is deleted and null is returned if keep is false, the file is missing
            // or empty, or it lasted under half a second (for example 0.4 s).
            if (!keep || f == null || !f.exists() || f.length() == 0L || dur < 0.5) {
                f?.delete()
                promise.resolve(null)
                return@post
            }
            val map = Arguments.createMap()
            map.putString("uri", Uri.fromFile(f).toString())
            map.putString("name", f.name)
            map.putString("type", "audio/mp4")
            map.putDouble("duration", dur)
            promise.resolve(map)
        }
    }

    /**
     * Скачивает аудиофайл по url (с токеном в Authorization, если он задан) и воспроизводит
     * нативным MediaPlayer. Кэширует по ключу сообщения.
     */
    @ReactMethod
    fun play(key: String, url: String, token: String, promise: Promise) {
        // Runs on the main looper. If the same key is already loaded, it starts the existing
        // player again, resuming from a paused position. Otherwise it releases the old player and
        // prepares a new one for the file. Preparation errors reject with code "play".
        val finish: (File) -> Unit = { file ->
            main.post {
                try {
                    if (playingKey != key || player == null) {
                        try { player?.release() } catch (_: Exception) {}
                        player = null
                        playingKey = null
                        val p = MediaPlayer()
                        try {
                            p.apply {
                                setAudioAttributes(
                                    AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .build()
                                )
                                setDataSource(rc, Uri.fromFile(file))
                                prepare()
                                // По окончании перемотать в начало
                                setOnCompletionListener { mp -> mp.seekTo(0) }
                            }
                        } catch (e: Exception) {
                            p.release()
                            throw e
                        }
                        player = p
                        playingKey = key
                    }
                    player?.start()
                    val map = Arguments.createMap()
                    // The player's milliseconds become seconds, for example 4,500 gives 4.5. The
                    // result is 0 when there is no player.
                    map.putDouble("duration", (player?.duration ?: 0) / 1000.0)
                    promise.resolve(map)
                } catch (e: Exception) {
                    promise.reject("play", "не удалось воспроизвести: ${e.message}", e)
                }
            }
        }
        val cached = cache[key]
        // A cached entry whose file still exists skips the network completely.
        if (cached != null && cached.exists()) {
            finish(cached)
            return
        }
        thread {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000
                conn.readTimeout = 60_000
                // An empty token sends no Authorization header.
                if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
                val code = conn.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    conn.disconnect()
                    throw IllegalStateException("HTTP $code")
                }
                // Parameters are stripped from Content-Type before matching. For example,
                // "audio/ogg; codecs=opus" becomes "audio/ogg" and picks "ogg". A missing or
                // unrecognised type falls back to "m4a".
                val ct = (conn.contentType ?: "").substringBefore(';').trim().lowercase()
                val ext = when {
                    "ogg" in ct || "opus" in ct -> "ogg"
                    "mpeg" in ct || "mp3" in ct -> "mp3"
                    "wav" in ct -> "wav"
                    "webm" in ct -> "webm"
                    else -> "m4a"
                }
                // For example, "msg:42/a" becomes "msg_42_a", cut to 64 chars; the key's name-based
                // UUID follows, so distinct keys don't share a file.
                val safe = key.replace(Regex("[^A-Za-z0-9_-]"), "_").take(64) + "-" + UUID.nameUUIDFromBytes(key.toByteArray())
                val dir = File(rc.cacheDir, "support").also { it.mkdirs() }
                val outFile = File(dir, "voice-$safe.$ext")
                // The whole body is written to disk before the file is cached and played. Non-200
                // codes, timeouts and write errors all end in the catch, which rejects with code
                // "download".
                conn.inputStream.use { inp -> outFile.outputStream().use { out -> inp.copyTo(out) } }
                cache[key] = outFile
                finish(outFile)
            } catch (e: Exception) {
                promise.reject("download", e.message ?: "не скачалось", e)
            }
        }
    }

    @ReactMethod
    fun pause(promise: Promise) {
        main.post {
            try { player?.pause() } catch (_: Exception) {}
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun seek(sec: Double, promise: Promise) {
        main.post {
            // Seconds become whole milliseconds, for example 1.5 gives 1500.
            try { player?.seekTo((sec * 1000).toInt()) } catch (_: Exception) {}
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun status(promise: Promise) {
        main.post {
            val p = player
            val map = Arguments.createMap()
            map.putString("key", playingKey ?: "")
            // Each getter is wrapped because MediaPlayer can throw IllegalStateException in some
            // states. In that case false or 0.0 is reported instead.
            val playing = if (p != null) {
                try { p.isPlaying } catch (_: Exception) { false }
            } else {
                false
            }
            map.putBoolean("playing", playing)
            val position = if (p != null) {
                try { p.currentPosition / 1000.0 } catch (_: Exception) { 0.0 }
            } else {
                0.0
            }
            map.putDouble("position", position)
            val duration = if (p != null) {
                try { p.duration / 1000.0 } catch (_: Exception) { 0.0 }
            } else {
                0.0
            }
            map.putDouble("duration", duration)
            promise.resolve(map)
        }
    }

    // Амплитуда микрофона во время записи: 0 вне записи, иначе 0..1; плюс время записи.
    @ReactMethod
    fun recordingLevel(promise: Promise) {
        // Unlike the other methods, this runs on the calling thread without posting to main.
        val map = Arguments.createMap()
        val r = recorder
        if (r == null) {
            map.putDouble("level", 0.0)
            map.putDouble("time", 0.0)
            promise.resolve(map)
            return
        }
        var amp = 0
        // maxAmplitude is the peak since the previous call, so each poll reports the loudest
        // sample in the gap between polls.
        try { amp = r.maxAmplitude } catch (_: Exception) {}
        // амплитуда → пиковые дБFS → 0..1 в динамическом диапазоне ~50 дБ
        val db = if (amp > 0) (20 * kotlin.math.log10(amp / 32767.0)) else -160.0
        // For example, amp 3277 is about 0.1 of full scale, giving about −20 dBFS and (−20 + 50) /
        // 50 = 0.6. Peaks below about −50 dBFS, including amp 0 (mapped to −160), clamp to 0.
        val level = ((db + 50.0) / 50.0).coerceIn(0.0, 1.0)
        map.putDouble("level", level)
        map.putDouble("time", (System.currentTimeMillis() - recStart) / 1000.0)
        promise.resolve(map)
    }
}
