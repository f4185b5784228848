/*
 * Checks under Robolectric that ByeDpi runs the program from the app's native library directory on
 * a free port. It also checks that ByeDpi records its command line and port, answers a SOCKS5
 * greeting, ignores a second start, and logs its exit after stop. The @After hook stops it so no
 * process outlives a test.
 */
package com.ralnodor

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class ByeDpiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bin = File("stubs/libbyedpi.so").absolutePath

    @Before fun pointAtStandIn() { app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath }

    @After fun stop() = ByeDpi.stop()

    /**
     * Offers SOCKS5 with only the no-authentication method and returns the two-byte reply,
     * retrying 100 times 50 ms apart while the port is not yet listening; an empty result means it
     * never connected.
     */
    private fun socksGreeting(port: Int): ByteArray {
        for (i in 0 until 100) {
            try {
                Socket("127.0.0.1", port).use { s ->
                    s.getOutputStream().write(byteArrayOf(5, 1, 0))
                    return s.getInputStream().readNBytes(2)
                }
            } catch (e: IOException) { Thread.sleep(50) }
        }
        return byteArrayOf()
    }

    @Test fun startsProxyOnceLogsAndStops() {
        val port = freePort()
        ByeDpi.start(app, port)
        val cmd = "$bin -i 127.0.0.1 -p $port -x 1 -s 1+s -d 1+s -f 1+s -t 3"
        assertEquals(cmd, ByeDpi.lastCmd)
        assertEquals(port, ByeDpi.port)
        assertTrue(ByeDpi.isAlive())
        assertArrayEquals(byteArrayOf(5, 0), socksGreeting(port))

        // A second start while one runs is ignored: the command and port stay those of the first
        // start.
        ByeDpi.start(app, freePort(), listOf("-t", "5"))
        assertEquals(cmd to port, ByeDpi.lastCmd to ByeDpi.port)

        ByeDpi.stop()
        assertFalse(ByeDpi.isAlive())
        val log = exitedLog(ByeDpi.logFile(app))
        assertTrue(log.startsWith("$ $cmd\n"))
        assertTrue(log.contains(Regex("\\[exited code=\\d+]")))
    }

    @Test fun extraArgsReplaceTheDefaults() {
        val port = freePort()
        ByeDpi.start(app, port, listOf("-t", "5"))
        // Given extra arguments, only the fixed -i, -p and -x options are kept ahead of them.
        assertEquals("$bin -i 127.0.0.1 -p $port -x 1 -t 5", ByeDpi.lastCmd)
        assertArrayEquals(byteArrayOf(5, 0), socksGreeting(port))
    }

    @Test(expected = IOException::class)
    fun missingProgramThrows() {
        // The files directory holds no libbyedpi.so, so starting must throw.
        app.applicationInfo.nativeLibraryDir = app.filesDir.absolutePath
        ByeDpi.start(app, freePort())
    }
}
