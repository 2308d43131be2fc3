package snr.keikopos.server

import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.serialization.json.Json

import snr.keikopos.services.EventSignal

/**
 * Soket `/{email}/api/events` yang sedang tersambung, per tenant. [kirim] meneruskan
 * [EventSignal] ke semua perangkat tenant itu kecuali perangkat pengirim.
 */
internal object PusatIsyarat {
    class Sambungan(val tenant: String, val perangkat: String, val sesi: WebSocketSession)

    /**
     * Copy-on-write lets kirim iterate while sockets register or leave concurrently; each loop
     * sees a snapshot.
     */
    private val daftar = CopyOnWriteArrayList<Sambungan>()

    fun daftarkan(tenant: String, perangkat: String, sesi: WebSocketSession): Sambungan =
        Sambungan(tenant.trim().lowercase(), perangkat, sesi).also { daftar.add(it) }

    /**
     * This must run when a session ends; otherwise kirim keeps attempting that socket on every
     * signal.
     */
    fun lepas(sambungan: Sambungan) {
        daftar.remove(sambungan)
    }

    /** Kirim isyarat ke perangkat lain tenant [tenant]. */
    suspend fun kirim(tenant: String, isyarat: EventSignal) {
        // The frame text is encoded once and reused for every matching socket.
        val teks = Json.encodeToString(EventSignal.serializer(), isyarat)
        val kunci = tenant.trim().lowercase()
        for (s in daftar) {
            if (s.tenant != kunci) continue
            // Perangkat pengirim tidak dikirimi isyaratnya sendiri.
            if (isyarat.deviceId.isNotBlank() && s.perangkat == isyarat.deviceId) continue
            // Soket yang sudah putus dilewati; pembersihannya saat sesinya berakhir.
            runCatching { s.sesi.send(Frame.Text(teks)) }
        }
    }
}
