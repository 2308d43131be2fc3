package snr.keikopos.db.entities

/** Data perusahaan/toko tenant (tabel `perusahaan`). */
data class PerusahaanEntity(
    val id: String,
    val naPer: String,
    val npwp: String?,
    val deskripsi: String?,
    val alamat: String?,
    val tlp: String?,
    val promo: String?,
    val pkp: Boolean,
    val ppnVal: Double,
    val ticketCharge: Double,
    val resetFaktur: Boolean,
    val rowVersion: Long = 0,
    val synced: Int = 0,
    val tipeUsaha: String? = null,
    val isDeleted: Int = 0,
)
