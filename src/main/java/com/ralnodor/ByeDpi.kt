package com.ralnodor

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

object ByeDpi {
    private const val TAG = "ByeDpi"

    // Аргументы byedpi по умолчанию.
    val DEFAULT_ARGS = listOf("-s", "1+s", "-d", "1+s", "-f", "1+s", "-t", "3")

    const val DEFAULT_PORT = 11081
    @Volatile var port = DEFAULT_PORT
        private set
    @Volatile private var proc: Process? = null
    @Volatile var lastCmd = ""
        private set

    private fun binPath(context: Context): String {
        return File(context.applicationInfo.nativeLibraryDir, "libbyedpi.so").absolutePath
    }

    fun isAlive(): Boolean = proc?.isAlive == true
    fun logFile(ctx: Context): File = File(ctx.filesDir, "byedpi.log")

    @Synchronized
    @Throws(IOException::class)
    fun start(ctx: Context, port: Int = DEFAULT_PORT, extraArgs: List<String> = DEFAULT_ARGS) {
        if (isAlive()) return
        this.port = port
        val bin = binPath(ctx)
        // If the executable bit is missing, it is set for all users. Failures are ignored and
        // would surface later from ProcessBuilder.start.
        if (!File(bin).canExecute()) try { File(bin).setExecutable(true, false) } catch (_: Exception) {}

        val cmd = buildList {
            add(bin); add("-i"); add("127.0.0.1"); add("-p"); add(port.toString()); add("-x"); add("1")
            addAll(extraArgs)
        }
        lastCmd = cmd.joinToString(" ")
        Log.i(TAG, "start: $lastCmd")
        val log = logFile(ctx)
        // The command line is written to the log as a "$ "-prefixed line before the process's own
        // output is appended after it.
        try { log.appendText("$ $lastCmd\n") } catch (_: Exception) {}
        proc = ProcessBuilder(cmd)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            .start()
        val p = proc
        // The daemon thread does not keep the app alive. It is handed the local copy p, so a later
        // start cannot change which process it waits on.
        Thread { logProcessExit(p, log) }.apply { isDaemon = true }.start()
    }

    // Ждёт завершения процесса и дописывает код выхода в лог.
    private fun logProcessExit(p: Process?, log: File) {
        try {
            val code = p?.waitFor() ?: return
            Log.w(TAG, "byedpi exited code=$code")
            log.appendText("\n[exited code=$code]\n")
        } catch (_: Exception) {}
    }

    @Synchronized fun stop() {
        try { proc?.destroy() } catch (_: Exception) {}
        proc = null
    }
}
