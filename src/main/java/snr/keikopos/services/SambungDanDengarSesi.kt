/*
 * Runs one open WebSocket session: it marks the transport connected, starts a keepalive and a
 * debouncing puller, then reads frames and queues the entity of each readable signal from another
 * device on an unbounded channel. However the session ends, whether by close, error or forced cut,
 * both helpers are stopped and the channel is closed.
 */
package snr.keikopos.services

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

// Frame dibaca secepatnya: isyarat cuma di-decode lalu entitasnya dikirim ke kanal;
// penarikan data dikerjakan penarik terpisah.
internal suspend fun DefaultClientWebSocketSession.sambungDanDengarSesi(device: String) {
    EventStreamClient._status.value = "tersambung"
    EventStreamClient._terakhirAktivitas.value = System.currentTimeMillis()
    // Each new connection flags one full pull cycle again, which tandaiSiklusPenuhSelesai clears.
    EventStreamClient._perluTarikPenuh.value = true
    println("[EventStream] tersambung (device=$device)")

    val denyut = launch { denyutKeepalive() }

    // UNLIMITED keeps send from suspending, so a slow pull never holds up frame reading.
    val kanal = Channel<String>(Channel.UNLIMITED)
    val penarik = launch { penarikKanal(kanal) }

    try {
        for (frame in incoming) {
            if (frame !is Frame.Text) {
                // Non-text frames carry no signal but still refresh the activity time.
                EventStreamClient._terakhirAktivitas.value = System.currentTimeMillis()
                continue
            }
            val teks = frame.readText()
            EventStreamClient._terakhirAktivitas.value = System.currentTimeMillis()
            if (teks.equals("PONG", ignoreCase = true)) continue

            // Unparseable text is logged and skipped rather than ending the session.
            val isyarat = runCatching { EventStreamClient.json.decodeFromString<EventSignal>(teks) }
                .getOrNull()
            if (isyarat == null) {
                println("[EventStream] isyarat tidak terbaca: $teks")
                continue
            }
            // Isyarat dari perangkat sendiri — abaikan.
            if (isyarat.deviceId.isNotBlank() && isyarat.deviceId == device) continue

            EventStreamClient._jumlahIsyarat.value = EventStreamClient._jumlahIsyarat.value + 1
            println("[EventStream] isyarat '${isyarat.entity}' diterima @ ${System.currentTimeMillis()}")
            kanal.send(isyarat.entity)
        }
    } catch (e: CancellationException) {
        // Pembatalan kita sendiri (korutin tak aktif lagi) dilempar ulang. Bila korutin
        // masih aktif, koneksi dihentikan paksa tanpa Close ⇒ telan, pemanggil
        // menyambung ulang.
        if (!currentCoroutineContext().isActive) throw e
        println("[EventStream] kanal dihentikan paksa (bisu) — sambung ulang")
    } finally {
        denyut.cancel()
        penarik.cancel()
        // Names still queued are dropped here, and the next connect flags a full pull again.
        kanal.close()
    }
}
