package snr.keikopos.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.SettingTokoDao
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.shared.repository.versiSimpanOperator
import snr.keikopos.shared.repository.SyncKick

/**
 * Sumber tunggal nilai "Tampilkan stok pada Pencarian Barang".
 *
 * Dua sumber:
 *
 * 1. **SettingToko** ([SettingTokoEntity], kode `tampilan.stokPencarian`) — jalur sinkron
 *    multi-kasir (persisten + dorong via [SyncKick]).
 * 2. Cache [AppSettingService] (`TampilkanStokPencarian`) — fallback saat SettingToko
 *    tidak bisa dibaca.
 *
 * Default ON.
 */
object TampilkanStokSetting {
    const val DEFAULT = true

    private const val KEY = "TampilkanStokPencarian"
    private const val KEY_SETTING_TOKO = "tampilan.stokPencarian"
    private const val KETERANGAN = "Tampilkan stok pada Pencarian Barang (On/Off)"

    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Nilai tanpa suspend, dibaca dari cache [AppSettingService]. Hanya "false" yang
     * mematikan; selain itu dianggap ON.
     */
    fun muatCache(appSetting: AppSettingService = AppSettingService()): Boolean =
        appSetting.getItem(KEY)?.trim()?.lowercase() != "false"

    /**
     * Baca dari SettingToko (jalur sinkron) dan segarkan cache agar pemakai [muatCache]
     * tahu nilai terbaru. Tanpa baris → nilai cache.
     */
    suspend fun muatTersinkron(
        dao: SettingTokoDao = DatabaseHelper.database.settingTokoDao(),
        appSetting: AppSettingService = AppSettingService()
    ): Boolean {
        // No row at all, deleted or not, means SettingToko has never been written, so the cached
        // value stands and the cache is left untouched.
        val row = dao.selectByKodeIncludeDeleted(KEY_SETTING_TOKO) ?: return muatCache(appSetting)
        if (row.isDeleted == 1) {
            // Baris dihapus = kembali ke default.
            appSetting.removeItem(KEY)
            return DEFAULT
        }
        // Same rule as muatCache: only "false" turns it off, so an empty or unexpected value reads
        // as ON.
        val nilai = row.nilai.trim().lowercase() != "false"
        // Writes the synced value back so later muatCache calls see it without suspending.
        appSetting.setItem(KEY, nilai.toString())
        return nilai
    }

    /**
     * Nilai yang berlaku: dibaca dari SettingToko; bila baca gagal, pakai cache.
     */
    suspend fun nilaiBerlaku(appSetting: AppSettingService = AppSettingService()): Boolean =
        try {
            muatTersinkron(appSetting = appSetting)
        } catch (e: Exception) {
            // Any read exception, including a DB that is not ready, falls back to the cache
            // instead of propagating.
            println("[TampilkanStokSetting] baca SettingToko gagal, pakai cache: ${e.message}")
            muatCache(appSetting)
        }

    /**
     * Simpan perubahan tanpa suspend; penulisan berjalan di latar belakang.
     */
    fun simpanKeTokoAsync(nilai: Boolean) {
        // Errors are swallowed by runCatching, so a failed write leaves only the cache updated.
        scope.launch { runCatching { simpan(nilai) } }
    }

    /**
     * Forwards the value to [tulisDanPush] and suspends until that call finishes.
     */
    suspend fun simpanKeToko(nilai: Boolean) {
        tulisDanPush(nilai)
    }

    /**
     * Simpan nilai toggle ke cache lalu ke SettingToko. Dengan [push], sinkronisasi
     * dipicu setelah baris ditulis.
     * Throw KALAU DB belum siap — pemanggil wajib `runCatching`.
     */
    suspend fun simpan(
        nilai: Boolean,
        appSetting: AppSettingService = AppSettingService(),
        dao: SettingTokoDao = DatabaseHelper.database.settingTokoDao(),
        push: Boolean = true
    ) {
        // The cache is written before the DB, so muatCache reflects the change even if the row
        // write fails.
        appSetting.setItem(KEY, nilai.toString())
        // tulisBaris exceptions reach the caller, with or without push; sync is requested only
        // after the row was written.
        tulisBaris(dao, nilai)
        if (push) SyncKick.minta()
    }

    /** Persist SQLite lalu picu sinkronisasi; kegagalan hanya dicatat. */
    internal suspend fun tulisDanPush(nilai: Boolean, dao: SettingTokoDao? = null) {
        try {
            val targetDao = dao ?: DatabaseHelper.database.settingTokoDao()
            tulisBaris(targetDao, nilai)
            // Sync is requested only after the row has been written successfully.
            SyncKick.minta()
        } catch (e: Exception) {
            println("[TampilkanStokSetting] simpan SettingToko gagal: ${e.message}")
        }
    }

    /**
     * Tulis baris SettingToko (insert/update) dengan stempel [now]. Tanpa [now], versi
     * baris diambil dari [versiSimpanOperator].
     */
    suspend fun tulisBaris(dao: SettingTokoDao, nilai: Boolean, oleh: String = labelDevice(), now: Long? = null) {
        val nilaiStr = nilai.toString()
        // Reads without deleted rows, so a soft-deleted row counts as absent here and goes through
        // upsert instead of updateNilai.
        val existing = dao.selectByKode(KEY_SETTING_TOKO)
        // An explicit now overrides the version from versiSimpanOperator, which receives the
        // existing row's version or null when no row is found.
        val rowVersion = now ?: versiSimpanOperator(existing?.rowVersion)
        if (existing != null) {
            dao.updateNilai(KEY_SETTING_TOKO, nilaiStr, oleh, rowVersion)
        } else {
            dao.upsert(
                SettingTokoEntity(
                    KEY_SETTING_TOKO,
                    KEY_SETTING_TOKO,
                    nilaiStr,
                    KETERANGAN,
                    oleh,
                    rowVersion,
                    isDeleted = 0
                )
            )
        }
    }

    /**
     * ID perangkat dari sesi; "device" bila kosong atau sesi belum siap.
     */
    private fun labelDevice(): String = try {
        SessionManager.getInstance().deviceId.ifBlank { "device" }
    } catch (_: Throwable) {
        "device"
    }

    /**
     * Semai baris SettingToko dari cache bila belum ada baris sama sekali (termasuk yang
     * dihapus). Mengembalikan true bila baris disemai.
     */
    suspend fun seedDariCacheBilaBelumAda(
        appSetting: AppSettingService = AppSettingService(),
        dao: SettingTokoDao = DatabaseHelper.database.settingTokoDao(),
        push: Boolean = true
    ): Boolean {
        return try {
            val existing = dao.selectByKodeIncludeDeleted(KEY_SETTING_TOKO)
            if (existing != null) return false
            // Cuma nilai "false" yang disemai; selain itu default sudah berlaku.
            val nilai = appSetting.getItem(KEY)?.trim()?.lowercase()
            // A missing key or any value other than "false" already reads as the default ON, so
            // seeding it would only add a row.
            if (nilai != "false") return false
            // tulisBaris here takes the cache value without the version override, so the row gets
            // a version from versiSimpanOperator.
            tulisBaris(dao, false)
            if (push) SyncKick.minta()
            true
        } catch (e: Exception) {
            println("[TampilkanStokSetting] semai SettingToko gagal: ${e.message}")
            false
        }
    }
}
