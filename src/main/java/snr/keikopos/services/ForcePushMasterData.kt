package snr.keikopos.services

/** Upload data master secara paksa. */
suspend fun forcePushMasterData() {
    // The label is passed to runForceSync together with a block that forwards its progress
    // callback to the service.
    BackgroundSyncManager.runForceSync("Upload Sekarang (Master Data)") { onProgress ->
        BackgroundSyncManager.syncService.forcePushMasterData(onProgress)
    }
}
