/*
 * Checks formatting helpers that need no printer: gondola label templates, custom label sizing and
 * its key round trip, 2 x 20 pole display text, and ESC/POS command bytes.
 */
package snr.keikopos.hardware

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AturanLabelDanPoleTest {
    @Test
    fun templateGondola() {
        val harga = GondolaLabelTemplate.harga(LabelSize.LARGE_60x40)
        assertEquals(34, harga.priceFontSize)
        assertFalse(harga.showBarcode)
        val barcode = GondolaLabelTemplate.barcodeCustom(40)
        assertTrue(barcode.showBarcode)
        assertEquals(LabelLayoutSettings.defaultForCustom(40).priceFontSize, barcode.priceFontSize)
    }

    @Test
    fun labelCustomDibatasiDanKuncinyaBisaDibaca() {
        // Out-of-range inputs are clamped: width 100 becomes 80, height 5 becomes 10 and 4 columns
        // become 3. 640 px over 80 mm is 8 px per mm, and the full row is 640 × 3 = 1920.
        val spec = LabelSpec.custom(100, 5, 4)
        assertEquals("custom_80x10_c3", spec.sizeKey)
        assertEquals(640, spec.widthPx)
        assertEquals(1920, spec.totalWidthPx)
        assertEquals(Triple(80, 10, 3), LabelSpec.parseCustomKey(spec.sizeKey))
        // A fixed-size label key is not a custom key, so parsing it yields null.
        assertNull(LabelSpec.parseCustomKey(LabelSize.DEFAULT.label))
        assertEquals(LabelSize.MEDIUM_50x30.label, LabelSpec.from(LabelSize.MEDIUM_50x30).sizeKey)
    }

    @Test
    fun teksPoleDua20Kolom() {
        // The name is cut to its first 20 characters, and the quantity-price line is right-aligned
        // to 20 columns.
        assertEquals("Indomie Goreng Spesi\n" + "2x3.500=7.000".padStart(20), PoleFormat.item("Indomie Goreng Spesial Jumbo", "2x", "3.500", "7.000"))
        // The 22-character line "10x1.234.567=1.234.567" keeps only its last 20 characters.
        assertEquals("x1.234.567=1.234.567", PoleFormat.item("A", "10x", "1.234.567", "1.234.567").lines()[1])
        // Trailing spaces are trimmed, and the 9-character name gets (20 − 9) / 2 = 5 leading
        // spaces, with no trailing padding.
        assertEquals("SELAMAT DATANG\n     Toko Maju", PoleFormat.selamatDatang("Toko Maju  "))
        assertEquals("TOTAL\n12.000", PoleFormat.status("TOTAL", "12.000"))
    }

    @Test
    fun perintahEscPos() {
        assertContentEquals(byteArrayOf(0x1B, 0x21, 0x31), EscPosText.ukuran(fontB = true, dobelTinggi = true, dobelLebar = true))
        assertContentEquals(byteArrayOf(0x1D, 0x21, 0x12), EscPosText.ukuranGs(2, 3))
        // Out-of-range arguments are capped: alignment 9 becomes 2, and a feed of 400 lines
        // becomes 255.
        assertContentEquals(byteArrayOf(0x1B, 0x61, 2), EscPosText.rata(9))
        assertContentEquals(byteArrayOf(0x1B, 0x64, 0xFF.toByte()), EscPosText.majuBaris(400))
        assertContentEquals(
            byteArrayOf(0x1B, 0x21, 0, 0x1D, 0x21, 0, 0x1B, 0x61, 0, 0x1B, 0x2D, 0),
            EscPosText.reset()
        )
    }
}
