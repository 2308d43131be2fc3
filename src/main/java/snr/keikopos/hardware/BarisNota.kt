package snr.keikopos.hardware

/**
 * Satu baris nota: jumlah (qty) dan harga.
 */
data class BarisNota(val qty: Double, val harga: Double)

/**
 * Konversi qty + harga dari satuan DASAR stok ke satuan beli untuk ditampilkan
 * pada nota/invoice: qty dibagi `konversi` dan harga dikalikan `konversi` — total
 * (qty × harga) tetap sama, hanya dilabeli ulang. Kalau konversi kosong/<=0
 * → dianggap satuan dasar (qty & harga apa adanya).
 */
fun qtyDanHargaBarisNota(
    qtySatuanDasar: Double,
    konversi: Double?,
    hargaPerSatuanDasar: Double
): BarisNota {
    val k = konversi?.takeIf { it > 0 } ?: 1.0
    return BarisNota(qty = qtySatuanDasar / k, harga = hargaPerSatuanDasar * k)
}
