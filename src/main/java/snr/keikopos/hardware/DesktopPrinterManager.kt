/*
 * Sends receipts, raw ESC/POS bytes, PNG bitmaps and labels to printers found through the Java
 * Print Service, and describes a printer's Windows driver, port and status through PowerShell.
 * Each print path looks the printer up by exact name and falls back to the first service listed.
 * Each print path catches its exceptions, writes them to the console and reports them through
 * AppErrorLog.lapor instead of throwing. printReceipt reads a setting to choose between sending
 * raw bytes and drawing text; the text path runs stripEscPosCodes and then createTextPrintable.
 * printRawChecked and printLabelViaDriver clear alasanGagal on entry and fill it on failure, so
 * getLastPrintError reports the latest of those calls.
 */
package snr.keikopos.hardware

import java.awt.font.FontRenderContext
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.Media
import javax.print.attribute.standard.MediaSize
import javax.print.attribute.standard.MediaSizeName
import kotlin.math.roundToInt

class DesktopPrinterManager : PrinterManager {

    /**
     * Membersihkan kode ESC/POS dari teks struk agar output fallback plain text
     * tidak mengandung byte kontrol (seperti reset printer ESC @).
     */
    private fun stripEscPosCodes(text: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c == '\u001B') { // ESC
                // Skips the ESC itself; a trailing ESC at the very end of the text is simply
                // dropped.
                i++
                if (i < text.length) {
                    val cmd = text[i].code
                    i++
                    val params = when {
                        cmd == 64 -> 0 // '@' Initialize
                        cmd == 97 || cmd == 69 || cmd == 71 || cmd == 45 || cmd == 100 -> 1 // 'a', 'E', 'G', '-', 'd'
                        cmd == 33 -> 1 // '!'
                        cmd == 105 -> 0 // 'i'
                        cmd == 109 -> 0 // 'm'
                        cmd == 112 -> 3 // 'p'
                        // '3' and '=' lie inside 48..63, so this branch must stay above the range
                        // rule to keep their single parameter.
                        cmd == 51 || cmd == 61 -> 1 // '3' spasi baris, '=' pilih periferal
                        // Other commands in '0'..'?' are treated as having no parameters and only
                        // the command byte is removed.
                        cmd in 48..63 -> 0
                        else -> 1
                    }
                    // Jumps over the parameter chars without copying them. ESC p therefore removes
                    // the command plus three chars, five chars in total.
                    i += params
                }
            } else if (c == '\u001D') { // GS
                i++
                if (i < text.length) {
                    val cmd = text[i].code
                    i++
                    val params = when {
                        cmd == 109 -> 0 // 'm'
                        cmd == 33 -> 1 // '!'
                        cmd == 112 -> 3 // 'p'
                        else -> 1
                    }
                    i += params
                }
            } else {
                sb.append(c)
                i++
            }
        }
        return sb.toString()
    }

    /**
     * Membuat Printable untuk teks dengan wrapping otomatis di margin sisa.
     */
    private fun createTextPrintable(text: String): java.awt.print.Printable {
        // Renders everything on page 0 only. Text that does not fit the imageable height is cut
        // off rather than continued on a second page.
        return java.awt.print.Printable { graphics, pageFormat, pageIndex ->
            if (pageIndex > 0) {
                return@Printable java.awt.print.Printable.NO_SUCH_PAGE
            }
            val g2d = graphics as java.awt.Graphics2D
            g2d.color = java.awt.Color.BLACK
            
            val fontSize = 10
            val font = java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, fontSize)
            g2d.font = font
            
            // Measures line widths with the same transform the page is drawn with, so the wrap
            // decision matches the printed width.
            val frc = FontRenderContext(g2d.transform, true, true)
            val lineHeight = g2d.fontMetrics.height.toDouble()
            
            // Leaves a 10-point inset on the left and top. maxLineWidth subtracts 20 points,
            // covering 10 on each side.
            val marginX = pageFormat.imageableX + 10
            val marginY = pageFormat.imageableY + 10
            val maxLineWidth = pageFormat.imageableWidth - 20
            val maxY = pageFormat.imageableY + pageFormat.imageableHeight
            
            // drawString takes the baseline, so the first line starts one line height below the
            // top margin rather than at it.
            var y = marginY + lineHeight
            val paragraphs = text.split("\n")
            for (para in paragraphs) {
                // The height limit is checked only before each paragraph starts.
                if (y > maxY) break // Stop if reaching logical height limit
                
                val words = para.split(" ")
                var currentLine = ""
                for (word in words) {
                    // Grows the line one word at a time and measures the candidate before
                    // accepting it.
                    val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
                    val bounds = font.getStringBounds(testLine, frc)
                    
                    // A word is moved to the next line only when the line already holds something.
                    // A single word wider than the margin is therefore drawn whole on its own
                    // line, overflowing the margin.
                    if (bounds.width > maxLineWidth && currentLine.isNotEmpty()) {
                        // line full, draw it
                        g2d.drawString(currentLine, marginX.toInt(), y.toInt())
                        y += lineHeight
                        currentLine = word
                    } else {
                        currentLine = testLine
                    }
                }
                
                // Draw remaining text in paragraph
                if (currentLine.isNotEmpty()) {
                    g2d.drawString(currentLine, marginX.toInt(), y.toInt())
                }
                // Advances after every paragraph, so an empty paragraph still leaves a blank line.
                y += lineHeight
            }
            
            java.awt.print.Printable.PAGE_EXISTS
        }
    }

    private fun printWithPrintable(service: javax.print.PrintService, text: String) {
        val printable = createTextPrintable(text)
        // SERVICE_FORMATTED.PRINTABLE makes the print service call the Printable to render the
        // page through Java2D, instead of receiving bytes.
        val doc = javax.print.SimpleDoc(printable, javax.print.DocFlavor.SERVICE_FORMATTED.PRINTABLE, null)
        val job = service.createPrintJob()
        val attributes = javax.print.attribute.HashPrintRequestAttributeSet()
        job.print(doc, attributes)
    }

    override fun printReceipt(printerName: String, data: String) {
        try {
            val printServices = javax.print.PrintServiceLookup.lookupPrintServices(null, null)
            // When no service has this exact name, the first installed printer is used instead, so
            // a mistyped name still prints somewhere.
            val service = printServices.find { it.name == printerName }
                ?: printServices.firstOrNull()

            if (service != null) {
                val settingService = snr.keikopos.data.AppSettingService()
                // Creates a new AppSettingService on every call and reads the raw-support flag
                // from it.
                val supportRaw = settingService.isPrinterSupportRaw()

                if (supportRaw) {
                    try {
                        // Attempt printing as raw ESC/POS bytes
                        // Satu char = satu byte (0–255): parameter perintah dan huruf tidak dipecah.
                        val bytes = data.toByteArray(Charsets.ISO_8859_1)
                        val doc = javax.print.SimpleDoc(bytes, javax.print.DocFlavor.BYTE_ARRAY.AUTOSENSE, null)
                        val job = service.createPrintJob()
                        job.print(doc, null)
                        println("Printing ESC/POS RAW to ${service.name} success")
                        return
                    } catch (flavorEx: javax.print.PrintException) {
                        println("Printer ${service.name} doesn't support BYTE_ARRAY, falling back to plain text: ${flavorEx.message}")
                        // Fallback: clean ESC/POS bytes into text (remove control commands)
                        val plainText = stripEscPosCodes(data)
                        printWithPrintable(service, plainText)
                        println("Printing plain text (fallback) to ${service.name} success")
                        return
                    }
                }

                // Non-raw approach: clean ESC/POS bytes into text (remove control commands)
                val plainText = stripEscPosCodes(data)
                printWithPrintable(service, plainText)
                println("Printing plain text to ${service.name} success")
            } else {
                // Thrown only so that the outer catch logs it; the caller never sees this
                // exception.
                throw Exception("No printer found")
            }
        } catch (e: Exception) {
            println("Failed to print to $printerName: ${e.message}")
            e.printStackTrace()
            snr.keikopos.shared.repository.AppErrorLog.lapor(
                jenis = "CETAK", sumber = "PrinterManager", pesan = "cetak gagal: ${e.message}", detail = e::class.simpleName
            )
        }
    }

    /**
     * Cetak bytes ESC/POS mentah (RAW BYTE_ARRAY), tanpa lewat text-wrapper (teks plain)
     * maupun Java2D Printable.
     */
    override fun printRaw(printerName: String, bytes: ByteArray) {
        // Discards the Boolean result; callers that need success or the failure reason use
        // printRawChecked and getLastPrintError.
        printRawChecked(printerName, bytes)
    }

    /** Alasan kegagalan cetak terakhir, dibaca lewat [getLastPrintError]. */
    private var alasanGagal: String? = null

    /**
     * Only printRawChecked and printLabelViaDriver set this value, so it does not reflect failures
     * in printReceipt or printBitmap.
     */
    override fun getLastPrintError(): String? = alasanGagal

    /**
     * Cetak RAW byte ESC/POS: `true` bila job diterima spooler, `false` bila gagal
     * (alasannya tersedia lewat [getLastPrintError]).
     */
    override fun printRawChecked(printerName: String, bytes: ByteArray): Boolean {
        // Cleared first, so that a success leaves no stale reason from an earlier failed call.
        alasanGagal = null
        return try {
            val printServices = javax.print.PrintServiceLookup.lookupPrintServices(null, null)
            val service = printServices.find { it.name == printerName }
                ?: printServices.firstOrNull()

            if (service != null) {
                // The bytes are sent unchanged with AUTOSENSE; no stripping or encoding happens on
                // this path.
                val doc = javax.print.SimpleDoc(bytes, javax.print.DocFlavor.BYTE_ARRAY.AUTOSENSE, null)
                val job = service.createPrintJob()
                job.print(doc, null)
                println("Printing raw ESC/POS bytes to ${service.name} success")
                true
            } else {
                throw Exception("tidak ada printer terdaftar di Windows")
            }
        } catch (e: Exception) {
            alasanGagal = "${e::class.simpleName}: ${e.message}"
            println("Failed to print raw to $printerName: ${e.message}")
            e.printStackTrace()
            snr.keikopos.shared.repository.AppErrorLog.lapor(
                jenis = "CETAK", sumber = "PrinterManager", pesan = "cetak raw gagal: $alasanGagal", detail = e::class.simpleName
            )
            false
        }
    }

    override fun printBitmap(printerName: String, bytes: ByteArray) {
        try {
            val printServices = javax.print.PrintServiceLookup.lookupPrintServices(null, null)
            val service = printServices.find { it.name == printerName }
                ?: printServices.firstOrNull()

            if (service != null) {
                // Declares the bytes as PNG. Whether that flavor is accepted is decided by the
                // chosen print service, and a refusal lands in the catch below.
                val doc = javax.print.SimpleDoc(bytes, javax.print.DocFlavor.BYTE_ARRAY.PNG, null)
                val job = service.createPrintJob()
                job.print(doc, null)
                println("Printing bitmap to ${service.name} success")
            } else {
                throw Exception("No printer found")
            }
        } catch (e: Exception) {
            println("Failed to print bitmap to $printerName: ${e.message}")
            e.printStackTrace()
            snr.keikopos.shared.repository.AppErrorLog.lapor(
                jenis = "CETAK", sumber = "PrinterManager", pesan = "cetak bitmap gagal: ${e.message}", detail = e::class.simpleName
            )
        }
    }

    /**
     * Cetak label via driver Windows (java.awt.print), bukan sebagai bytes mentah. Kertas dipaksa
     * lewat [Paper], mengabaikan default driver: media label dari driver yang terkecil muat
     * [widthMm] x [heightMm] ([pilihMediaLabel]), searah label; tanpa media yang muat, ukuran label.
     */
    override fun printLabelViaDriver(printerName: String, png: ByteArray, widthMm: Double, heightMm: Double): Boolean {
        alasanGagal = null
    return try {
                val printServices = javax.print.PrintServiceLookup.lookupPrintServices(null, null)
                // Unlike the other lookups, a missing service throws from inside the chain, so it
                // reaches the same catch.
                val service = printServices.find { it.name == printerName }
                    ?: printServices.firstOrNull()
                    ?: throw Exception("tidak ada printer terdaftar di Windows")

                // ImageIO.read returns null for data it cannot decode, and that null becomes an
                // exception here.
                val image = ImageIO.read(ByteArrayInputStream(png))
                    ?: throw Exception("Gambar label PNG tidak terbaca")

                // 1 mm = 72 poin / 25.4 mm (satuan bawaan java.awt.print = poin, bukan mm)
                val mmToPt = 72.0 / 25.4
                // For example, a 50 x 30 mm label gives wPt ≈ 141.73 and hPt ≈ 85.04.
                val wPt = widthMm * mmToPt
                val hPt = heightMm * mmToPt

                // MediaSize Java selalu x <= y: media dicari dengan sisi label diurutkan, lalu diputar searah label.
                val kandidat = (service.getSupportedAttributeValues(Media::class.java, null, null) as? Array<*>).orEmpty()
                    .filterIsInstance<MediaSizeName>()
                    .mapNotNull { n -> MediaSize.getMediaSizeForName(n)?.let { Triple(n, it.getX(MediaSize.MM), it.getY(MediaSize.MM)) } }
                // The label sides are passed shortest-first to match the x <= y order of
                // MediaSize.
                val sisi = pilihMediaLabel(kandidat, minOf(widthMm, heightMm), maxOf(widthMm, heightMm))
                    ?.let { MediaSize.getMediaSizeForName(it.nama) }
                    ?.let { listOf(it.getX(MediaSize.MM) * mmToPt, it.getY(MediaSize.MM) * mmToPt) }
                    ?: listOf(wPt, hPt).sorted()
                // Turns the ascending pair back to the label's direction. For 50 x 30, widthMm >
                // heightMm, so the paper is 141.73 wide and 85.04 high.
                val (kertasW, kertasH) = if (widthMm > heightMm) sisi[1] to sisi[0] else sisi[0] to sisi[1]

                val paper = java.awt.print.Paper().apply {
                    setSize(kertasW, kertasH)
                    // Sets the imageable area to the whole sheet, so no printer margin is kept.
                    setImageableArea(0.0, 0.0, kertasW, kertasH)
                }
                val pageFormat = java.awt.print.PageFormat().apply {
                    setPaper(paper)
                    orientation = java.awt.print.PageFormat.PORTRAIT
                }

                val printable = java.awt.print.Printable { graphics, _, pageIndex ->
                    if (pageIndex > 0) return@Printable java.awt.print.Printable.NO_SUCH_PAGE
                    val g2d = graphics as java.awt.Graphics2D
                    g2d.setRenderingHint(
                        java.awt.RenderingHints.KEY_INTERPOLATION,
                        java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                    )
                    // Draws at the label size, not the paper size. A larger chosen media leaves
                    // the rest of the sheet blank, and nearest-neighbor scaling keeps pixel edges
                    // hard instead of blurred.
                    g2d.drawImage(image, 0, 0, wPt.roundToInt(), hPt.roundToInt(), null)
                    java.awt.print.Printable.PAGE_EXISTS
                }

                val job = java.awt.print.PrinterJob.getPrinterJob().apply {
                    printService = service
                    setPrintable(printable, pageFormat)
                }
                // Dengan set atribut PageFormat di atas yang dipakai; print() tanpa atribut memakai media default driver.
                job.print(HashPrintRequestAttributeSet())
                println("Printing label via driver ${widthMm}x${heightMm}mm to ${service.name} success (Paper dipaksa, bukan default driver)")
                true
            } catch (e: Exception) {
                alasanGagal = "${e::class.simpleName}: ${e.message}"
                println("Failed to print label via driver to $printerName: ${alasanGagal}")
                e.printStackTrace()
                snr.keikopos.shared.repository.AppErrorLog.lapor(
                    jenis = "CETAK", sumber = "PrinterManager", pesan = "cetak label via driver gagal: $alasanGagal", detail = e::class.simpleName
                )
                false
            }
    }

    /**
     * Deskripsi driver, port, dan status printer dari Windows (via PowerShell).
     */
    override fun describePrinter(printerName: String): String {
        if (printerName.isBlank()) return ""
        return try {
            // PowerShell single-quoted strings escape a quote by doubling it, so the name stays
            // inside its quotes.
            val esc = printerName.replace("'", "''")
            val script =
                "\$p = Get-Printer -Name '$esc' -ErrorAction SilentlyContinue; " +
                "if (\$p) { \$d = Get-PrinterDriver -Name \$p.DriverName -ErrorAction SilentlyContinue | Select-Object -First 1; " +
                "'driver=' + \$p.DriverName + ' v' + \$d.MajorVersion + ' · port=' + \$p.PortName + ' · status=' + \$p.PrinterStatus } " +
                "else { 'printer tidak ditemukan di Windows' }"
            val proc = ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", script
            ).redirectErrorStream(true).start()
            // The output is read only after the process exits, so a stalled script hits the
            // timeout instead of blocking the read; its one line fits the pipe buffer.
            if (!proc.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
                // A script still running after 10 seconds is killed, and a fixed message is
                // returned instead of output.
                proc.destroyForcibly()
                "diagnostik printer waktu habis"
            } else {
                val teks = proc.inputStream.bufferedReader().use { it.readText().trim() }
                // Collapses newlines and runs of spaces into single spaces and caps the text at
                // 300 chars. Error text is included too, since stderr was merged into stdout.
                teks.replace(Regex("\\s+"), " ").take(300)
            }
        } catch (e: Exception) {
            "diagnostik printer gagal: ${e::class.simpleName}"
        }
    }

    override fun getAvailablePrinters(): List<String> {
        return try {
            val printServices = javax.print.PrintServiceLookup.lookupPrintServices(null, null)
            // Returns service names in lookup order, and that order decides which printer the
            // print methods fall back to.
            printServices.map { it.name }
        } catch (e: Exception) {
            // Any lookup failure yields an empty list rather than an exception.
            emptyList()
        }
    }

    override fun hasPermissions(): Boolean = true // Desktop always has permissions
    override fun requestPermissions() { /* No-op on Desktop */ }
}
