/*
 * Holds one price label's text lines; the preview skips blank fields.
 */
package snr.keikopos.hardware

data class PriceLabelText(
    val storeName: String,
    val namaBaris1: String,
    val namaBaris2: String,
    val harga: String,
    val kode: String,
)
