package snr.keikopos.shared.repository

import kotlin.test.Test
import kotlin.test.assertTrue

class VersiSimpanTest {
    @Test
    fun versiBarisSelaluNaik() {
        val sebelum = System.currentTimeMillis()
        val a = versiSimpanOperator(null)
        assertTrue(a >= sebelum)
        // Dua simpan di milidetik yang sama tetap berbeda dan naik.
        var lalu = a
        repeat(500) {
            val v = versiSimpanOperator(lalu)
            assertTrue(v > lalu)
            lalu = v
        }
        // Versi lama dari jam perangkat lain yang lebih maju tetap dilampaui.
        val masaDepan = System.currentTimeMillis() + 86_400_000L
        assertTrue(versiSimpanOperator(masaDepan) > masaDepan)
        assertTrue(versiSimpanOperator(null) > masaDepan)
    }
}
