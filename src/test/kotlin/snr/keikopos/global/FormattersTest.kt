package snr.keikopos.global

import kotlin.test.Test
import kotlin.test.assertEquals

class FormattersTest {
    @Test
    fun ribuanGayaIndonesiaDenganPembulatanSetengahKeAtas() {
        assertEquals("112.000", formatCurrency(112000.0))
        assertEquals("1.234.568", formatCurrency(1234567.5))
        assertEquals("-1.500", formatCurrency(-1500.0))
        assertEquals("0", formatCurrency(0.0))
        assertEquals("112.000", formatThousandSeparator(112000.0))
        assertEquals("3", formatThousandSeparator(2.5))
    }

    @Test
    fun desimalMemakaiKomaTanpaNolDiBelakang() {
        assertEquals("1,5", formatDecimal(1.5))
        assertEquals("1.250", formatDecimal(1250.0))
        assertEquals("2,35", formatDecimal(2.345))
        assertEquals("1.000,25", formatDecimal(1000.25, 2))
        assertEquals("4", formatDecimal(3.7, 0))
    }
}
