package snr.keikopos.hardware

interface PrinterManager {

    fun printReceipt(printerName: String, data: String)

    // Kirim byte RAW (mis. ESC/POS) langsung ke printer.
    fun printRaw(printerName: String, bytes: ByteArray)

    // Seperti printRaw tapi melapor hasil. Default: true bila printRaw tidak melempar exception.
    fun printRawChecked(printerName: String, bytes: ByteArray): Boolean =
        try {
            printRaw(printerName, bytes)
            true
        } catch (e: Exception) {
            false
        }

    // Cetak gambar ke printer via jalur grafis driver.
    fun printBitmap(printerName: String, bytes: ByteArray)

    // Cetak PNG label berukuran widthMm×heightMm lewat driver.
    // Default: fallback ke printBitmap; true bila tidak melempar exception.
    fun printLabelViaDriver(printerName: String, png: ByteArray, widthMm: Double, heightMm: Double): Boolean =
        try {
            printBitmap(printerName, png)
            true
        } catch (e: Exception) {
            false
        }

    // Alasan terakhir jalur cetak mentah gagal. Default null.
    fun getLastPrintError(): String? = null

    // Deskripsi satu printer. Default kosong.
    fun describePrinter(printerName: String): String = ""

    fun getAvailablePrinters(): List<String>

    fun hasPermissions(): Boolean

    fun requestPermissions()
}

