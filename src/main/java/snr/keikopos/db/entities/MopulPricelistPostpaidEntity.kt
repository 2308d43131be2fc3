package snr.keikopos.db.entities

/** Daftar produk PPOB pascabayar (tabel `mopul_pricelist_postpaid`), kunci [code]. */
data class MopulPricelistPostpaidEntity(
    val code: String,
    val nickname: String?,
    val nama: String?,
    val type: String?,
)
