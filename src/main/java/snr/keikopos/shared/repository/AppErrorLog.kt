package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.jalankan

/**
 * Catatan error aplikasi ke tabel `app_error_log` database lokal yang sedang dibuka.
 * Identitas (perangkat, tenant, versi) dipasang BackgroundSyncManager dan ikut di setiap baris.
 * Pencatat tidak pernah melempar exception: kegagalan hanya dicetak.
 */
object AppErrorLog {
    /**
     * Fields are volatile so identity set on one thread shows in rows written from others. Until
     * they are set, rows store null.
     */
    @Volatile var perangkat: String? = null
    @Volatile var tenant: String? = null
    @Volatile var appVersion: String? = null

    /** Catat satu error: [jenis] (mis. CETAK, SYNC), [sumber] (kelas/fungsi), [pesan], [detail] opsional. */
    fun lapor(jenis: String, sumber: String, pesan: String, detail: String? = null) {
        tulis(jenis, sumber, pesan, detail, null)
    }

    /** Catat exception darurat (crash) beserta jejak lengkapnya; [konteks] = ringkasan jejak. */
    fun catatDarurat(e: Throwable, jenis: String, konteks: String) {
        // The class name becomes the source, and the message falls back to toString() when it is
        // null. The full stack trace goes into detail.
        tulis(jenis, e::class.qualifiedName ?: "Throwable", e.message ?: e.toString(), e.stackTraceToString(), konteks)
    }

    private fun tulis(jenis: String, sumber: String, pesan: String, detail: String?, konteks: String?) {
        // Throwable is caught, not just Exception, so logging from a crash path never raises a
        // second error.
        try {
            DatabaseHelper.database.pakaiKoneksi { c ->
                c.jalankan(
                    "INSERT INTO app_error_log (waktu, jenis, sumber, pesan, detail, konteks, perangkat, tenant, appVersion) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    System.currentTimeMillis(), jenis, sumber, pesan, detail, konteks, perangkat, tenant, appVersion,
                )
            }
        } catch (t: Throwable) {
            println("[AppErrorLog] gagal mencatat $jenis/$sumber: ${t.message}")
        }
    }
}
