package snr.keikopos.services

/**
 * Kirim ulang transaksi lokal yang belum ada di server.
 */
suspend fun forceResendMissingTransactions() {
    // Same pattern, but the block runs resendMissingTransactions with the progress callback.
    BackgroundSyncManager.runForceSync("Kirim Ulang Transaksi") { onProgress ->
        BackgroundSyncManager.syncService.resendMissingTransactions(onProgress)
    }
}
