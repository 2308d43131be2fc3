/*
 * Renders a sales receipt into a one-bit image sized to the paper width, then packs that image
 * into one ESC/POS GS v 0 raster command. generateRasterData first adds up a canvas height that
 * mirrors the drawing steps, then allocates the image. It draws the header, transaction, items,
 * totals, payment and footer sections from top to bottom while advancing a running baseline y, and
 * passes the finished image to convertImageToEscPos. The draw helpers share one Graphics2D, and
 * drawRightString measures text with whatever font is set on it, so g.font must be set before
 * right-aligned text is drawn.
 */
package snr.keikopos.hardware

import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDecimal
import snr.keikopos.models.JualDetailModel

object ReceiptImageGenerator {

    fun generateRasterData(
        storeName: String,
        address: String,
        phone: String,
        npwp: String,
        noTrx: String,
        customerNama: String,
        cartItems: List<JualDetailModel>,
        subtotal: Double,
        discAkhir: Double,
        grandTotal: Double,
        cash: Double,
        card: Double,
        kembali: Double,
        user: String,
        isReprint: Boolean,
        dateTimeStr: String,
        widthMm: Int,
        dpp: Double = 0.0,
        ppnRate: Double = 0.0,
        ppnAmount: Double = 0.0
    ): ByteArray {
        // Penentuan Lebar Gambar & Font
        // 58mm = 384px, 76mm = 512px, 80mm = 576px
        val widthPx = when {
            // The widths are checked from largest down, so 80 matches here before the 76 branch.
            // Any width below 76, such as 58, falls through to 384 px.
            widthMm >= 80 -> 576
            widthMm >= 76 -> 512
            else -> 384
        }

        // Karakter per baris (perkiraan untuk Monospaced)
        val dashCols = when {
            // These counts pair with the pixel widths above at 12, 12.8 and 12 px per column, so a
            // dash rule spans about the full width.
            widthMm >= 80 -> 48
            widthMm >= 76 -> 40
            else -> 32
        }

        val fontSize = 20
        val font = Font(Font.MONOSPACED, Font.PLAIN, fontSize)
        // The bold font is 28 pt and the small font is 16 pt.
        val boldFont = Font(Font.MONOSPACED, Font.BOLD, fontSize + 8)
        val smallFont = Font(Font.MONOSPACED, Font.PLAIN, fontSize - 4)

        // 1. Hitung Tinggi Gambar secara Dinamis
        val lineSpacing = 30
        // currentY only measures the canvas height. Drawing later restarts from 0 with a separate
        // y.
        var currentY = 0

        currentY += 40 // Margin Atas

        // Header
        currentY += 40 // Store Name
        if (address.isNotBlank()) currentY += lineSpacing
        if (phone.isNotBlank()) currentY += lineSpacing
        if (npwp.isNotBlank()) currentY += lineSpacing // NPWP
        currentY += 20 // Garis

        // Transaksi
        currentY += lineSpacing * 2
        currentY += 20 // Garis

        // Items
        for (item in cartItems) {
            currentY += lineSpacing // Nama
            currentY += lineSpacing // Qty
            // This reserves a row only when the item has a positive discount, the same test the
            // drawing loop uses.
            if ((item.subDiscount ?: 0.0) > 0) currentY += lineSpacing // Disc
        }
        currentY += 20 // Garis

        // Totals
        currentY += lineSpacing * 6 // Subtotal, DiscAkhir, DPP, PPN, GrandTotal (+ extra space)

        // Payment
        currentY += 20 // Garis
        // Three rows are reserved even when the cash or card lines are skipped, and any unused
        // rows stay white.
        currentY += lineSpacing * 3 // Tunai, Non, Kembali

        // Footer
        currentY += 60

        // 2. Gambar pada BufferedImage
        val image = BufferedImage(widthPx, currentY, BufferedImage.TYPE_BYTE_BINARY)
        val g = image.createGraphics()

        // Background Putih
        g.color = Color.WHITE
        // Filling the canvas white makes every undrawn pixel convert to a 0 bit (no dot) in
        // convertImageToEscPos.
        g.fillRect(0, 0, widthPx, currentY)

        var y = 0

        g.color = Color.BLACK

        // --- HEADER ---
        y = 40
        g.font = boldFont
        // drawString treats y as the text baseline, so the first line at y = 40 has its glyphs
        // rising above that point.
        drawCenteredString(g, storeName, widthPx, y, boldFont); y += 40
        g.font = font
        if (address.isNotBlank()) { drawCenteredString(g, address, widthPx, y, font); y += lineSpacing }
        if (phone.isNotBlank()) { drawCenteredString(g, phone, widthPx, y, font); y += lineSpacing }
        if (npwp.isNotBlank()) { drawCenteredString(g, "NPWP: $npwp", widthPx, y, font); y += lineSpacing }

        g.font = font
        // Gambar garis awal (batas kiri)
        drawLeftString(g, "-".repeat(dashCols), y); y += 20

        // --- TRANSAKSI ---
        drawLeftString(g, "NO. TRX: $noTrx", y); y += lineSpacing
        drawLeftString(g, "MEMBER : $customerNama", y); y += lineSpacing
        // Gambar garis transaksi (batas kiri)
        drawLeftString(g, "-".repeat(dashCols), y); y += 20

        // --- ITEMS ---
        for (item in cartItems) {
            val namaBarang = item.namaBarang ?: ""
            drawLeftString(g, namaBarang, y); y += lineSpacing

            // A null qty or harga is treated as 0.0 before the line is formatted.
            val tampilNota = qtyDanHargaBarisNota(item.qty ?: 0.0, item.konversi, item.harga ?: 0.0)
            val qtyStr = "${formatDecimal(tampilNota.qty)} ${item.satuan ?: ""}"
            val hargaStr = formatCurrency(tampilNota.harga)
            val subtotalStr = formatCurrency(item.subTotal ?: 0.0)

            // Qty x Harga di sebelah kiri
            val line = "  $qtyStr x $hargaStr"
            drawLeftString(g, line, y)
            // Subtotal di sebelah kanan
            drawRightString(g, subtotalStr, widthPx, y)
            y += lineSpacing

            if ((item.subDiscount ?: 0.0) > 0) {
                val discStr = "(-${formatCurrency(item.subDiscount ?: 0.0)})"
                drawLeftString(g, "    Potongan", y)
                drawRightString(g, discStr, widthPx, y)
                y += lineSpacing
            }
        }
        drawLeftString(g, "-".repeat(dashCols), y); y += 20 // Garis

        // --- TOTALS ---
        drawSummaryLine(g, "SUBTOTAL", formatCurrency(subtotal), widthPx, y); y += lineSpacing

        // A zero or negative discAkhir prints no line.
        if (discAkhir > 0) {
            drawSummaryLine(g, "DISC AKHIR", "-${formatCurrency(discAkhir)}", widthPx, y); y += lineSpacing
        }

        if (ppnAmount > 0) {
            drawSummaryLine(g, "DPP", formatCurrency(dpp), widthPx, y); y += lineSpacing
            // toInt truncates the rate, so 11.5 prints as "PPN 11%".
            drawSummaryLine(g, "PPN ${ppnRate.toInt()}%", formatCurrency(ppnAmount), widthPx, y); y += lineSpacing
        }

        // The bold font is set before drawSummaryLine so that the right-aligned total is measured
        // with bold metrics.
        g.font = boldFont
        if (ppnAmount > 0) {
            drawSummaryLine(g, "TOTAL BAYAR", formatCurrency(grandTotal), widthPx, y)
        } else {
            drawSummaryLine(g, "GRAND TOTAL", formatCurrency(grandTotal), widthPx, y)
        }
        g.font = font
        y += lineSpacing

        // --- PAYMENT ---
        if (cash > 0) { drawSummaryLine(g, "TUNAI", formatCurrency(cash), widthPx, y); y += lineSpacing }
        if (card > 0) { drawSummaryLine(g, "NON TUNAI", formatCurrency(card), widthPx, y); y += lineSpacing }
        // A negative kembali means the customer underpaid. For example, -5000 prints "KURANG" with
        // 5000.
        drawSummaryLine(g, if (kembali >= 0) "KEMBALI" else "KURANG", formatCurrency(Math.abs(kembali)), widthPx, y); y += lineSpacing

        drawLeftString(g, "-".repeat(dashCols), y); y += 20 // Garis

        // --- FOOTER ---
        g.font = smallFont
        drawCenteredString(g, "$dateTimeStr  $user", widthPx, y, smallFont); y += lineSpacing
        if (isReprint) {
            drawCenteredString(g, "** REPRINT **", widthPx, y, smallFont); y += lineSpacing
        }
        drawCenteredString(g, "Terima Kasih Atas Kunjungan Anda", widthPx, y, smallFont)

        // The graphics context is released before the pixels are read back.
        g.dispose()

        // 3. Konversi Gambar ke Format Raster ESC/POS
        return convertImageToEscPos(image)
    }

    private fun drawCenteredString(g: Graphics2D, text: String, width: Int, y: Int, font: Font) {
        val fm: FontMetrics = g.getFontMetrics(font)
        // Text wider than the canvas gives a negative x, and its left part is clipped.
        val x = (width - fm.stringWidth(text)) / 2
        // The font is left set on g, so later drawLeftString and drawRightString calls use it.
        g.font = font
        g.drawString(text, x, y)
    }

    private fun drawLeftString(g: Graphics2D, text: String, y: Int) {
        g.drawString(text, 0, y)
    }

    private fun drawRightString(g: Graphics2D, text: String, width: Int, y: Int) {
        val fm: FontMetrics = g.fontMetrics
        // The string ends flush with the right edge. Text wider than width starts at a negative x.
        val x = width - fm.stringWidth(text)
        g.drawString(text, x, y)
    }

    private fun drawSummaryLine(g: Graphics2D, label: String, value: String, width: Int, y: Int) {
        drawLeftString(g, label, y)
        drawRightString(g, value, width, y)
    }

    private fun convertImageToEscPos(image: BufferedImage): ByteArray {
        val width = image.width
        val height = image.height
        // The width is rounded up to whole bytes, for example 576 to 72 and 385 to 49.
        val widthInBytes = (width + 7) / 8
        val stream = ByteArrayOutputStream()

        // Format GS v 0 m xL xH yL yH Data
        stream.write(0x1D) // GS
        stream.write(0x76) // v
        stream.write(0x30) // 0
        stream.write(0x00) // m=0 (normal density)

        // xL xH (Number of data bytes per line)
        stream.write(widthInBytes % 256)
        stream.write(widthInBytes / 256)

        // yL yH (Number of lines)
        stream.write(height % 256)
        stream.write(height / 256)

        // Pixels are emitted row by row, with each byte covering 8 horizontal pixels.
        for (y in 0 until height) {
            for (xByte in 0 until widthInBytes) {
                var b: Int = 0
                for (bit in 0 until 8) {
                    val x = xByte * 8 + bit
                    // Bits past the image width stay 0, which pads the last byte of each row.
                    if (x < width) {
                        val rgb = image.getRGB(x, y)
                        val color = Color(rgb)
                        // White averages to 255 and leaves the bit clear, while black averages to
                        // 0 and sets it.
                        val gray = (color.red + color.green + color.blue) / 3
                        if (gray < 128) { // Anggap hitam jika gelap
                            // The leftmost pixel of each group goes into the most significant bit.
                            b = b or (1 shl (7 - bit))
                        }
                    }
                }
                stream.write(b)
            }
        }

        return stream.toByteArray()
    }
}
