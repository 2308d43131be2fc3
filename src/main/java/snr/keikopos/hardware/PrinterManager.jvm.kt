package snr.keikopos.hardware

import javax.print.attribute.standard.MediaSizeName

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
