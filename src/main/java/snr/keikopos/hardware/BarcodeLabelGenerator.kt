package snr.keikopos.hardware

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Generator label barcode dalam mode raster bitmap (GS v 0).
 *
 * Cara kerja:
 * 1. Render label (barcode + teks) ke BufferedImage binary
 * 2. Konversi ke data raster GS v 0
 * 3. Bytes hasilnya siap dikirim ke printer
 */
object BarcodeLabelGenerator {
    private const val MIN_BAR_WIDTH = 2       // lebar minimum satu bar (dot)
    private const val QUIET_ZONE = 12         // margin putih kiri-kanan (dot)
    private const val BARCODE_HEIGHT_FRACTION = 0.45f

    // ==================== PUBLIC API ====================

    /**
     * Generate raster bitmap (GS v 0) untuk 1 label.
     */
    fun generateSingleLabel(
        productName: String,
        barcodeCode: String,
        price: String,
        storeName: String = "",
        spec: LabelSpec = LabelSpec.from(LabelSize.DEFAULT)
    ): ByteArray {
        val image = renderLabel(productName, barcodeCode, price, storeName, spec)
        return convertImageToRasterBytes(image)
    }

    /**
     * Generate raster bitmap (GS v 0) untuk beberapa label sekaligus.
     *
     * - columnsPerRow == 1 → 1 label portrait berulang ke bawah (atas-bawah)
     * - columnsPerRow >= 2 → label horizontal berulang di sepanjang kertas
     */
    fun generateMultiLabel(
        items: List<LabelItem>,
        storeName: String = "",
        spec: LabelSpec = LabelSpec.from(LabelSize.DEFAULT)
    ): ByteArray {
        // An empty list returns no bytes at all, not even a header.
        if (items.isEmpty()) return ByteArray(0)

        val cols = spec.columnsPerRow

        if (cols <= 1) {
            // 1 kolom: cetak satu label setelah yang lain (portrait stack)
            val baos = ByteArrayOutputStream()
            for (item in items) {
                val labelBytes = generateSingleLabel(
                    item.productName,
                    item.barcodeCode,
                    if (item.showPrice) item.price else "",
                    storeName,
                    spec
                )
                baos.write(labelBytes)
            }
            return baos.toByteArray()
        }

        // Multi-kolom: bagi items per row, render tiap row sebagai BufferedImage,
        // lalu konversi ke raw bytes dan gabungkan
        val baos = ByteArrayOutputStream()
        // The last row may have fewer items than cols; the row image keeps the full width and the
        // unused slots stay white.
        val rows = items.chunked(cols)

        for (rowItems in rows) {
            val rowImage = renderLabelRow(rowItems, storeName, spec, cols)
            // Every row becomes its own GS v 0 command, so the output is a sequence of images
            // stacked vertically.
            val rowBytes = convertImageToRasterBytes(rowImage)
            baos.write(rowBytes)
        }

        return baos.toByteArray()
    }

    // ==================== RENDER ====================

    /**
     * Render satu label menjadi BufferedImage (binary 1-bit).
     */
    private fun renderLabel(
        productName: String,
        barcodeCode: String,
        price: String,
        storeName: String,
        spec: LabelSpec
    ): BufferedImage {
        val w = spec.widthPx
        val h = spec.heightPx
        val l = spec.layout

        val image = BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY)
        val g = image.createGraphics()

        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)

        g.color = Color.BLACK

        val nameFont = Font(Font.SANS_SERIF, Font.BOLD, l.nameFontSize)
        val codeFont = Font(Font.SANS_SERIF, Font.PLAIN, l.codeFontSize)
        val priceFont = Font(Font.SANS_SERIF, Font.BOLD, l.priceFontSize)
        val storeFont = Font(Font.SANS_SERIF, Font.PLAIN, l.storeFontSize)

        // The 2-dot top margin is added before storeYOffset.
        var y = 2 + l.storeYOffset

        // --- Store name ---
        if (l.showStore && storeName.isNotBlank()) {
            g.font = storeFont
            drawCentered(g, storeName, y + g.fontMetrics.ascent, w)
            y += g.fontMetrics.height + 1
        }

        // --- Product name ---
        if (l.showName) {
            g.font = nameFont
            val maxTextWidth = w - QUIET_ZONE * 2
            var displayName = productName
            val fmName = g.fontMetrics
            // Characters are dropped until the name fits between the quiet zones; an empty name
            // exits immediately.
            while (fmName.stringWidth(displayName) > maxTextWidth) {
                displayName = displayName.dropLast(1)
            }
            if (displayName != productName) {
                // Sisakan ruang untuk penanda ".." di akhir nama
                while (fmName.stringWidth(displayName + "..") > maxTextWidth && displayName.length > 1) {
                    displayName = displayName.dropLast(1)
                }
                displayName += ".."
            }

            y += fmName.ascent
            drawCentered(g, displayName, y + l.nameYOffset, w)
            // The name offset only moves the drawn text; the cursor advances by the ascent plus 2
            // regardless of nameYOffset.
            y += 2
        }

        // --- Barcode bars ---
        if (l.showBarcode) {
            val bottomTextHeight = bottomZoneHeight(l, price)
            val barcodeStartY = y + l.barcodeYOffset
            val remainingHeight = h - barcodeStartY - bottomTextHeight
            // Bars are at least 22 dots tall even when the space left is smaller, so on short
            // labels they can overlap the bottom text.
            val barcodeHeight = maxOf(
                22,
                remainingHeight.coerceAtMost(h * l.barcodeHeightPct / 100)
            )
            val barcodeBits = encodeCode128(barcodeCode)
            drawBarcode(g, barcodeBits, barcodeStartY, barcodeHeight, w)
        }

        // --- Bottom: kode & harga ---
        if (l.kodeDiBawahHarga) {
            var baseline = h - l.bottomGap
            if (l.showCode) {
                g.font = codeFont
                drawCentered(g, barcodeCode, baseline, w)
                // In stacked mode the code sits on the bottom baseline and the price is drawn one
                // code line height plus 2 dots above it.
                baseline -= g.fontMetrics.height + 2
            }
            if (l.showPrice && price.isNotBlank()) {
                g.font = priceFont
                drawCentered(g, price, baseline, w)
            }
        } else {
            val textY = h - l.bottomGap
            if (l.showCode) {
                g.font = codeFont
                g.drawString(barcodeCode, QUIET_ZONE, textY)
            }
            if (l.showPrice && price.isNotBlank()) {
                g.font = priceFont
                val fm = g.fontMetrics
                val priceX = w - fm.stringWidth(price) - QUIET_ZONE
                g.drawString(price, priceX, textY)
            }
        }

        g.dispose()
        return image
    }

    /** Tinggi zona teks bawah (kode/harga) untuk kalkulasi tinggi bar barcode */
    private fun bottomZoneHeight(l: LabelLayoutSettings, price: String): Int {
        return if (l.kodeDiBawahHarga) {
            // Each text line reserves its font size plus 2 dots; bottomGap is added once for the
            // whole zone.
            val tinggiHarga = if (l.showPrice && price.isNotBlank()) l.priceFontSize + 2 else 0
            val tinggiKode = if (l.showCode) l.codeFontSize + 2 else 0
            tinggiHarga + tinggiKode + l.bottomGap
        } else {
            // When shown side by side the zone height depends on whichever text is tallest in use:
            // price font plus 8, otherwise code font plus 4.
            if (l.showPrice && price.isNotBlank()) l.priceFontSize + 8 else l.codeFontSize + 4
        }
    }

    private fun truncateText(text: String, maxChars: Int): String = text

    private fun drawCentered(g: Graphics2D, text: String, y: Int, labelWidth: Int) {
        val fm = g.fontMetrics
        // x is clamped to 0 so text wider than the label starts at the left edge instead of a
        // negative position.
        val x = (labelWidth - fm.stringWidth(text)) / 2
        g.drawString(text, maxOf(x, 0), y)
    }

    // ==================== CODE128 ENCODER ====================

    /**
     * Encode string menjadi Code128B bar widths untuk generate bitmap.
     * Lebar bar dalam satuan "modules".
     */
    private fun encodeCode128(input: String): List<Int> {
        // Input kosong: kembalikan pola tetap enam modul selebar 2
        if (input.isEmpty()) return listOf(2, 2, 2, 2, 2, 2)

        // Map karakter ke pattern Code128B
        val patterns = mapOf(
            ' ' to "212222", '!' to "222122", '"' to "222221", '#' to "121223",
            '$' to "121322", '%' to "131222", '&' to "122213", '\'' to "122312",
            '(' to "132212", ')' to "221213", '*' to "221312", '+' to "231212",
            ',' to "112232", '-' to "122132", '.' to "122231", '/' to "113222",
            '0' to "123122", '1' to "123221", '2' to "223211", '3' to "221132",
            '4' to "221231", '5' to "213212", '6' to "223112", '7' to "312131",
            '8' to "311222", '9' to "321122", ':' to "321221", ';' to "312212",
            '<' to "322112", '=' to "322211", '>' to "212123", '?' to "212321",
            '@' to "232121", 'A' to "111323", 'B' to "131123", 'C' to "131321",
            'D' to "112313", 'E' to "132113", 'F' to "132311", 'G' to "211313",
            'H' to "231113", 'I' to "231311", 'J' to "112133", 'K' to "112331",
            'L' to "132131", 'M' to "113123", 'N' to "113321", 'O' to "133121",
            'P' to "313121", 'Q' to "211331", 'R' to "231131", 'S' to "213113",
            'T' to "213311", 'U' to "213131", 'V' to "311123", 'W' to "311321",
            'X' to "331121", 'Y' to "312113", 'Z' to "312311", '[' to "332111",
            '\\' to "314111", ']' to "221411", '^' to "431111", '_' to "111224",
            '`' to "111422", 'a' to "121124", 'b' to "121421", 'c' to "141122",
            'd' to "141221", 'e' to "112214", 'f' to "112412", 'g' to "122114",
            'h' to "122411", 'i' to "142112", 'j' to "142211", 'k' to "241211",
            'l' to "221114", 'm' to "413111", 'n' to "241112", 'o' to "134111",
            'p' to "111242", 'q' to "121142", 'r' to "121241", 's' to "114212",
            't' to "124112", 'u' to "124211", 'v' to "411212", 'w' to "421112",
            'x' to "421211", 'y' to "212141", 'z' to "214121", '{' to "412121",
            '|' to "111143", '}' to "111341", '~' to "131141"
        )

        val startPattern = "211214" // Code128B start (value 104)
        val stopPattern  = "2331112"

        val widths = mutableListOf<Int>()                          // all module widths (bars + spaces)
        startPattern.forEach { widths.add(it - '0') }

        var checkSum = 104 // Code128B start value
        input.forEachIndexed { idx, ch ->
            val pat = patterns[ch] ?: patterns[' ']!!
            // The checksum value is the character code minus 32, which matches the Code128B value
            // table; characters outside 32..126 weigh 0 here while being drawn as a space.
            val charValue = if (ch.code >= 32 && ch.code < 127) ch.code - 32 else 0
            // Weights start at 1 for the first data character; the start value 104 carries weight
            // 1 as the initial sum. For "A": 104 + 33*1 = 137, and 137 % 103 = 34.
            checkSum += charValue * (idx + 1)
            pat.forEach { widths.add(it - '0') }
        }

        // The result is always 0..102, so getOrNull on the 103-entry table never returns null
        // here.
        val checkDigit = checkSum % 103
        val checkPat = getPatternForValue(checkDigit)
        checkPat?.forEach { widths.add(it - '0') }

        stopPattern.forEach { widths.add(it - '0') }

        return widths
    }

    private fun getPatternForValue(value: Int): String? {
        // Simplified: use value index directly mapped to pattern array
        val patterns = listOf(
            "212222","222122","222221","121223","121322","131222","122213","122312",
            "132212","221213","221312","231212","112232","122132","122231","113222",
            "123122","123221","223211","221132","221231","213212","223112","312131",
            "311222","321122","321221","312212","322112","322211","212123","212321",
            "232121","111323","131123","131321","112313","132113","132311","211313",
            "231113","231311","112133","112331","132131","113123","113321","133121",
            "313121","211331","231131","213113","213311","213131","311123","311321",
            "331121","312113","312311","332111","314111","221411","431111","111224",
            "111422","121124","121421","141122","141221","112214","112412","122114",
            "122411","142112","142211","241211","221114","413111","241112","134111",
            "111242","121142","121241","114212","124112","124211","411212","421112",
            "421211","212141","214121","412121","111143","111341","131141","114113",
            "114311","411113","411311","113141","114131","311141","411131"
        )
        return patterns.getOrNull(value)
    }

    // ==================== BITMAP DRAW ====================

    /**
     * Gambar bars barcode ke Graphics2D.
     */
    private fun drawBarcode(g: Graphics2D, barWidths: List<Int>, startY: Int, height: Int, labelWidth: Int) {
        if (barWidths.isEmpty()) return

        // Scale mendatar agar barcode muat dalam label (dikurangi dua quiet zone)
        val totalModules = barWidths.sum()
        val availableWidth = labelWidth - QUIET_ZONE * 2
        // Integer division floors the module width, so the barcode can be narrower than the space
        // available; at least 1 dot per module is kept, so a long code can overflow past the right
        // quiet zone.
        val scaledBarWidth = maxOf(1, availableWidth / totalModules)
        val actualTotalWidth = totalModules * scaledBarWidth
        // Leftover dots from the floor are split on both sides. For example, a 400-dot label gives
        // 376 available; with 101 modules that is 3 dots each, 303 wide, so x starts at 12 + 36 =
        // 48.
        var x = QUIET_ZONE + (labelWidth - QUIET_ZONE * 2 - actualTotalWidth) / 2 // center

        barWidths.forEachIndexed { idx, modules ->
            val w = modules * scaledBarWidth
            // Widths alternate bar, space starting with a bar, because every pattern and the stop
            // pattern begin with a bar and each six-element symbol keeps the parity even.
            if (idx % 2 == 0) {
                // genap = bar hitam
                g.fillRect(x, startY, w, height)
            }
            // ganjil = space putih (skip)
            x += w
        }
    }

    /**
     * Render beberapa label berjejer horizontal sebagai satu BufferedImage.
     * Digunakan untuk multi-kolom printing.
     */
    private fun renderLabelRow(
        items: List<LabelItem>,
        storeName: String,
        spec: LabelSpec,
        cols: Int
    ): BufferedImage {
        val singleW = spec.widthPx
        val h = spec.heightPx
        val gapPx = 2  // gap kecil antar label
        // Row width includes a 2-dot gap between adjacent labels; for example 3 columns of 200
        // dots give 604.
        val fullW = singleW * cols + gapPx * (cols - 1)

        val image = BufferedImage(fullW, h, BufferedImage.TYPE_BYTE_BINARY)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, fullW, h)

        items.forEachIndexed { i, item ->
            val offsetX = i * (singleW + gapPx)
            // Render label satu per satu ke offsetX
            val subImage = renderLabel(
                item.productName,
                item.barcodeCode,
                if (item.showPrice) item.price else "",
                storeName,
                spec
            )
            // Each label is rendered separately and copied in, so its own quiet zones and
            // centering stay the same as in single mode.
            g.drawImage(subImage, offsetX, 0, null)

            // Gambarkan garis pemisah antar label (kecuali di akhir)
            if (i < items.size - 1) {
                // The separator line is drawn in the middle of the gap, one dot wide; on a binary
                // image light gray is mapped to black or white.
                val sepX = offsetX + singleW + gapPx / 2
                g.color = Color.LIGHT_GRAY
                g.fillRect(sepX, 0, 1, h)
                // The colour is reset to white after drawing the separator.
                g.color = Color.WHITE
            }
        }

        g.dispose()
        return image
    }

    /**
     * Render label (satu atau row) ke PNG — untuk preview di UI.
     */
    fun renderPreviewPng(
        productName: String,
        barcodeCode: String,
        price: String,
        storeName: String = "",
        spec: LabelSpec = LabelSpec.from(LabelSize.DEFAULT)
    ): ByteArray {
        if (spec.columnsPerRow > 1) {
            val items = (1..spec.columnsPerRow).map {
                // The preview repeats one product across every column so the row width matches a
                // real print.
                LabelItem(productName, barcodeCode, price, price.isNotBlank())
            }
            val rowImage = renderLabelRow(items, storeName, spec, spec.columnsPerRow)
            val baos = ByteArrayOutputStream()
            ImageIO.write(rowImage, "png", baos)
            return baos.toByteArray()
        }

        val image = renderLabel(productName, barcodeCode, price, storeName, spec)
        val baos = ByteArrayOutputStream()
        ImageIO.write(image, "png", baos)
        return baos.toByteArray()
    }

    /**
     * Render beberapa label berjejer horizontal ke PNG — untuk preview print 1 baris.
     */
    fun renderRowPng(
        items: List<LabelItem>,
        storeName: String,
        spec: LabelSpec = LabelSpec.from(LabelSize.DEFAULT)
    ): ByteArray {
        if (items.isEmpty()) return ByteArray(0)

        val image = if (spec.columnsPerRow <= 1) {
            val item = items.first()
            // With a single column only the first item is previewed; the rest are ignored.
            renderLabel(item.productName, item.barcodeCode, if (item.showPrice) item.price else "", storeName, spec)
        } else {
            renderLabelRow(items, storeName, spec, spec.columnsPerRow)
        }

        val baos = ByteArrayOutputStream()
        ImageIO.write(image, "png", baos)
        return baos.toByteArray()
    }

    // ==================== BITMAP TO RASTER (GS v 0) ====================

    /**
     * Konversi BufferedImage (binary) ke bytes raster GS v 0.
     */
    private fun convertImageToRasterBytes(image: BufferedImage): ByteArray {
        val width = image.width
        val height = image.height

        // Lebar dalam bytes: 8 pixel per byte
        val widthInBytes = (width + 7) / 8

        val baos = ByteArrayOutputStream()

        // Header: GS v 0 m xL xH yL yH
        baos.write(0x1D); baos.write('v'.code); baos.write('0'.code); baos.write(0)
        // Width and height go out little-endian as low byte then high byte, so widths up to 65535
        // bytes fit. A 203-pixel row gives widthInBytes 26, written as 26 then 0.
        baos.write(widthInBytes % 256); baos.write(widthInBytes / 256)
        baos.write(height % 256); baos.write(height / 256)

        // Data raster baris per baris, bit tertinggi = pixel paling kiri
        for (y in 0 until height) {
            for (xByte in 0 until widthInBytes) {
                var result = 0
                for (bit in 0 until 8) {
                    val x = xByte * 8 + bit
                    if (x < width) {
                        val argb = image.getRGB(x, y)
                        // Only the low byte (blue channel) is tested; in a TYPE_BYTE_BINARY image
                        // every pixel reads as pure black or pure white, so any threshold between
                        // 0 and 255 gives the same result.
                        val isBlack = (argb and 0xFF) < 128
                        // bit diset untuk pixel hitam: di GS v 0 bit 1 = titik dicetak
                        if (isBlack) {
                            result = result or (1 shl (7 - bit))
                        }
                    }
                }
                baos.write(result)
            }
        }

        return baos.toByteArray()
    }
}

/** DPI layar menurut AWT Toolkit. */
fun getScreenDpi(): Int = Toolkit.getDefaultToolkit().screenResolution
