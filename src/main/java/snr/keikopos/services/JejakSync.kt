package snr.keikopos.services

import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.shared.repository.SyncTracker

/**
 * Cache jejak sync (tarik & kirim terakhir) PERSISTEN di AppSettingService.
 *
 * Diskrim pemilik: nilai disimpan sebagai `<akun>|<epochMs>` supaya kalau
 * perangkat dipakai bergantian antar akun, jejak lama akun A tidak menyesatkan
 * akun B.
 */
object JejakSync {

    @Volatile
    var pabrikSetting: (() -> AppSettingService)? = null

    /**
     * Without a factory a fresh AppSettingService is built on every call.
     */
    private fun setting(): AppSettingService = pabrikSetting?.invoke() ?: AppSettingService()

    /**
     * Owner is compared trimmed and lowercased, so "A@x " and "a@x" share one trace; null becomes
     * an empty owner.
     */
    private fun kunciPemilik(pemilik: String?): String = pemilik?.trim()?.lowercase().orEmpty()

    /** Encode nilai epoch + pemilik → string disimpan ("$pemilik|$epoch"). */
    fun encode(nilaiMs: Long, pemilik: String?): String? {
        if (nilaiMs <= 0) return null
        return "${kunciPemilik(pemilik)}|$nilaiMs"
    }

    /** Decode kembali → null kalau milik orang lain / format rusak / nol. */
    fun decode(mentah: String?, pemilikSekarang: String?): Long? {
        val isi = mentah?.trim().orEmpty()
        if (isi.isEmpty()) return null
        // lastIndexOf lets the owner part contain '|'; an empty owner (pisah == 0) is the value
        // encode writes while no account is set.
        val pisah = isi.lastIndexOf('|')
        if (pisah < 0) return null
        val pemilikPersisten = isi.substring(0, pisah)
        if (kunciPemilik(pemilikPersisten) != kunciPemilik(pemilikSekarang)) return null
        return isi.substring(pisah + 1).trim().toLongOrNull()?.takeIf { it > 0 }
    }

    /** Seed SyncTracker dari setting. Kalau kedua key kosong/milik akun
     * lain, jejak di SyncTracker dilupakan. */
    fun muat(pemilik: String?) {
        val s = setting()
        val tarik = decode(s.getItem("sync_tarik_terakhir"), pemilik)
        val kirim = decode(s.getItem("sync_kirim_terakhir"), pemilik)
        // Only when both keys are unusable is the tracker cleared; one valid key keeps it and the
        // other is loaded as 0.
        if (tarik == null && kirim == null) {
            SyncTracker.lupakanJejakSync()
            return
        }
        SyncTracker.muatTarikTerakhir(tarik ?: 0L)
        SyncTracker.muatDorongTerakhir(kirim ?: 0L)
    }

    /** Simpan jejak SyncTracker yang baru berubah. Return true kalau ada
     * tulisan. */
    fun simpanBilaBerubah(pemilik: String? = SessionManager.instance.muEmail): Boolean {
        val s = setting()
        var simpan = false
        val tarik = SyncTracker.tarikTerakhirMs
        if (tarik > 0) {
            val lama = decode(s.getItem("sync_tarik_terakhir"), pemilik)
            // Skips the write when the stored value for this owner already matches, which also
            // overwrites another account's stale value.
            if (lama != tarik) {
                encode(tarik, pemilik)?.let {
                    s.setItem("sync_tarik_terakhir", it); simpan = true
                }
            }
        }
        val kirim = SyncTracker.dorongTerakhirMs
        if (kirim > 0) {
            val lama = decode(s.getItem("sync_kirim_terakhir"), pemilik)
            if (lama != kirim) {
                encode(kirim, pemilik)?.let {
                    s.setItem("sync_kirim_terakhir", it); simpan = true
                }
            }
        }
        return simpan
    }
}
