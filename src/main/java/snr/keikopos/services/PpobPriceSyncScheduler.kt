/*
 * Runs a background loop that periodically pulls PPOB product prices into the session's local
 * repositories. start launches a coroutine in the caller's scope that waits five minutes, then
 * calls syncSekarang, and logs and swallows any failure so the loop keeps running. stop cancels
 * that coroutine. The only shared state is the single job reference. syncSekarang reads the IAK
 * credentials and upsell settings from the session and passes them to the prepaid and postpaid
 * repositories.
 */
package snr.keikopos.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.ppob.PpobAktif

object PpobPriceSyncScheduler {
    // 5 menit
    private const val INTERVAL_MS = 5 * 60 * 1000L
    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        // A second start while the job is still active returns without launching another loop.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                // The delay comes before the sync, so the first sync runs five minutes after start
                // rather than immediately.
                delay(INTERVAL_MS)
                runCatching { syncSekarang() }
                    .onFailure { println("[PpobPriceSync] Sinkron harga PPOB gagal: ${it.message}") }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Tarik daftar produk + harga IAK ke repository LOKAL milik user, dengan upsell
     * miliknya sendiri. Dipanggil scheduler tiap 5 menit.
     *
     * Mengembalikan jumlah hasil sinkron prepaid + postpaid, atau 0 bila PPOB tidak tersedia
     * atau switcher sesi belum siap.
     */
    suspend fun syncSekarang(): Int {
        if (!PpobAktif.tersedia()) return 0
        val session = SessionManager.getInstance()
        // Switcher sesi belum siap (bukan STAND_ALONE): lewati.
        val switcher = RepositoryHelper.switcherAda() ?: run {
            println("[PpobPriceSync] dilewati: switcher sesi belum siap (bukan STAND_ALONE)")
            return 0
        }
        // Blank or unparseable upsell text becomes 0.0, so a value like "abc" adds no markup
        // instead of throwing.
        val upsells = mapOf(
            "pulsa" to (session.pulsaUpsell.toDoubleOrNull() ?: 0.0),
            "data" to (session.dataUpsell.toDoubleOrNull() ?: 0.0),
            "pln" to (session.plnUpsell.toDoubleOrNull() ?: 0.0),
            "etoll" to (session.etollUpsell.toDoubleOrNull() ?: 0.0),
            "voucher" to (session.voucherUpsell.toDoubleOrNull() ?: 0.0),
            "game" to (session.gameUpsell.toDoubleOrNull() ?: 0.0),
            "pgn" to (session.pgnUpsell.toDoubleOrNull() ?: 0.0),
            "emeterai" to (session.emeteraiUpsell.toDoubleOrNull() ?: 0.0),
        )
        val other = session.otherUpsell.toDoubleOrNull() ?: 0.0
        val prepaid = switcher.localMopulPrepaidRepository
            .syncPricelist(session.iakPhone, session.iakApiKey, upsells, other)
        // Postpaid sync receives no upsell values, and the method returns the two counts added
        // together.
        val postpaid = switcher.localMopulPostpaidRepository
            .syncPricelist(session.iakPhone, session.iakApiKey)
        println("[PpobPriceSync] Sinkron harga PPOB: $prepaid prepaid, $postpaid postpaid")
        return prepaid + postpaid
    }
}
