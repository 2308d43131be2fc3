/*
 * Checks that old tombstones are purged from a tenant database. A row is removed only if it is
 * deleted, synced and has a rowVersion older than the retention window in days. The result maps
 * each table to the number of rows removed, and a second run finds nothing.
 */
package snr.keikopos.db

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.UjiDb.baris
import snr.keikopos.db.UjiDb.nilai
import snr.keikopos.db.maintenance.hapusTombstoneLama

class HapusTombstoneTest {
    @Test
    fun tombstoneLewatRetensiDihapusYangBaruTetap() = runBlocking {
        val db = UjiDb.buka()
        val hari = 24L * 60 * 60 * 1000
        val kini = System.currentTimeMillis()
        // With a retention of 90 days: the first row is a synced tombstone 100 days old, the
        // second is only 10 days old, and the third is live, so only the first qualifies.
        terapkanBaris(db, "customer", listOf(
            baris("id" to "tua", "kode" to "C1", "rowVersion" to kini - 100 * hari, "isDeleted" to 1),
            baris("id" to "muda", "kode" to "C2", "rowVersion" to kini - 10 * hari, "isDeleted" to 1),
            baris("id" to "hidup", "kode" to "C3", "rowVersion" to kini - 100 * hari, "isDeleted" to 0),
        ), synced = 1)
        // Tombstone lama yang belum terkirim tetap disimpan sampai server menerimanya.
        terapkanBaris(db, "customer", listOf(baris("id" to "belum", "rowVersion" to kini - 100 * hari, "isDeleted" to 1)), synced = 0)

        // One customer row is removed. The old unsent tombstone is kept because it is unsynced.
        assertEquals(mapOf("customer" to 1), hapusTombstoneLama(db, 90))
        assertNull(nilai(db, "SELECT id FROM customer WHERE id = 'tua'"))
        // Four rows minus the purged one leaves three.
        assertEquals(3, (nilai(db, "SELECT COUNT(*) FROM customer") as Number).toInt())
        // A second run removes nothing and returns an empty map.
        assertTrue(hapusTombstoneLama(db, 90).isEmpty())
    }
}
