/*
 * Runs rememberFileDownloader in a Compose UI test with user.home pointed at a temp folder. The
 * server is a JDK HttpServer that answers every path with the same PDF bytes and queues each
 * request's path and X-Token header. A valid name must produce Downloads/laporan.pdf with the
 * header sent. The three unsafe names still trigger a request but must leave no file anywhere. The
 * finally block stops the server and puts user.home back.
 */
package snr.keikopos.services

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

/** rememberFileDownloader() dalam komposisi mengunduh dari server lokal ke ~/Downloads. */
@OptIn(ExperimentalTestApi::class)
class FileDownloaderTest {
    @Test
    fun `berkas tersimpan di Downloads dan nama tidak aman ditolak`() = runComposeUiTest {
        val rumah = Files.createTempDirectory("keikopos-unduh").toFile()
        val homeLama = System.getProperty("user.home")
        System.setProperty("user.home", rumah.path)
        val isi = "%PDF-1.4 laporan harian".toByteArray()
        val diminta = LinkedBlockingQueue<String>()
        // Port 0 lets the OS pick a free port, read back later through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            diminta += "${ex.requestURI.path}|${ex.requestHeaders.getFirst("X-Token")}"
            ex.sendResponseHeaders(200, isi.size.toLong())
            ex.responseBody.use { it.write(isi) }
        }
        server.start()
        try {
            lateinit var unduh: FileDownloader
            setContent { unduh = rememberFileDownloader() }
            waitForIdle()
            val url = "http://127.0.0.1:${server.address.port}"

            unduh.downloadFile("$url/laporan.pdf", "laporan.pdf", mapOf("X-Token" to "abc"))
            val berkas = File(rumah, "Downloads/laporan.pdf")
            val akhir = System.currentTimeMillis() + 15_000
            // The download is awaited by polling the file length every 50 ms for up to 15 s.
            while (berkas.length() < isi.size && System.currentTimeMillis() < akhir) Thread.sleep(50)
            assertContentEquals(isi, berkas.readBytes())
            assertEquals("/laporan.pdf|abc", diminta.poll(5, TimeUnit.SECONDS))

            for (nama in listOf("../keluar.txt", "laporan/../../keluar.txt", "")) {
                unduh.downloadFile("$url/x", nama, emptyMap())
                // Each rejected name is still fetched; null shows that no X-Token header was sent
                // with the empty map.
                assertEquals("/x|null", diminta.poll(10, TimeUnit.SECONDS))
            }
            // The one-second pause gives any late write time to show up before Downloads must hold
            // only laporan.pdf and nothing may sit in the home root.
            Thread.sleep(1_000)
            assertEquals(listOf("laporan.pdf"), File(rumah, "Downloads").list()!!.toList())
            assertEquals(false, File(rumah, "keluar.txt").exists())
        } finally {
            server.stop(0)
            System.setProperty("user.home", homeLama)
        }
    }
}
