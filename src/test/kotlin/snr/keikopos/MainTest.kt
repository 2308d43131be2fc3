/*
 * Starts the application's main class in a separate JVM whose home directory and preferences root
 * point at a temporary folder, with a preferences file that selects LAN mode, a local server
 * address, an account and a pole display on a socat pty. The test then waits for the HTTP
 * endpoint, the pole greeting and lines in the node log, all against one 60 second deadline.
 * Finally it stops the process and checks that port 8080 is free again.
 */
package snr.keikopos

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.parallel.ResourceLock

import snr.keikopos.hardware.PasanganPty
import snr.keikopos.services.UjiServerLokal

/** Node POS dijalankan seperti pengguna (README): host LAN di 8080, sinkron, sapaan pole. */
@Tag("port8080")
@ResourceLock(UjiServerLokal.PORT_8080)
class MainTest {
    /**
     * Returns the HTTP response code, or -1 when the connection fails in any way, so -1 also means
     * that nothing is listening on the port.
     */
    private fun status(url: String) = runCatching {
        (URI(url).toURL().openConnection() as HttpURLConnection).run { connectTimeout = 500; responseCode }
    }.getOrDefault(-1)

    @Test
    fun nodeMenjadiHostLanMenyapaDiPoleDanBerhentiBersih() = PasanganPty().use { pty ->
        val rumah = Files.createTempDirectory("keiko-node").toFile()
        val email = "node@toko.id"
        // The prefs.xml under .java/.userPrefs in the temporary home is what the child JVM reads
        // as its user preferences once userRoot points at that home, so the node starts with these
        // settings already stored. Each map pair becomes one entry element.
        File(rumah, ".java/.userPrefs").apply { mkdirs() }.resolve("prefs.xml").writeText(
            """<?xml version="1.0" encoding="UTF-8" standalone="no"?>
            |<!DOCTYPE map SYSTEM "http://java.sun.com/dtd/preferences.dtd">
            |<map MAP_XML_VERSION="1.0">
            |""".trimMargin() + mapOf(
                "operation_mode" to "LOCAL_LAN", "local_server_ip" to "127.0.0.1", "muEmail" to email,
                "jwt_token" to "tok", "support_pole_display" to "true", "pole_display_com_port" to pty.com,
            ).entries.joinToString("") { "<entry key=\"${it.key}\" value=\"${it.value}\"/>\n" } + "</map>\n"
        )
        // This is checked before launch because a leftover server on 8080 would make the later 200
        // and -1 assertions meaningless.
        assertEquals(-1, status("http://127.0.0.1:8080/"), "port 8080 harus bebas untuk uji ini")
        // Surefire exposes the test class path in this property. Other runners fall back to
        // java.class.path.
        val cp = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        // Standard output and errors go to node.log, which the later waits search and which
        // becomes the failure message if the HTTP check fails.
        val node = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-Duser.home=${rumah.path}",
            "-Djava.util.prefs.userRoot=${rumah.path}", "-Djava.awt.headless=true", "-cp", cp, "snr.keikopos.MainKt",
        ).redirectErrorStream(true).redirectOutput(File(rumah, "node.log")).start()
        try {
            val akhir = System.currentTimeMillis() + 60_000
            // All three wait loops share one deadline and exit quietly when it passes, so the
            // assertion after each loop is what reports a timeout.
            while (status("http://127.0.0.1:8080/$email/api/Perusahaan") != 200 && System.currentTimeMillis() < akhir) Thread.sleep(200)
            assertEquals(200, status("http://127.0.0.1:8080/$email/api/Perusahaan"), File(rumah, "node.log").readText())
            while ("SELAMAT DATANG" !in pty.diterima() && System.currentTimeMillis() < akhir) Thread.sleep(200)
            // The greeting must come right after a form feed, so it must appear on a freshly
            // cleared pole screen.
            assertTrue("\u000CSELAMAT DATANG" in pty.diterima(), "pole: '${pty.diterima()}'")
            assertTrue(File(rumah, ".keikopos/$email.db").exists())
            while ("[BackgroundSyncManager] start()" !in File(rumah, "node.log").readText() && System.currentTimeMillis() < akhir) Thread.sleep(200)
            assertTrue("mode='LOCAL_LAN'" in File(rumah, "node.log").readText())
        } finally {
            // The finally block stops the process and removes the temporary home even when an
            // assertion fails. It waits up to 15 s for the process to exit before deleting.
            node.destroy()
            node.waitFor(15, TimeUnit.SECONDS)
            rumah.deleteRecursively()
        }
        // This confirms that the stopped node released port 8080.
        assertEquals(-1, status("http://127.0.0.1:8080/"))
    }
}
