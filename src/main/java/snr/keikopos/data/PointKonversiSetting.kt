package snr.keikopos.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.SettingTokoDao
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.shared.repository.SyncKick
import snr.keikopos.shared.repository.versiSimpanOperator

/**
 * Rasio **global** Rp per 1 point.
 *
 * Sumber kebenaran ada di [SettingTokoEntity] kode `point.konversi`.
 * Cache ringan di AppSetting key `point_konversi` supaya bisa dibaca cepat.
 */
object PointKonversiSetting {
    const val DEFAULT = 0.0
    private const val KETERANGAN = "Rasio konversi point global (Rp per 1 point)"

    /**
     * Writes launched here are not cancelled or awaited by any caller.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /** Cache terakhir dari AppSetting lokal. */
    fun muatCache(appSetting: AppSettingService = AppSettingService()): Double =
        appSetting.getItem("point_konversi")
            ?.trim()
            ?.toDoubleOrNull()
            ?: DEFAULT

    /**
     * Baca nilai dari SettingToko.
     * Update cache AppSetting kalau DB punya nilai; fallback cache kalau belum ada.
     */
    suspend fun muatTersinkron(
        dao: SettingTokoDao = DatabaseHelper.database.settingTokoDao(),
        appSetting: AppSettingService = AppSettingService(),
    ): Double {
        // This reads deleted rows as well, so a deletion is seen here; with no row at all, the
        // last cached value is still used.
        val row = dao.selectByKodeIncludeDeleted("point.konversi")
            ?: return muatCache(appSetting)
        // A soft-deleted row means the setting was removed, so the cache is dropped and DEFAULT is
        // returned instead of falling back to the cache.
        if (row.isDeleted == 1) {
            appSetting.removeItem("point_konversi")
            return DEFAULT
        }
        // A value that does not parse as a number leaves the cache unchanged and returns the
        // cached value.
        val nilai = row.nilai.trim().toDoubleOrNull() ?: return muatCache(appSetting)
        appSetting.setItem("point_konversi", nilai.toString())
        return nilai
    }

    /** Sama seperti [muatTersinkron] tapi jatuh ke cache bila terjadi error. */
    suspend fun nilaiBerlaku(appSetting: AppSettingService = AppSettingService()): Double =
        try {
            muatTersinkron(appSetting = appSetting)
        } catch (e: Exception) {
            println("[PointKonversiSetting] baca SettingToko gagal, pakai cache: ${e.message}")
            muatCache(appSetting)
        }

    /** Tulis ke SettingToko dan minta sinkron di background. */
    fun simpanKeTokoAsync(nilai: Double) {
        scope.launch {
            tulisDanPush(nilai)
        }
    }

    /**
     * Simpan nilai konversi poin (tulis lalu push).
     *
     * @param nilai Nilai konversi poin.
     */
    suspend fun simpanKeToko(nilai: Double) {
        tulisDanPush(nilai)
    }

    /** Simpan ke cache AppSetting, lalu tulis ke SettingToko (dengan atau tanpa push). */
    suspend fun simpan(
        nilai: Double,
        appSetting: AppSettingService = AppSettingService(),
        dao: SettingTokoDao = DatabaseHelper.database.settingTokoDao(),
        push: Boolean = true,
    ) {
        // The cache is written first, so the new value can be read at once even if the database
        // write fails or is delayed.
        appSetting.setItem("point_konversi", nilai.toString())
        // A failed row write reaches the caller; sync is requested only after it succeeded.
        tulisBaris(dao, nilai)
        if (push) SyncKick.minta()
    }

    internal suspend fun tulisDanPush(
        nilai: Double,
        dao: SettingTokoDao? = null,
    ) {
        // Errors are only logged, because this also runs in a background launch where nothing
        // would receive a thrown exception.
        try {
            val dao = dao ?: DatabaseHelper.database.settingTokoDao()
            tulisBaris(dao, nilai)
            SyncKick.minta()
        } catch (e: Exception) {
            println("[PointKonversiSetting] simpan SettingToko gagal: ${e.message}")
        }
    }

    suspend fun tulisBaris(
        dao: SettingTokoDao,
        nilai: Double,
        oleh: String = labelDevice(),
        now: Long? = null,
    ) {
        // This lookup uses selectByKode rather than selectByKodeIncludeDeleted, which decides
        // whether updateNilai or upsert writes the row.
        val existing = dao.selectByKode("point.konversi")
        // When no timestamp is passed, the version is taken from versiSimpanOperator using the
        // current row's rowVersion, or null if there is no row yet.
        val ts = now ?: versiSimpanOperator(existing?.rowVersion)
        if (existing != null) {
            dao.updateNilai(
                kode = "point.konversi",
                nilai = nilai.toString(),
                updatedBy = oleh,
                rowVersion = ts,
            )
        } else {
            dao.upsert(
                SettingTokoEntity(
                    id = "point.konversi",
                    kode = "point.konversi",
                    nilai = nilai.toString(),
                    keterangan = KETERANGAN,
                    updatedBy = oleh,
                    rowVersion = ts,
                    isDeleted = 0,
                ),
            )
        }
    }

    /**
     * Semai baris `point.konversi` ke SettingToko dari cache AppSetting
     * kalau belum ada baris (termasuk yang terhapus) di DB lokal.
     */
    suspend fun seedDariCacheBilaBelumAda(
        appSetting: AppSettingService = AppSettingService(),
        dao: SettingTokoDao = DatabaseHelper.database.settingTokoDao(),
        push: Boolean = true,
    ): Boolean =
        try {
            val existing = dao.selectByKodeIncludeDeleted("point.konversi")
            // Any existing row, even a deleted one, blocks seeding, so a removed setting is not
            // brought back from the old cache.
            if (existing != null) return false
            val nilai = appSetting.getItem("point_konversi")
                ?.trim()
                ?.toDoubleOrNull()
                ?: return false
            tulisBaris(dao, nilai)
            if (push) SyncKick.minta()
            true
        } catch (e: Exception) {
            println("[PointKonversiSetting] semai SettingToko gagal: ${e.message}")
            false
        }

    /**
     * Falls back to "device" when the device id is blank or cannot be read.
     */
    private fun labelDevice(): String =
        runCatching { SessionManager.getInstance().deviceId.ifBlank { "device" } }
            .getOrDefault("device")
}
