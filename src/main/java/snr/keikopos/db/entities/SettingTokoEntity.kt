package snr.keikopos.db.entities

/** Satu baris setting toko (tabel `setting_toko`); satu baris per [kode], id = kode. */
data class SettingTokoEntity(
    val id: String,
    val kode: String,
    val nilai: String,
    val keterangan: String? = null,
    val updatedBy: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val synced: Int = 0,
)
