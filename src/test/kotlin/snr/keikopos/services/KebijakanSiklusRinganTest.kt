package snr.keikopos.services

import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.services.KeputusanSiklus.LEWATI_TARIK_MASSAL
import snr.keikopos.services.KeputusanSiklus.TARIK_PENUH

/** keputusanSiklus — aturan pertama yang cocok menentukan tarik penuh atau lewati. */
class KebijakanSiklusRinganTest {
    /**
     * Arguments: ready, signal age in ms, age of the last full pull in ms, just reconnected.
     */
    private fun k(siap: Boolean, isyaratMs: Long, penuhMs: Long, baruSambung: Boolean = false) =
        keputusanSiklus(KeadaanSiklus(siap, isyaratMs, penuhMs, baruSambung)).keputusan

    @Test
    fun `tarik massal hanya dilewati saat kanal isyarat segar`() {
        // Boundaries: 90_000 ms is the oldest signal that still skips, and SIKLUS_PENUH_MS - 1 the
        // oldest full pull.
        assertEquals(LEWATI_TARIK_MASSAL, k(true, 90_000, SIKLUS_PENUH_MS - 1))
        // Aturan pertama yang cocok menang: baru menyambung memaksa tarik penuh walau segar.
        assertEquals(TARIK_PENUH, k(true, 0, 0, baruSambung = true))
        assertEquals(TARIK_PENUH, k(false, 0, 0))
        // One ms past the signal limit forces a full pull.
        assertEquals(TARIK_PENUH, k(true, 90_001, 0))
        // Reaching SIKLUS_PENUH_MS exactly forces a full pull.
        assertEquals(TARIK_PENUH, k(true, 0, SIKLUS_PENUH_MS))
    }
}
