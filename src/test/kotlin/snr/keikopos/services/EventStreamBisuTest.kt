package snr.keikopos.services

import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket

import java.util.concurrent.atomic.AtomicInteger

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.parallel.ResourceLock

import snr.keikopos.data.SessionManager

/** Kanal isyarat yang bisu (server diam, PING tak dijawab) disambung ulang, bukan berhenti. */
@Tag("port8080")
@ResourceLock(UjiServerLokal.PORT_8080)
class EventStreamBisuTest {
    @AfterTest
    fun bersihkan() {
        EventStreamClient.stop()
        UjiServerLokal.pulihkan()
    }

    @Test
    fun kanalBisuDisambungUlang() {
        UjiServerLokal.siapkan(UjiServerLokal.emailBaru())
        SessionManager.getInstance().jwtToken = "tok"
        // Counts accepted sockets; it is bumped on server threads and read on the test thread,
        // hence atomic.
        val sambungan = AtomicInteger()
        // Server bisu: menerima soket dan membaca frame, tapi tidak pernah membalas apa pun.
        val server = embeddedServer(Netty, port = 8080, host = "127.0.0.1") {
            install(WebSockets)
            routing { webSocket("/{email}/api/events") { sambungan.incrementAndGet(); for (f in incoming) Unit } }
        }.start(wait = false)
        try {
            EventStreamClient.start()
            val akhir = System.currentTimeMillis() + 20_000
            // Polls every 100 ms for up to 20 s; exactly one connection must exist before the idle
            // case is tried.
            while (sambungan.get() < 1 && System.currentTimeMillis() < akhir) Thread.sleep(100)
            assertEquals(1, sambungan.get())
            // Frame terakhir seolah 2 menit lalu: denyut berikutnya (≤ 30 dtk) harus menyambung ulang.
            EventStreamClient._terakhirAktivitas.value = System.currentTimeMillis() - 120_000
            // The 45 s limit leaves margin above the 30 s heartbeat bound, polled every 200 ms.
            val batas = System.currentTimeMillis() + 45_000
            while (sambungan.get() < 2 && System.currentTimeMillis() < batas) Thread.sleep(200)
            assertTrue(sambungan.get() >= 2, "tidak menyambung ulang: status=${EventStreamClient.status.value}")
        } finally {
            server.stop(500, 2_000)
        }
    }
}
