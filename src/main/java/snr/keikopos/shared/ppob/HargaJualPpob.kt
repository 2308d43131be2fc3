package snr.keikopos.shared.ppob

/**
 * Harga jual produk PPOB = harga modal penyedia + upsell tipe produknya.
 *
 * Tipe dicocokkan tanpa beda besar-kecil huruf dan spasi tepi; tipe null dicari sebagai "".
 * Tipe yang tidak ada di [upsells] memakai [upsellLainnyaValue].
 */
fun hitungHargaJualPpob(
    hargaModal: Double,
    pulsaType: String?,
    upsells: Map<String, Double>,
    upsellLainnyaValue: Double,
): Double = hargaModal + (upsells[pulsaType?.lowercase()?.trim() ?: ""] ?: upsellLainnyaValue)
