/*
 * Checks two rules. Opening-stock status strings are matched ignoring case and surrounding spaces,
 * and anything unrecognised counts as open. The multi-location toggle shows only for more than one
 * location, and the input shows only when enabled and there is something to choose.
 */
package snr.keikopos.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AturanDataTest {
    @Test
    fun stokAwalHanyaTerkunciYangMengunci() {
        assertEquals(StokAwalStatus.TERKUNCI, StokAwalStatus.normalisasi(" terkunci "))
        assertEquals(StokAwalStatus.TERBUKA, StokAwalStatus.normalisasi("lain"))
        // A null status counts as editable.
        assertTrue(StokAwalStatus.bisaDiubah(null))
        assertFalse(StokAwalStatus.bisaDiubah("TERKUNCI"))
        assertEquals("Terkunci", StokAwalStatus.label(" terkunci "))
    }

    @Test
    fun multiLokasiTampilBilaLebihDariSatu() {
        assertFalse(MultiLokasiSetting.toggleTampil(1))
        assertTrue(MultiLokasiSetting.toggleTampil(2))
        assertTrue(MultiLokasiSetting.inputTampil(true))
        assertFalse(MultiLokasiSetting.inputTampil(true, adaPilihan = false))
        assertFalse(MultiLokasiSetting.inputTampil(false))
    }
}
