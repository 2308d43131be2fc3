package snr.keikopos.hardware

/**
 * Satu label barcode: nama barang, kode barcode, teks harga (mis. "Rp12.500", kosong bila
 * tanpa harga) dan apakah harga ditampilkan. [productName]/[barcodeCode] = nama/kode.
 */
data class LabelItem(val name: String, val kode: String, val price: String, val showPrice: Boolean) {
    /**
     * These are aliases only: productName and barcodeCode read name and kode, with no separate
     * stored value.
     */
    val productName: String get() = name
    val barcodeCode: String get() = kode
}
