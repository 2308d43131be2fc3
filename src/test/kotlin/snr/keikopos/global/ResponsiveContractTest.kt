package snr.keikopos.global

import kotlin.test.Test
import kotlin.test.assertEquals

class ResponsiveContractTest {
    @Test
    fun zoomSelaluAnakTanggaSahDanTertahanDiUjung() {
        assertEquals(1.1f, ResponsiveContract.normalisasiZoom(1.07f))
        assertEquals(1.5f, ResponsiveContract.normalisasiZoom(5f))
        assertEquals(0.8f, ResponsiveContract.normalisasiZoom(0.1f))
        assertEquals(1f, ResponsiveContract.normalisasiZoom(Float.NaN))
        assertEquals(1.1f, ResponsiveContract.zoomBerikutnya(1f, 1))
        assertEquals(0.9f, ResponsiveContract.zoomBerikutnya(1.02f, -1))
        assertEquals(1.5f, ResponsiveContract.zoomBerikutnya(1.5f, 1))
        assertEquals(0.8f, ResponsiveContract.zoomBerikutnya(0.8f, -1))
    }

    @Test
    fun densitasTakDikenalJadiStandar() {
        assertEquals("padat", ResponsiveContract.normalisasiDensitas(" PADAT "))
        assertEquals("standar", ResponsiveContract.normalisasiDensitas(null))
        assertEquals("standar", ResponsiveContract.normalisasiDensitas("raksasa"))
        DesktopDensity.setNilai("Lega")
        assertEquals("lega", DesktopDensity.nilai)
        DesktopDensity.setNilai("")
        assertEquals("standar", DesktopDensity.nilai)
    }
}
