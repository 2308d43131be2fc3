/*
 * Drives BarcodeLabelPrinter and PriceLabelPrinter into the LABEL queue and inspects the bytes
 * that arrive. Each test first empties the queue with kosongkan, prints, then reads the job with
 * tunggu. TSPL bitmaps and raw GS v 0 rasters are decoded back into barcodes with ZXing through
 * bacaBarcode. Driver output is checked as PostScript, and the error tests check lastError and
 * that no job was left queued.
 */
package snr.keikopos.hardware

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import snr.keikopos.hardware.AntreanPrinter.kosongkan
import snr.keikopos.hardware.AntreanPrinter.tanpaJob
import snr.keikopos.hardware.AntreanPrinter.teks
import snr.keikopos.hardware.AntreanPrinter.tunggu
import snr.keikopos.stubs.printer.PrinterTolakRaw

/** Label barcode dan label harga sampai ke antrean CUPS tiruan LABEL. */
class CetakLabelTest {
    /**
     * Builds a printer from fresh settings with the given barcode_printer_mode. A null printer
     * leaves BarcodePrinterType out entirely, which gives the not-configured case.
     */
    private fun pencetak(mode: String, printer: String? = "LABEL", pm: PrinterManager = getPrinterManager()) = BarcodeLabelPrinter(
        AntreanPrinter.pengaturanBaru(
            mapOf("barcode_printer_mode" to mode, "store_name" to "TOKO UJI") + (printer?.let { mapOf("BarcodePrinterType" to it) } ?: emptyMap())
        ),
        pm
    )

    /**
     * qty = 2 makes this one item produce two labels, and the TSPL test counts them.
     */
    private val kopi = BarcodePrintItem("8991001234", "KOPI SUSU", 12_500.0, qty = 2)

    @Test
    fun `TSPL satu blok SIZE-GAP-CLS-BITMAP-PRINT per label`() {
        kosongkan("LABEL")
        val p = pencetak("TSPL")
        val spec = p.getDefaultLabelSpec()
        assertEquals(2, p.printBarcodeItems(listOf(kopi)))
        val s = String(tunggu("LABEL"), Charsets.ISO_8859_1)
        // The SIZE width is the full row across all columns, not the width of one label.
        assertTrue(s.startsWith("SIZE ${spec.totalWidthMm} mm,${spec.heightMm} mm\r\nGAP "))
        // Bytes per bitmap row round up to whole bytes, e.g. 1920 px gives (1920 + 7) / 8 = 240.
        assertEquals(2, Regex("CLS\r\nBITMAP 0,0,${(spec.totalWidthPx + 7) / 8},\\d+,0,").findAll(s).count())
        assertEquals(2, Regex("\r\nPRINT 1,1\r\n").findAll(s).count())
        // BITMAP TSPL: bit 0 = titik hitam.
        val bitmap = Regex("BITMAP 0,0,(\\d+),(\\d+),0,").find(s)!!
        val (w, h) = bitmap.destructured
        // Pixel data starts right after the comma that closes the BITMAP header, so decoding
        // begins at bitmap.range.last + 1.
        assertEquals("8991001234", bacaBarcode(s.substring(bitmap.range.last + 1).toByteArray(Charsets.ISO_8859_1), w.toInt(), h.toInt()) { !it })
    }

    @Test
    fun `SBPL dibungkus STX ESC perintah ETX`() {
        kosongkan("LABEL")
        pencetak("SBPL").printLabelsFromBarang("8991001234", "KOPI SUSU", 12_500.0)
        val s = String(tunggu("LABEL"), Charsets.ISO_8859_1)
        assertTrue(s.startsWith("\u0002\u001bA\u0003\u0002\u001bA1"))
        assertContains(s, "\u0002\u001bQ1\u0003")
        assertTrue(s.endsWith("\u0002\u001bZ\u0003"))
    }

    @Test
    fun `RAW mengirim raster GS v 0 apa adanya`() {
        kosongkan("LABEL")
        val p = pencetak("RAW")
        p.printLabelsFromBarangList(listOf(Triple("8991001234", "KOPI SUSU", 12_500.0)), storeName = "CABANG 2")
        val b = tunggu("LABEL")
        val spec = p.getDefaultLabelSpec()
        assertEquals(listOf(0x1D, 'v'.code, '0'.code), b.take(3).map { it.toInt() })
        // The total size is the 8-byte header plus one byte-aligned row for each dot of label
        // height.
        assertEquals(8 + (spec.totalWidthPx + 7) / 8 * spec.heightPx, b.size)
        // GS v 0: bit 1 = titik hitam.
        assertEquals("8991001234", bacaBarcode(b.copyOfRange(8, b.size), (spec.totalWidthPx + 7) / 8, spec.heightPx) { it })
    }

    @Test
    fun `DRIVER mencetak gambar label lewat driver`() {
        kosongkan("LABEL")
        val p = pencetak("DRIVER")
        assertTrue(p.printLabels(listOf(LabelItem("KOPI SUSU", "8991001234", "Rp12.500", true))))
        val ps = teks(tunggu("LABEL"))
        assertTrue(ps.startsWith("%!PS"))
        // Halaman seukuran label (poin), bukan kertas bawaan driver.
        val spec = p.getDefaultLabelSpec()
        val (w, h) = Regex("/PageSize \\[([\\d.]+) ([\\d.]+)]").find(ps)!!.destructured
        // Millimetres convert to points at 72 per 25.4 mm, and the 0.5 point tolerance absorbs
        // rounding.
        assertEquals(spec.totalWidthMm * 72 / 25.4, w.toDouble(), 0.5)
        assertEquals(spec.heightMm * 72 / 25.4, h.toDouble(), 0.5)
    }

    /** Baca barcode dari bitmap 1 bit per titik; [hitam] menentukan bit mana yang titik hitam. */
    private fun bacaBarcode(data: ByteArray, lebarByte: Int, tinggi: Int, hitam: (Boolean) -> Boolean): String {
        // The image is as wide as the byte-padded row, so up to 7 padding bits show up as extra
        // pixels on the right.
        val lebar = lebarByte * 8
        val px = IntArray(lebar * tinggi) { i ->
            val bit = (data[i / lebar * lebarByte + i % lebar / 8].toInt() shr (7 - i % 8)) and 1 == 1
            // Black is opaque 0xFF000000 and white is -1 (0xFFFFFFFF), so the luminance source
            // gets full contrast.
            if (hitam(bit)) 0xFF000000.toInt() else -1
        }
        val gambar = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(lebar, tinggi, px)))
        // decode throws when it finds no barcode, which fails the test instead of returning an
        // empty text.
        return MultiFormatReader().decode(gambar, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }

    @Test
    fun `pratinjau PNG memuat toko nama batang kode dan harga`() {
        val spec = LabelSpec.from(LabelSize.DEFAULT)
        fun gambar(harga: String, toko: String = "TOKO UJI") =
            ImageIO.read(ByteArrayInputStream(BarcodeLabelGenerator.renderPreviewPng("KOPI SUSU", "8991001234", harga, toko, spec)))
        val img = gambar("Rp12.500")
        // The preview shows a single label, so its size follows widthPx, not totalWidthPx.
        assertEquals(spec.widthPx to spec.heightPx, img.width to img.height)
        fun gelap(x: Int, y: Int) = (img.getRGB(x, y) and 0xFF) < 128
        // Batang: baris dengan pergantian hitam-putih terbanyak.
        val pergantian = (0 until img.height).maxOf { y -> (1 until img.width).count { x -> gelap(x, y) != gelap(x - 1, y) } }
        assertTrue(pergantian >= 30, "batang barcode: $pergantian")
        fun beda(a: java.awt.image.BufferedImage, b: java.awt.image.BufferedImage) =
            (0 until a.height).any { y -> (0 until a.width).any { x -> a.getRGB(x, y) != b.getRGB(x, y) } }
        // Blanking the price, and then the store name, must change at least one pixel, which
        // proves each one is drawn.
        assertTrue(beda(img, gambar("")), "harga tergambar")
        assertTrue(beda(img, gambar("Rp12.500", toko = "")), "toko tergambar")
        val baris = LabelSpec.from(LabelSize.SMALL_33x15_TRIPLE)
        val row = ImageIO.read(ByteArrayInputStream(BarcodeLabelGenerator.renderRowPng(List(3) { LabelItem("A", "123", "", false) }, "T", baris)))
        // A row of three labels may be up to 2 px wider per gap between columns, so 3 columns
        // allow up to totalWidthPx + 4.
        assertTrue(row.width in baris.totalWidthPx..baris.totalWidthPx + 2 * (baris.columnsPerRow - 1), "3 label sebaris: ${row.width}")
    }

    @Test
    fun `printer belum diatur atau tidak ditemukan`() {
        kosongkan("LABEL")
        val kosong = pencetak("TSPL", printer = null)
        assertEquals(0, kosong.printBarcodeItems(listOf(kopi)))
        assertEquals("Printer barcode belum diatur", kosong.lastError)
        val hilang = pencetak("TSPL", printer = "PRINTER-HILANG")
        assertFalse(hilang.printLabels(listOf(LabelItem("A", "1", "", false))))
        assertContains(hilang.lastError!!, "Printer 'PRINTER-HILANG' tidak ditemukan")
        // The message for a missing printer also names the LABEL queue that does exist.
        assertContains(hilang.lastError!!, "LABEL")
        // Neither failure may leave a job in the queue.
        assertTrue(tanpaJob("LABEL"))
    }

    @Test
    fun `byte mentah ditolak lalu label dicetak ulang lewat driver`() {
        kosongkan("LABEL")
        // PrinterTolakRaw makes the raw-byte path fail, so printLabels has to take the driver
        // path, and success leaves lastError null.
        val p = pencetak("TSPL", pm = PrinterTolakRaw())
        assertTrue(p.printLabels(listOf(LabelItem("KOPI SUSU", "8991001234", "Rp12.500", true))))
        assertTrue(teks(tunggu("LABEL")).startsWith("%!PS"), "fallback driver sampai sebagai PostScript")
        assertEquals(null, p.lastError)

        // Printer yang menolak semua job: kedua jalur gagal, alasannya digabung.
        kosongkan("TOLAK")
        val tolak = pencetak("TSPL", printer = "TOLAK")
        assertFalse(tolak.printLabels(listOf(LabelItem("KOPI SUSU", "8991001234", "", false))))
        // The TOLAK queue rejects every job, so the driver failure and the raw rejection are
        // joined in one message.
        assertContains(tolak.lastError!!, "Cetak lewat driver 'TOLAK' gagal: PrinterException")
        assertContains(tolak.lastError!!, "byte mentah juga ditolak: PrintException: Printer is not accepting job.")
        assertTrue(tanpaJob("TOLAK"))
    }

    @Test
    fun `label harga ESC-POS satu batch dengan potong kertas dan pratinjau yang sama`() {
        kosongkan("LABEL")
        val set = AntreanPrinter.pengaturanBaru(mapOf("price_label_printer" to "LABEL", "price_label_paper_mm" to "58", "store_name" to "TOKO UJI"))
        val p = PriceLabelPrinter(set)
        val items = listOf(PriceLabelItem("MINYAK GORENG 2L", 35_000.0, "8990001"), PriceLabelItem("GULA 1KG", 17_500.0, "8990002", qty = 2))
        assertTrue(p.cetak(items))
        val b = tunggu("LABEL")
        val s = String(b, Charsets.ISO_8859_1)
        // Each unit of qty prints its own label, so the name appears twice.
        assertEquals(2, Regex("GULA 1KG").findAll(s).count(), "qty 2 = dua label")
        assertEquals(listOf(0x1D, 'V'.code, 0), b.takeLast(3).map { it.toInt() }, "potong kertas di akhir")
        val pratinjau = p.pratinjau(items)
        assertEquals(2, pratinjau.size)
        // Every preview line, trimmed, must appear in the printed bytes, which keeps the preview
        // and the real output in step.
        for (baris in pratinjau.flatMap { it.lines() }) assertContains(s, baris.trim())
        assertNotEquals(s.indexOf("MINYAK"), -1)
        assertTrue(s.indexOf("MINYAK") < s.indexOf("GULA"))

        val tanpa = PriceLabelPrinter(AntreanPrinter.pengaturanBaru())
        assertFalse(tanpa.cetak(items))
        // Empty settings make cetak return false and set this message.
        assertEquals("Printer label harga belum diatur (atur di Pengaturan → Printer)", tanpa.lastError)
    }
}
