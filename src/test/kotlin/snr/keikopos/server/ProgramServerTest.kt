/*
 * Starts the server program as its own JVM on a free port with a temporary data folder, and talks
 * to it over HTTP and WebSocket. The first run creates a tenant through registry seed and pushes
 * one row. The second run on the same folder must load that tenant from its .db file and serve
 * sync pull, push, cek and event signals. denganProgram wraps each run: it waits until the port
 * answers and always kills the process afterwards.
 */
package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

import snr.keikopos.services.EventSignal

/** Program `snr.keikopos.server.MainKt --port --data-dir` di proses sendiri. */
class ProgramServerTest {
    private val rumah = Files.createTempDirectory("keiko-uji-program").toFile()
    private val dataDir = File(rumah, "data")
    /**
     * Binds port 0 to get a free port, closes the socket, and passes the number to the server.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val akar = "http://127.0.0.1:$port"
    private val email = "toko@contoh.id"

    @AfterTest
    fun hapus() {
        rumah.deleteRecursively()
    }

    /**
     * user.home and the preferences root point into the temp folder. The classpath comes from
     * Surefire's property when set, otherwise from the current JVM.
     */
    private fun jalankan(): Process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "-XX:TieredStopAtLevel=1",
        "-Duser.home=${rumah.path}", "-Djava.util.prefs.userRoot=${File(rumah, "prefs").path}",
        "-cp", System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
        "snr.keikopos.server.MainKt", "--port", "$port", "--data-dir", dataDir.path,
    ).redirectErrorStream(true).redirectOutput(File(rumah, "server.log")).start()

    private suspend fun HttpClient.tungguSiap() = withTimeout(60_000) {
        // Any HTTP answer counts as ready, even an error status; only a failed request keeps
        // polling every 200 ms, for up to 60 s.
        while (runCatching { get("$akar/api/whatsapp/message") }.isFailure) delay(200)
    }

    private suspend fun HttpClient.kirimJson(url: String, isi: String, device: String? = null): HttpResponse = post(url) {
        contentType(ContentType.Application.Json)
        device?.let { header("X-Device-Id", it) }
        setBody(isi)
    }

    private suspend fun DefaultClientWebSocketSession.teksBerikut() =
        withTimeout(10_000) { (incoming.receive() as Frame.Text).readText() }

    private fun <T> denganProgram(blok: suspend (HttpClient) -> T): T {
        val proses = jalankan()
        try {
            return runBlocking { HttpClient { install(WebSockets) }.use { http -> http.tungguSiap(); blok(http) } }
        } finally {
            // waitFor makes sure the process has exited before the next run reopens the data
            // folder or it is deleted.
            proses.destroy()
            proses.waitFor()
        }
    }

    /**
     * One setting_toko row with id poin, the given value and rowVersion, and isDeleted and synced
     * set to 0.
     */
    private fun baris(nilai: String, versi: Long) =
        """[{"id":"poin","kode":"poin","nilai":"$nilai","rowVersion":$versi,"isDeleted":0,"synced":0}]"""

    @Test
    fun tenantDariSeedLaluDariBerkasDbMelayaniSyncDanIsyarat() {
        // Folder data kosong: tenant baru ada setelah registry seed pertama.
        denganProgram { http ->
            assertEquals(HttpStatusCode.NotFound, http.get("$akar/$email/api/Users").status)
            val seed = http.kirimJson("$akar/api/Auth/registry-seed", """{"email":"$email","licenseToken":"L1"}""")
            assertEquals(HttpStatusCode.OK, seed.status)
            // Once a tenant exists, seeding a different email is refused with 409.
            assertEquals(HttpStatusCode.Conflict, http.kirimJson("$akar/api/Auth/registry-seed", """{"email":"lain@contoh.id"}""").status)
            assertEquals("""{"diterima":1}""", http.kirimJson("$akar/$email/api/sync/setting_toko/push", baris("1000", 7), "A").bodyAsText())
        }
        // The tenant's database file is named after its email.
        assertTrue(File(dataDir, "toko@contoh.id.db").isFile)

        // Dijalankan ulang: tenant dari berkas .db di folder data, tanpa seed.
        denganProgram { http ->
            val ws = "ws://127.0.0.1:$port/$email/api/events"
            val a = http.webSocketSession("$ws?device=A")
            val b = http.webSocketSession("$ws?device=B")
            // PONG: server sudah mendaftarkan kedua sambungan.
            for (s in listOf(a, b)) { s.send(Frame.Text("PING")); assertEquals("PONG", s.teksBerikut()) }
            val tarik = Json.parseToJsonElement(http.get("$akar/$email/api/sync/setting_toko/pull?sejak=0").bodyAsText()).jsonArray
            assertEquals("1000", tarik.single().jsonObject["nilai"]?.jsonPrimitive?.content)
            // Baris tersimpan dengan versi server; ubahan berikutnya membawa versi di atasnya.
            val versi = tarik.single().jsonObject["rowVersion"]!!.jsonPrimitive.long

            assertEquals("""{"diterima":1}""", http.kirimJson("$akar/$email/api/sync/setting_toko/push", baris("2000", versi + 1), "A").bodyAsText())
            // B receives the table name and the id of the sending device.
            assertEquals(EventSignal("setting_toko", "A"), Json.decodeFromString<EventSignal>(b.teksBerikut()))
            // Pengirim tidak menerima isyaratnya sendiri: jawaban berikutnya untuk A adalah PONG.
            a.send(Frame.Text("PING"))
            assertEquals("PONG", a.teksBerikut())

            // Versi lama tidak menimpa; kanal asing 404; cek mengembalikan id yang tidak dimiliki server.
            assertEquals("""{"diterima":0}""", http.kirimJson("$akar/$email/api/sync/setting_toko/push", baris("lama", 7), "B").bodyAsText())
            assertEquals(HttpStatusCode.NotFound, http.get("$akar/$email/api/sync/rahasia/pull?sejak=0").status)
            // Returns the ids in the request that the server does not hold: poin exists, x9 does
            // not.
            assertEquals("""["x9"]""", http.kirimJson("$akar/$email/api/sync/setting_toko/cek", """["poin","x9"]""").bodyAsText())
            val terakhir = Json.parseToJsonElement(http.get("$akar/$email/api/sync/setting_toko/pull?sejak=$versi").bodyAsText())
                .jsonArray.single().jsonObject["rowVersion"]!!.jsonPrimitive.long
            // sejak is exclusive, so pulling from the newest version returns an empty array.
            assertEquals("[]", http.get("$akar/$email/api/sync/setting_toko/pull?sejak=$terakhir").bodyAsText())
            a.close()
            b.close()
        }
    }
}
