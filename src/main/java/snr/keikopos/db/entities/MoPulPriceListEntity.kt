package snr.keikopos.db.entities

/** Daftar harga PPOB prabayar (tabel `mopul_pricelist`), kunci [code]. */
data class MoPulPriceListEntity(
    val code: String,
    val nickname: String?,
    val op: String?,
    val nama: String?,
    val nominal: String?,
    val deskripsi: String?,
    val harga: Double,
    val type: String?,
    val masaaktif: String?,
    val harga_beli: Double,
)
