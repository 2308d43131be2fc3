/*
 * Starts a master data sync directly, without runForceSync or progress reporting.
 */
package snr.keikopos.services

suspend fun triggerMasterSync() {
    BackgroundSyncManager.syncService.syncMasterData()
}
