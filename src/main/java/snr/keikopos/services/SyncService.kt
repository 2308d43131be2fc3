package snr.keikopos.services

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.times
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import snr.keikopos.data.PointKonversiSetting
import snr.keikopos.data.SessionManager
import snr.keikopos.data.TampilkanStokSetting
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.maintenance.hapusTombstoneLama
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.shared.repository.SyncProgress
import snr.keikopos.shared.repository.SyncRepository
import snr.keikopos.shared.repository.SyncTracker


/**
 * Upper bound on waiting for a session, in units whose meaning is set by the code that uses it.
 */
private const val MAKS_TUNGGU_SESI = 6

/**
 * Sync Service.
 * - Auto-sync setiap 5 menit di background
 * - Lock mechanism untuk prevent concurrent sync
 */
class SyncService(
    private var _syncRepository: SyncRepository? = null,
    var onSyncSuccess: (suspend () -> Unit)? = null
) {
    var adopsiPengaturanPpob: (suspend () -> Unit)? = null

    /**
     * Ambil [SyncRepository] **aktif saat ini** pada tiap pemanggilan. Urutan resolusi:
     * override manual → bangun ulang dari sesi sekarang → switcher yang sudah ada.
     */
    private val repo: SyncRepository
        get() = _syncRepository
            ?: RepositoryHelper.bangunUlangSesi()?.syncRepository
            ?: RepositoryHelper.syncRepositoryAda()
            ?: throw IllegalStateException(
                "Switcher sesi belum siap — sinkronisasi dilewati (BUKAN mode STAND_ALONE). " +
                    "Sebab: ${RepositoryHelper.sebabSesiBelumSiap()}."
            )

    // Sync lock - prevent concurrent full sync
    private val syncLock = Semaphore(1)
    // State management - internal mutable, external read-only
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()
    
    private val _lastSyncResult = MutableStateFlow<SyncResult?>(null)
    val lastSyncResult: StateFlow<SyncResult?> = _lastSyncResult.asStateFlow()
    
    // Background sync job
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var backgroundJob: Job? = null
    
    // Tombstone cleanup: kapan purge tombstone terakhir dijalankan,
    // dan kapan pengecekan purge pertama kali dilakukan.
    private var terakhirPurgeTombstone: Long = 0L
    private var mulaiLoopMillis: Long = 0L

    // Waktu terakhir siklus dengan tarik massal selesai sukses (0 = belum pernah).
    private var terakhirSiklusPenuhMs: Long = 0L

    /**
     * Start background sync loop (setiap 5 menit)
     */
    fun startBackgroundSync() {
        // Calling this twice is a no-op while a job exists; stopBackgroundSync clears the field so
        // the loop can be started again.
        if (backgroundJob != null) return // Already running

        backgroundJob = scope.launch {
            var tungguSesiBerturut = 0
            while (isActive) {
                // Belum ada sesi user: tunggu siklus berikutnya
                val muEmail = SessionManager.getInstance().muEmail
                // With no user session the loop just sleeps the normal 5 minutes and never touches
                // the repository.
                if (muEmail.isNullOrBlank()) {
                    delay(5 * 60 * 1000.milliseconds)
                    continue
                }

                // Switcher sesi belum terbangun: coba lagi tiap 30 detik, maksimal 6 kali.
                if (RepositoryHelper.bangunUlangSesi() == null) {
                    tungguSesiBerturut++
                    println("[SyncService] Switcher sesi belum siap — siklus ditunda ($tungguSesiBerturut/$MAKS_TUNGGU_SESI), mencoba lagi 30 detik lagi")
                    // Up to six waits of 30 seconds each (about 3 minutes); on the seventh
                    // consecutive miss the cycle proceeds anyway so the repo getter throws its
                    // explanatory message into the catch below instead of retrying silently
                    // forever.
                    if (tungguSesiBerturut <= MAKS_TUNGGU_SESI) { delay(30_000.milliseconds); continue }
                    // sudah 3 menit tetap belum: lanjut siklus — repo akan throw jelas di catch di bawah
                } else {
                    // The counter resets only when the switcher builds, so the six-try budget
                    // applies to consecutive failures, not a lifetime total.
                    tungguSesiBerturut = 0
                }
                try {
                    // Keputusan siklus diambil sebelum siklus berjalan, berdasar status kanal
                    // isyarat, umur aktivitas isyarat, dan umur tarikan penuh terakhir.
                    val sekarang = System.currentTimeMillis()
                    val keputusan = keputusanSiklus(
                        KeadaanSiklus(
                            EventStreamClient.status.value == "tersambung",
                            umurAktivitasIsyarat(sekarang),
                            if (terakhirSiklusPenuhMs == 0L) Long.MAX_VALUE
                                else sekarang - terakhirSiklusPenuhMs,
                            EventStreamClient.perluTarikPenuh.value,
                        )
                    )
                    val lewatiTarikMassal = keputusan.keputusan == KeputusanSiklus.LEWATI_TARIK_MASSAL
                    println("[SyncService] siklus ${keputusan.keputusan.name}: ${keputusan.alasan} (${EventStreamClient.ringkasan()})")

                    processPendingOnce(lewatiTarikMassal = lewatiTarikMassal)
                    // Tarikan dinyatakan "penuh" hanya kalau siklus ini tidak melewati
                    // tarik massal dan hasilnya berhasil.
                    if (!lewatiTarikMassal && _lastSyncResult.value?.success == true) {
                        terakhirSiklusPenuhMs = System.currentTimeMillis()
                        EventStreamClient.tandaiSiklusPenuhSelesai()
                    }

                    // === TOMBSTONE CLEANUP (maintenance berkala) ===
                    // Hapus baris tombstone lama dari DB lokal. Dibatasi 1x/hari.
                    purgeTombstoneKalauPerlu()
                } catch (e: Exception) {
                    println("SyncService loop error: ${e.message}")
                }
                delay(5 * 60 * 1000.milliseconds) // Setiap 5 menit
            }
        }
    }

    /**
     * Umur (ms) isyarat aktivitas terakhir; [Long.MAX_VALUE] saat belum ada isyarat sama
     * sekali.
     */
    private fun umurAktivitasIsyarat(sekarang: Long): Long {
        val terakhir = EventStreamClient.terakhirAktivitas.value
        // Zero means no signal activity was ever recorded; returning Long.MAX_VALUE keeps that
        // from looking like a signal that arrived at the epoch.
        return if (terakhir == 0L) Long.MAX_VALUE else sekarang - terakhir
    }

    /**
     * Bersihkan baris tombstone lama dari DB lokal milik user aktif.
     * Paling cepat 10 menit setelah pengecekan pertama, lalu maksimal 1x/hari.
     */
    private suspend fun purgeTombstoneKalauPerlu() {
        val sekarang = System.currentTimeMillis()
        // The first call only records the start time, so purging is deferred until at least 10
        // minutes (600,000 ms) after the loop first reaches this check.
        if (mulaiLoopMillis == 0L) mulaiLoopMillis = sekarang
        // Tunggu minimal 10 menit dari pengecekan pertama; purge dijalankan maksimal 1x/hari.
        if (sekarang - mulaiLoopMillis < 10 * 60_000L) return
        // terakhirPurgeTombstone starts at 0, so after the 10-minute warm-up the first purge
        // always passes this 24-hour (86,400,000 ms) gate.
        if (sekarang - terakhirPurgeTombstone < 24 * 60 * 60_000L) return

        // Hanya untuk DB milik user aktif.
        val email = SessionManager.getInstance().muEmail
        // Purge only when the open database belongs to the signed-in email, so one user's cycle
        // never deletes rows from another user's local DB.
        if (email.isNullOrBlank() || DatabaseHelper.getPemilikDb() != email) return

        // The timestamp is set before the purge runs, so a failing purge is still not retried
        // until the next day.
        terakhirPurgeTombstone = sekarang
        try {
            // Retensi 90 hari.
            val total = hapusTombstoneLama(DatabaseHelper.getDatabase(), 90)
            if (total.isNotEmpty()) {
                println("[SyncService] Tombstone >90 hari dihapus permanen: ${total.entries.joinToString { "${it.key}=${it.value}" }}")
            }
        } catch (e: Exception) {
            println("[SyncService] Purge tombstone gagal: ${e.message}")
        }
    }
    
    /**
     * Jalankan [startBackgroundSync] lewat scope background.
     */
    fun startBackgroundSyncAsync() {
        // startBackgroundSync itself does not suspend, so this only moves the call onto the
        // Default dispatcher.
        scope.launch { startBackgroundSync() }
    }
    
    /**
     * Stop background sync
     */
    fun stopBackgroundSync() {
        backgroundJob?.cancel()
        backgroundJob = null
    }
    
    /**
     * Process pending operations + download changes (full sync).
     *
     * [lewatiTarikMassal] dipakai oleh auto-sync background saat keputusan siklus
     * mengizinkan tarik massal dilewati.
     */
    suspend fun processPendingOnce(
        lewatiTarikMassal: Boolean = false,
        onProgress: suspend (SyncProgress) -> Unit = {},
    ) {
        // Every public sync entry point takes the same single permit, so a manual sync waits for a
        // running background cycle and vice versa.
        syncLock.withPermit {
            // STAND_ALONE is checked inside the permit and before _isSyncing is set, so this early
            // return never flips the syncing flag.
            if (SessionManager.getInstance().operationMode == "STAND_ALONE") {
                _lastSyncResult.value = SyncResult(false, "Mode STAND_ALONE — sinkronisasi ke server dinonaktifkan")
                return
            }
            // Tanpa sesi tenant (email kosong) sync tidak dijalankan.
            val muEmail = SessionManager.getInstance().muEmail
            if (muEmail.isNullOrBlank()) {
                println("[SyncService] Lewati sync: muEmail kosong (belum ada sesi tenant)")
                _lastSyncResult.value = SyncResult(false, "Belum ada sesi tenant (email kosong) — sinkronisasi dilewati")
                return
            }
            
            _isSyncing.value = true
            try {
                SyncTracker.startTracking()

                // The before and after counts are read from the same repo getter; rows added
                // locally during the sync can make processed smaller or even negative.
                val before = repo.getAllUnsyncedTransactions().size
                println("[SyncService] siklus sync mulai — $before baris menunggu")
                // Batas total siklus sync: supaya siklus SELALU selesai/menyerah dalam
                // [batasSiklusMs] dan kunci pasti terlepas untuk siklus berikutnya.
                val batasSiklusMs = 30 * 60 * 1000L
                // withTimeoutOrNull cancels syncAll after 30 minutes (1,800,000 ms) and returns
                // null, so withPermit still exits and releases syncLock; without this bound one
                // hung request would block every later sync call, manual or background,
                // indefinitely.
                val selesai = withTimeoutOrNull(batasSiklusMs) {
                    repo.syncAll(lewatiTarikMassal, onProgress)
                    true
                }
                // A null here means only the timeout fired; syncAll completing normally yields
                // true, so the after-count, license refresh and onSyncSuccess are skipped for an
                // interrupted cycle.
                if (selesai == null) {
                    val pesan = "Siklus sync dihentikan setelah ${batasSiklusMs / 60_000} menit " +
                        "(ada permintaan yang menggantung) — kunci dilepas supaya siklus berikutnya bisa jalan"
                    println("[SyncService] $pesan")
                    SyncTracker.addError("Sync", pesan)
                    _lastSyncResult.value = SyncResult(false, pesan)
                } else {
                val after = repo.getAllUnsyncedTransactions().size
                val processed = before - after
                // Refresh license expiry from online user data
                refreshLicenseExpiry()
                onSyncSuccess?.invoke()

                // Check SyncTracker untuk detail error
                val summary = SyncTracker.getSummary()
                println("[SyncSummary] Transactions: $processed. $summary")

                // Ada baris menunggu tapi tidak satu pun terkirim: catat sebagai error.
                if (before > 0 && after >= before) {
                    val pesan = "PERINGATAN: $before baris menunggu, tidak ada yang terkirim. $summary"
                    println("[SyncService] $pesan")
                    SyncTracker.addError("Sync", pesan)
                }

                // success is false whenever any tracked error exists, including the warning added
                // just above.
                val adaKanalGagal = SyncTracker.adaError()
                _lastSyncResult.value = SyncResult(
                    !adaKanalGagal,
                    if (adaKanalGagal)
                        "Sync SEBAGIAN: $processed transaksi, kanal gagal: ${SyncTracker.kanalGagal().joinToString(", ")} — data dari kanal itu BELUM terbarui. $summary${if (lewatiTarikMassal) " (tarik massal dilewati — kanal isyarat segar)" else ""}"
                    else
                        "Sync berhasil: $processed transaksi. $summary${if (lewatiTarikMassal) " (tarik massal dilewati — kanal isyarat segar)" else ""}"
                )
                } // end else (siklus selesai tanpa hang)
            } catch (e: Exception) {
                println("[SyncService] Full sync failed: ${e.message}")
                _lastSyncResult.value = SyncResult(false, "Sync gagal: ${e.message}")
                AppErrorLog.lapor(
                    "SYNC",
                    "SyncService",
                    "siklus penuh gagal: ${e.message}",
                    e::class.simpleName
                )
            } finally {
                _isSyncing.value = false
            }
        }
    }
    
    /**
     * Sinkron master data: push antrean lokal, tarik delta, lalu adopsi setting.
     */
    suspend fun syncMasterData(onProgress: suspend (SyncProgress) -> Unit = {}) {
        syncLock.withPermit {
            if (SessionManager.getInstance().operationMode == "STAND_ALONE") {
                _lastSyncResult.value = SyncResult(false, "Mode STAND_ALONE — sinkronisasi ke server dinonaktifkan")
                return
            }
            _isSyncing.value = true
            try {
                SyncTracker.startTracking()

                // Semai setting lokal dari cache dulu. Best-effort, gagal tidak memutus sync.
                try { PointKonversiSetting.seedDariCacheBilaBelumAda() } catch (e: Exception) { println("[SyncService] semai konversi point gagal: ${e.message}") }
                try { TampilkanStokSetting.seedDariCacheBilaBelumAda() } catch (e: Exception) { println("[SyncService] semai tampilan stok gagal: ${e.message}") }

                // Push antrean lokal dulu sebelum tarik master data.
                onProgress(SyncProgress("Upload master data…", 0, 1))
                // Local changes are pushed first so the following delta download does not
                // overwrite unsent local edits with older server data.
                repo.uploadAllUnsynced()
                onProgress(SyncProgress("Upload master data…", 1, 1))

                repo.downloadAllDeltas(onProgress)

                // Adopsi pengaturan toko hasil tarik. Best-effort.
                adopsiPengaturanPpob?.let {
                    try { it.invoke() } catch (e: Exception) { println("[SyncService] adopsi SettingToko gagal: ${e.message}") }
                }
                // Konversi point dari setting tersinkron. Best-effort.
                try {
                    val konversi = PointKonversiSetting.muatTersinkron()
                    SessionManager.getInstance().terapkanPointKonversiDariSync(konversi)
                } catch (e: Exception) { println("[SyncService] adopsi konversi point gagal: ${e.message}") }
                // Tampilan jumlah stok di POS dari setting tersinkron. Best-effort.
                try {
                    val tampilStok = TampilkanStokSetting.muatTersinkron()
                    SessionManager.getInstance().terapkanTampilkanStokDariSync(tampilStok)
                } catch (e: Exception) { println("[SyncService] adopsi tampilan stok gagal: ${e.message}") }

                onSyncSuccess?.invoke()

                val summary = SyncTracker.getSummary()
                println("[SyncSummary] Master Data sync: $summary")

                _lastSyncResult.value = SyncResult(
                    true,
                    "Master Data sync berhasil. $summary"
                )
            } catch (e: Exception) {
                println("[SyncService] Master Data sync failed: ${e.message}")
                _lastSyncResult.value = SyncResult(false, "Master Data sync gagal: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    /**
     * FORCE download seluruh master data dari server.
     */
    suspend fun forceSyncMasterData(onProgress: suspend (SyncProgress) -> Unit = {}) {
        syncLock.withPermit {
            if (SessionManager.getInstance().operationMode == "STAND_ALONE") {
                _lastSyncResult.value = SyncResult(false, "Mode STAND_ALONE — sinkronisasi ke server dinonaktifkan")
                return
            }
            _isSyncing.value = true
            try {
                SyncTracker.startTracking()
                repo.forceDownloadAllMasterData(onProgress)
                onSyncSuccess?.invoke()

                val summary = SyncTracker.getSummary()
                println("[SyncSummary] FORCE Master Data: $summary")

                _lastSyncResult.value = SyncResult(
                    true,
                    "Force sync master data berhasil. $summary"
                )
            } catch (e: Exception) {
                println("[SyncService] FORCE Master Data download failed: ${e.message}")
                _lastSyncResult.value = SyncResult(false, "Force sync master data gagal: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    /**
     * Transactions upload
     */
    suspend fun syncTransactions(onProgress: suspend (SyncProgress) -> Unit = {}) {
        syncLock.withPermit {
            if (SessionManager.getInstance().operationMode == "STAND_ALONE") {
                _lastSyncResult.value = SyncResult(false, "Mode STAND_ALONE — sinkronisasi ke server dinonaktifkan")
                return
            }
            _isSyncing.value = true
            try {
                SyncTracker.startTracking()

                onProgress(SyncProgress("Upload transaksi…", 0, 1))

                // Hitung unsynced sebelum dan sesudah untuk informasi lebih detail
                val beforeCount = repo.getAllUnsyncedTransactions().size
                repo.uploadAllUnsynced()
                val afterCount = repo.getAllUnsyncedTransactions().size
                val processed = beforeCount - afterCount

                onProgress(SyncProgress("Upload transaksi…", 1, 1))
                onSyncSuccess?.invoke()

                val summary = SyncTracker.getSummary()
                println("[SyncSummary] Transactions upload: $processed. $summary")

                _lastSyncResult.value = SyncResult(
                    true,
                    "Upload transaksi berhasil: $processed item. $summary"
                )
            } catch (e: Exception) {
                println("[SyncService] Transactions upload failed: ${e.message}")
                _lastSyncResult.value = SyncResult(false, "Upload transaksi gagal: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    /**
     * Kirim ulang transaksi lokal yang belum sampai server.
     */
    suspend fun resendMissingTransactions(onProgress: suspend (SyncProgress) -> Unit = {}) {
        syncLock.withPermit {
            if (SessionManager.getInstance().operationMode == "STAND_ALONE") {
                _lastSyncResult.value = SyncResult(false, "Mode STAND_ALONE — sinkronisasi ke server dinonaktifkan")
                return
            }
            _isSyncing.value = true
            try {
                SyncTracker.startTracking()
                onProgress(SyncProgress("Memeriksa transaksi yang belum sampai server…", 0, 1))
                val ulang = repo.resendMissingTransactions()
                onProgress(SyncProgress("Kirim ulang transaksi…", 1, 1))
                onSyncSuccess?.invoke()

                val summary = SyncTracker.getSummary()
                println("[SyncSummary] Kirim ulang transaksi: $ulang. $summary")

                _lastSyncResult.value = SyncResult(
                    true,
                    "Kirim ulang selesai: $ulang transaksi terkirim. $summary"
                )
            } catch (e: Exception) {
                println("[SyncService] Kirim ulang transaksi gagal: ${e.message}")
                _lastSyncResult.value = SyncResult(false, "Kirim ulang transaksi gagal: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    /**
     * FORCE push master data ke server (upload ulang data master lokal)
     */
    suspend fun forcePushMasterData(onProgress: suspend (SyncProgress) -> Unit = {}) {
        syncLock.withPermit {
            if (SessionManager.getInstance().operationMode == "STAND_ALONE") {
                _lastSyncResult.value = SyncResult(false, "Mode STAND_ALONE — sinkronisasi ke server dinonaktifkan")
                return
            }
            _isSyncing.value = true
            try {
                SyncTracker.startTracking()

                onProgress(SyncProgress("Upload master data…", 0, 1))
                repo.uploadMasterDataOnly()
                onProgress(SyncProgress("Upload master data…", 1, 1))
                
                onSyncSuccess?.invoke()

                val summary = SyncTracker.getSummary()
                println("[SyncSummary] FORCE Master Data push: $summary")

                _lastSyncResult.value = SyncResult(
                    true,
                    "Force push master data berhasil. $summary"
                )
            } catch (e: Exception) {
                println("[SyncService] FORCE Master Data push failed: ${e.message}")
                _lastSyncResult.value = SyncResult(false, "Force push master data gagal: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }
    
    /** [processPendingOnce] tanpa pernah melempar (untuk pemicu fire-and-forget). */
    suspend fun processPendingSafe() = aman("processPending") { processPendingOnce() }

    /** [syncMasterData] tanpa pernah melempar. */
    suspend fun syncMasterDataSafe() = aman("syncMasterData") { syncMasterData() }

    /** [syncTransactions] (upload transaksi) tanpa pernah melempar. */
    suspend fun forcePushTransactionsSafe() = aman("forcePushTransactions") { syncTransactions() }

    /** [resendMissingTransactions] tanpa pernah melempar. */
    suspend fun forceResendMissingTransactionsSafe() = aman("forceResendMissingTransactions") { resendMissingTransactions() }

    /** [forcePushMasterData] tanpa pernah melempar. */
    suspend fun forcePushMasterDataSafe() = aman("forcePushMasterData") { forcePushMasterData() }

    // Kegagalan tak terduga dicatat ke hasil sinkron terakhir, bukan dilempar ke scope pemicu.
    private suspend fun aman(nama: String, blok: suspend () -> Unit) {
        try {
            blok()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            println("[SyncService] $nama gagal: ${e.message}")
            _lastSyncResult.value = SyncResult(false, "$nama gagal: ${e.message}")
        }
    }

    /**
     * Refresh license expiry from online store user data
     */
    suspend fun refreshLicenseExpiry() {
        try {
            val sessionManager = SessionManager.getInstance()
            val muEmail = sessionManager.muEmail
            // Without a tenant email there is no user to look up, so the stored expiry is left as
            // is.
            if (muEmail.isNullOrBlank()) return

            // Tanpa switcher sesi AuthRepository tidak tersedia — lewati.
            val authRepo = RepositoryHelper.switcherAda()?.authRepository ?: run {
                println("[SyncService] refresh lisensi dilewati: switcher sesi belum siap")
                return
            }
            // Refresh best-effort: batasi 5 detik, lebih lama dari itu dilewati.
            val onlineUser = withTimeoutOrNull(5_000.milliseconds) {
                loadFreshUser(authRepo, muEmail)
            } ?: return

            val newExpired = onlineUser.expired?.trim()
            val newType = onlineUser.type?.trim()
            
            // Type is updated only together with a non-null expiry; a user record with a type but
            // no expiry changes nothing.
            if (newExpired != null) {
                val oldExpired = sessionManager.muExpired
                
                // Update SessionManager
                sessionManager.muExpired = newExpired
                if (newType != null) {
                    sessionManager.muType = newType
                }
                
                if (oldExpired != newExpired) {
                    println("[SyncService] License expiry updated: $oldExpired -> $newExpired")
                }
            }
        } catch (e: Exception) {
            println("[SyncService] Failed to refresh license: ${e.message}")
        }
    }
}
