/*
 * Tests UpdateChecker against an UpdateServer that serves a fresh temporary folder on the port of
 * the configured manifest URL. @After stops the server so the next test can bind the same port.
 */
package ru.ralsaza.meteo

import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.UpdateServer

class UpdateCheckerTest {
    private val folder = Files.createTempDirectory("updates").toFile()
    private val server = UpdateServer(folder, updatePort)

    @After
    fun stop() = server.stop()

    @Test
    fun offersOnlyANewerVersionComparedNumberByNumber() {
        File(folder, "MeteoInformer-1.10.apk").writeText("apk")
        // The parts 10 and 9 are compared as numbers, so 1.10 is newer; the relative apkUrl
        // resolves against the manifest's host.
        val offer = UpdateChecker.check("1.9")!!
        assertEquals("1.10", offer.version)
        assertEquals("http://127.0.0.1:$updatePort/MeteoInformer-1.10.apk", offer.apkUrl)
        assertNull(UpdateChecker.check("1.10"))
        // The third part, 1, beats the missing part, 0, so the current version is the newer one.
        assertNull(UpdateChecker.check("1.10.1"))
    }

    @Test
    fun httpErrorsThrowWithTheirCode() {
        // An empty folder yields no manifest, so the server answers 404.
        assertThrows(IOException::class.java) { UpdateChecker.check("1.0") }
        val missing = "http://127.0.0.1:$updatePort/MeteoInformer-9.apk"
        val e = assertThrows(IOException::class.java) {
            UpdateChecker.download(missing, File(folder, "out.apk")) { }
        }
        assertTrue(e.message!!.contains("404"))
    }
}
