package snr.keikopos.db.entities

/** Hak akses per level user (tabel `hak_akses`). */
data class HakAksesEntity(
    val id: String,
    val level: String?,
    val permissions: String?,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val synced: Int = 0,
)
