/*
 * Batches entity names from the channel until it stays quiet for DEBOUNCE_MS, then pulls each
 * distinct name once through tarikKanal and repeats.
 */
package snr.keikopos.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

// Penarik: ambil yang menumpuk dalam 500ms, tarik sekali, lalu ulang.
internal suspend fun CoroutineScope.penarikKanal(kanal: Channel<String>) {
    val kumpulan = linkedSetOf<String>()
    while (isActive) {
        kumpulan += kanal.receive()
        while (true) {
            // Each arrival restarts the wait, so a steady stream keeps extending the batch.
            val lagi = withTimeoutOrNull(EventStreamClient.DEBOUNCE_MS) { kanal.receive() } ?: break
            kumpulan += lagi
        }
        val daftar = kumpulan.toList()
        kumpulan.clear()
        EventStreamClient.tarikKanal(daftar)
    }
}
