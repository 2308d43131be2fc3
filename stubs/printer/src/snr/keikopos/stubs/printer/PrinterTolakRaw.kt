/*
 * Stand-in for: a Windows label printer whose driver takes only graphics (GDI) and refuses RAW
 * bytes. CUPS cannot refuse raw bytes on one queue while taking graphics on it, so this wraps the
 * program's own DesktopPrinterManager: the checked raw path answers "refused" with a reason, every other
 * path (driver/Java2D printing, printer list) goes to the real CUPS queue.
 * On the class path only with the stubs (the pom adds stubs/printer/src to the TEST sources).
 */
package snr.keikopos.stubs.printer

import snr.keikopos.hardware.DesktopPrinterManager
import snr.keikopos.hardware.PrinterManager

class PrinterTolakRaw(private val asli: PrinterManager = DesktopPrinterManager()) : PrinterManager by asli {
    private var alasan: String? = null

    override fun printRawChecked(printerName: String, bytes: ByteArray): Boolean {
        alasan = "PrintException: driver '$printerName' tidak menerima data RAW"
        return false
    }

    override fun printLabelViaDriver(printerName: String, png: ByteArray, widthMm: Double, heightMm: Double): Boolean {
        alasan = null
        return asli.printLabelViaDriver(printerName, png, widthMm, heightMm)
    }

    override fun getLastPrintError(): String? = alasan ?: asli.getLastPrintError()
}
