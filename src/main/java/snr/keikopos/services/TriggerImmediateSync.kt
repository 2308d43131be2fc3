/*
 * Asks the sync service to process pending items once, without runForceSync.
 */
package snr.keikopos.services

suspend fun triggerImmediateSync() {
    BackgroundSyncManager.syncService.processPendingOnce()
}
