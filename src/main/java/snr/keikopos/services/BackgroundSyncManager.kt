package snr.keikopos.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import snr.keikopos.getPlatform
import snr.keikopos.data.SessionManager
import snr.keikopos.platform.BuildKonfig
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.shared.repository.SyncKick
import snr.keikopos.shared.repository.SyncProgress
import snr.keikopos.shared.repository.SyncTracker

/**
 * Manager for background sync operations.
 * Singleton that can be started from App initialization.
 */
object BackgroundSyncManager {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other sync jobs started in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Progress sinkron untuk overlay global.
    private val _syncProgress = MutableStateFlow(SyncProgress())
    val syncProgress: StateFlow<SyncProgress> = _syncProgress.asStateFlow()

    // Laporan Force Sync untuk dialog konfirmasi di UI (null = belum ada / user sudah dismiss).
    private val _forceSyncReport = MutableStateFlow<ForceSyncReport?>(null)
    val forceSyncReport: StateFlow<ForceSyncReport?> = _forceSyncReport.asStateFlow()

    // Callback service diteruskan ke adopsiPengaturanPpob milik manager saat dipanggil.
    val syncService = SyncService(null).apply {
        // The lambda reads the manager's property on every call, so a callback assigned after this
        // object is initialised still takes effect; while it is null the call does nothing.
        adopsiPengaturanPpob = { BackgroundSyncManager.adopsiPengaturanPpob?.invoke() }
    }

    val isSyncing = syncService.isSyncing
    val lastSyncResult = syncService.lastSyncResult

    private var isStarted = false

    /**
     * Jalankan sebuah operasi sinkron (sudah ber-progress), lalu susun
     * laporan ringkasan operasi eksekusi untuk dialog konfirmasi di UI.
     */
    internal suspend fun runForceSync(action: String, opFn: suspend (suspend (SyncProgress) -> Unit) -> Unit) {
        // Clears the previous report first so the UI never shows an old report while a new force
        // sync is running.
        _forceSyncReport.value = null
        _syncProgress.value = SyncProgress()
        opFn({ p -> _syncProgress.value = p })
        // Reads whatever result the service last stored, so if opFn stored none this falls back to
        // a failure report rather than leaving the dialog empty.
        val result = syncService.lastSyncResult.value ?: SyncResult(success = false, message = "Sync selesai tanpa hasil.")
        _forceSyncReport.value = ForceSyncReport(
            action = action,
            success = result.success,
            message = result.message,
            summary = SyncTracker.getSummary(),
            errors = SyncTracker.getErrors()
        )
    }

    /**
     * Sinkron baru berjalan setelah SESI LOGIN: email pegawai terisi dan
     * mode aplikasi bukan STAND_ALONE.
     */
    private fun adaSesiLogin(): Boolean =
        !SessionManager.getInstance().muEmail.isNullOrBlank() &&
            SessionManager.getInstance().operationMode != "STAND_ALONE"

    /**
     * Start background sync - call from App initialization.
     */
    fun start() {
        // Makes repeated calls from app initialisation harmless; the flag is only set after the
        // login check passes, so a call made before login can start sync on a later call.
        if (isStarted) return

        // Jangan mulai sinkron sebelum login.
        if (!adaSesiLogin()) {
            println("[BackgroundSyncManager] start() dilewati — email='${SessionManager.getInstance().muEmail}' mode='${SessionManager.getInstance().operationMode}'")
            return
        }

        println("[BackgroundSyncManager] start() — mode='${SessionManager.getInstance().operationMode}'")
        // Set before the services start so a re-entrant call to start() returns early instead of
        // starting the workers twice.
        isStarted = true

        // Pasang identitas ke AppErrorLog (perangkat + tenant + versi)
        // sebelum sync apapun dipanggil.
        pasangIdentitasLog()

        // Start background sync service
        syncService.startBackgroundSyncAsync()

        // Periodic PPOB price refresh
        PpobPriceSyncScheduler.start(scope)

        // Event stream listener
        EventStreamClient.start()

        // Setting toko yang baru ditulis (SyncKick.minta) minta satu putaran sinkron segera.
        SyncKick.penerima = { triggerImmediateSync() }
    }

    /**
     * Set identitas perangkat + tenant ke AppErrorLog.
     * Tenant diambil dari email pegawai yang login (SessionManager.muEmail).
     */
    private fun pasangIdentitasLog() {
        try {
            AppErrorLog.perangkat = getPlatform().name
            // A null email becomes an empty tenant, though adaSesiLogin() has already rejected
            // null or blank emails on every path that reaches here.
            AppErrorLog.tenant = SessionManager.getInstance().muEmail ?: ""
            AppErrorLog.appVersion = BuildKonfig.APP_VERSION
        } catch (e: Exception) {
            println("[BackgroundSyncManager] gagal memasang identitas log: ${e.message}")
        }
    }

    /**
     * Stop all background sync operations
     */
    fun stop() {
        PpobPriceSyncScheduler.stop()
        EventStreamClient.stop()
        syncService.stopBackgroundSync()
        // Only the running jobs are cancelled; the scope itself stays usable, so after a new
        // sign-in start() and the trigger methods can launch again.
        scope.coroutineContext.cancelChildren()
        isStarted = false
    }

    /**
     * Trigger immediate sync (e.g., when push notification received)
     */
    fun triggerImmediateSync() {
        // Unlike start(), this check ignores isStarted, so a push that arrives after login still
        // runs a sync even if start() was skipped earlier.
        if (!adaSesiLogin()) {
            println("[BackgroundSyncManager] Lewati sync: belum ada sesi login")
            return
        }
        // Pastikan worker background menyala.
        EventStreamClient.start()
        syncService.startBackgroundSyncAsync()
        // Pastikan identitas log terpasang bahkan jika start() belum
        // terpanggil sebelum sesi login aktif.
        pasangIdentitasLog()
        println("[BackgroundSyncManager] Triggering immediate sync...")
        scope.launch {
            syncService.processPendingSafe()
        }
    }

    /**
     * Sync dan TUNGGU sampai antrian pending benar-benar diproses.
     *
     * Berbeda dengan [triggerImmediateSync] (fire-and-forget), wrapper ini
     * baru kembali ke caller setelah pemrosesan selesai.
     */
    suspend fun triggerImmediateSyncAndWait() {
        if (!adaSesiLogin()) {
            println("[BackgroundSyncManager] Lewati sync (await): belum ada sesi login")
            return
        }
        println("[BackgroundSyncManager] Triggering immediate sync (await)...")
        // Reset progres agar UI menampilkan progress dari nol.
        _syncProgress.value = SyncProgress()
        // Runs in the caller's coroutine, not in scope, so it keeps working after stop() and any
        // exception reaches the caller.
        syncService.processPendingOnce(onProgress = { p -> _syncProgress.value = p })
    }

    /**
     * Trigger master data sync (push notification triggered)
     */
    fun triggerMasterSync() {
        println("[BackgroundSyncManager] Triggering master data sync...")
        scope.launch {
            syncService.syncMasterDataSafe()
        }
    }

    /**
     * Trigger FORCE sync - pull all master data
     */
    fun forcePullAllMasterData() {
        println("[BackgroundSyncManager] Triggering FORCE master data sync...")
        scope.launch {
            runForceSync("Download Sekarang (Master Data)") { onProgress ->
                syncService.forceSyncMasterData(onProgress)
            }
        }
    }

    /**
     * Trigger FORCE pull transactions - immediately process pending transactions
     */
    fun forcePullTransactions() {
        println("[BackgroundSyncManager] Triggering FORCE pull for transactions...")
        scope.launch {
            runForceSync("Download Sekarang (Transaksi)") { onProgress ->
                syncService.processPendingOnce(onProgress = onProgress)
            }
        }
    }

    /**
     * Trigger FORCE push transactions to server
     */
    fun forcePushTransactions() {
        println("[BackgroundSyncManager] Triggering FORCE push for transactions...")
        scope.launch {
            syncService.forcePushTransactionsSafe()
        }
    }

    /**
     * Trigger RESEND for missing transactions
     */
    fun forceResendMissingTransactions() {
        println("[BackgroundSyncManager] Triggering RESEND for missing transactions...")
        scope.launch {
            syncService.forceResendMissingTransactionsSafe()
        }
    }

    /**
     * Trigger FORCE push master data to server
     */
    fun forcePushMasterData() {
        println("[BackgroundSyncManager] Triggering FORCE push for master data...")
        scope.launch {
            syncService.forcePushMasterDataSafe()
        }
    }

    /**
     * Callback untuk pull ulang harga PPOB server-side, diset dari luar.
     */
    var adopsiPengaturanPpob: (suspend () -> Unit)? = null
}
