package snr.keikopos.shared.repository

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SyncTrackerTest {
    @Test
    fun siklusMencatatErrorPerKanalDanModeSenyap() {
        SyncTracker.startTracking()
        SyncTracker.catatDorong("jual", 3)
        SyncTracker.addError("barang", "HTTP 500", 500)
        SyncTracker.addError("barang", "timeout")
        SyncTracker.quiet = true
        SyncTracker.addError("stock", "diabaikan")
        SyncTracker.catatTarik("stock", 2)
        SyncTracker.quiet = false
        assertEquals(listOf("barang"), SyncTracker.kanalGagal())
        assertEquals(Triple("barang", 500, "HTTP 500"), SyncTracker.getErrors().first())
        assertTrue(SyncTracker.getSummary().contains("jual=3"))
        assertFalse(SyncTracker.getSummary().contains("stock"))
        assertTrue(SyncTracker.tarikTerakhirMs > 0)
        SyncTracker.startTracking()
        assertFalse(SyncTracker.adaError())
        SyncTracker.lupakanJejakSync()
        assertEquals(0L, SyncTracker.tarikTerakhirMs)
    }
}
