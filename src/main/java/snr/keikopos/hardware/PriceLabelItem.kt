package snr.keikopos.hardware

/** Satu item cetak label harga. */
data class PriceLabelItem(
    val nama: String,
    val harga: Double,
    val kode: String = "",
    val qty: Int = 1
)
