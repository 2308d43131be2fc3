/*
 * Forces a transaction sync through runForceSync, passing its progress callback into
 * syncTransactions.
 */
package snr.keikopos.services

/** Upload/sync transaksi secara paksa. */
suspend fun forcePushTransactions() {
    BackgroundSyncManager.runForceSync("Upload Sekarang (Transaksi)") { onProgress ->
        BackgroundSyncManager.syncService.syncTransactions(onProgress)
    }
}
