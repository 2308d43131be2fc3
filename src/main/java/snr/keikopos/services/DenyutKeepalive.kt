/*
 * Runs a keepalive loop on a client WebSocket session. After each DENYUT_MS wait, it measures how
 * long ago EventStreamClient._terakhirAktivitas was updated. If that gap exceeds ISYARAT_BASI_MS,
 * or sending a PING fails, it sets _status and _perluTarikPenuh, cancels incoming, and returns.
 */
package snr.keikopos.services

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Denyut sesi: tiap [EventStreamClient.DENYUT_MS] kirim "PING". Kanal bisu lebih dari
 * [ISYARAT_BASI_MS] atau PING gagal ⇒ kanal masuk dihentikan paksa; [sambungDanDengarSesi]
 * menelan pembatalan itu dan pemanggil menyambung ulang.
 */
internal suspend fun DefaultClientWebSocketSession.denyutKeepalive() {
    while (currentCoroutineContext().isActive) {
        delay(EventStreamClient.DENYUT_MS)
        val bisuMs = System.currentTimeMillis() - EventStreamClient._terakhirAktivitas.value
        if (bisuMs > ISYARAT_BASI_MS) {
            println("[EventStream] kanal bisu $bisuMs ms (> $ISYARAT_BASI_MS) — sambung ulang")
            EventStreamClient._status.value = "bisu: menyambung ulang"
            EventStreamClient._perluTarikPenuh.value = true
            // Cancelling incoming ends the session's receiving side, which starts the reconnect.
            // _perluTarikPenuh is set first so that the full pull is requested before the
            // reconnect.
            incoming.cancel()
            return
        }
        try {
            send(Frame.Text("PING"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            println("[EventStream] gagal kirim PING: ${e.message} — sambung ulang")
            EventStreamClient._status.value = "putus: ${e.message}"
            EventStreamClient._perluTarikPenuh.value = true
            incoming.cancel()
            return
        }
    }
}
