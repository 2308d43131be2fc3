package snr.keikopos.services

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Dengarkan isyarat realtime:
 *  • kalau belum bisa jalan = tunggu 15 dtk, alasannya dicatat di status;
 *  • kalau bisa = sambung dan dengar, lalu sambung ulang dengan backoff 2–30 dtk.
 */
internal suspend fun CoroutineScope.dengarkanIsyarat() {
    println("[EventStream] mulai mendengarkan isyarat realtime")
    // The delay between attempts doubles each time, up to 30 s: 2, 4, 8, 16, then 30 s.
    var backoffsMs = EventStreamClient.BACKOFF_AWAL_MS
    var alasanTerakhir: String? = null
    while (isActive) {
        val alasan = EventStreamClient.alasanTidakJalan()
        if (alasan != null) {
            // cetak SEKALI per alasan
            if (alasan != alasanTerakhir) {
                println("[EventStream] belum bisa jalan: $alasan")
                alasanTerakhir = alasan
            }
            EventStreamClient._status.value = "menunggu: $alasan"
            delay(15_000)
            continue
        }
        // Clearing this means the same reason is printed again if it comes back after a working
        // period.
        alasanTerakhir = null
        try {
            EventStreamClient.sambungDanDengar()
            // A session that ends normally still waits the delay below, but the next delay starts
            // again from 2 s.
            backoffsMs = EventStreamClient.BACKOFF_AWAL_MS   // sesi normal selesai → reset backoff
        } catch (e: CancellationException) {
            throw e               // pembatalan kita, bukan putus koneksi
        } catch (t: Throwable) {
            EventStreamClient._status.value = "putus: ${t.message}"
            println("[EventStream] koneksi terputus: ${t.message}")
        }
        delay(backoffsMs)
        backoffsMs = minOf(backoffsMs * 2, EventStreamClient.BACKOFF_MAKS_MS)
    }
}
