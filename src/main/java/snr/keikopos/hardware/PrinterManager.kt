package snr.keikopos.hardware

import javax.print.attribute.standard.MediaSizeName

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

// Pilih media dengan luas terkecil yang muat label w×h mm (toleransi 0,5 mm, tanpa rotasi).
fun pilihMediaLabel(kandidat: List<Triple<MediaSizeName, Float, Float>>, wMm: Double, hMm: Double): MediaLabel? {
    var terbaik: MediaLabel? = null
    var areaTerbaik = Double.MAX_VALUE
    for ((nama, w, h) in kandidat) {
        // A candidate fits when each side is at least the label size minus 0.5 mm, so 49.6 mm
        // passes for a 50 mm label.
        val muat = !(w + 0.5 < wMm || h + 0.5 < hMm)
        if (!muat) continue
        val area = w.toDouble() * h
        // Strict less-than keeps the earliest candidate on equal area; null results when nothing
        // fits.
        if (area < areaTerbaik) { areaTerbaik = area; terbaik = MediaLabel(nama) }
    }
    return terbaik
}

fun getPrinterManager(): PrinterManager = DesktopPrinterManager()
