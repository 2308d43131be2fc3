package snr.keikopos.hardware

/**
 * Satu baris nota: jumlah (qty) dan harga.
 */
data class BarisNota(val qty: Double, val harga: Double)
