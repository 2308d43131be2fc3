/*
 * Drives the offline transaction queue. A flow re-emits the whole list, newest first, on every
 * change, while pending batches come out oldest first. Status updates take rows out of the pending
 * set, and resets put syncing and failed rows back in without clearing their attempt counts.
 */
package snr.keikopos.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import snr.keikopos.db.UjiDb
import snr.keikopos.models.OfflineTransaction

class TransactionRepositoryTest {
    @Test
    fun antreanTransaksiOffline() = runBlocking {
        UjiDb.buka()
        val repo = TransactionRepository()
        val kabar = Channel<List<OfflineTransaction>>(Channel.UNLIMITED)
        // Every emission is forwarded into an unlimited channel, so none is dropped while the test
        // asserts.
        val dengar = launch { repo.getAllTransactionsFlow().collect { kabar.send(it) } }
        withTimeout(5000) {
            // The first emission is the empty table.
            assertEquals(emptyList(), kabar.receive())
            // Aliran mengirim daftar lagi setiap tabel berubah.
            listOf("t1" to 1L, "t2" to 2L, "t3" to 3L).forEach { (id, t) ->
                repo.addTransaction(OfflineTransaction(id, payload = "{\"total\":$t}", createdAt = t))
                // The list is ordered by createdAt descending, so each new row is first.
                assertEquals(id, kabar.receive().first().id)
            }
        }
        dengar.cancel()

        assertEquals(listOf("t3", "t2", "t1"), repo.getAllTransactions().map { it.id })
        assertEquals(3, repo.getPendingCount())
        // Pending batches are oldest first and capped at the given size.
        assertEquals(listOf("t1", "t2"), repo.getPendingBatch(2).map { it.id })

        repo.updateStatus("t1", "syncing")
        repo.updateSyncResult("t2", "SRV-2", "synced", 1)
        repo.updateSyncResult("t3", null, "failed", 3)
        // Syncing, synced and failed rows are all excluded from the pending count.
        assertEquals(0, repo.getPendingCount())
        assertEquals(OfflineTransaction("t2", "{\"total\":2}", "synced", "SRV-2", 1, 2L), repo.getTransaction("t2"))

        // Only the syncing and failed rows return to pending. The synced row stays out, and
        // attempts keep their value, 3 here.
        repo.resetSyncingToPending()
        repo.resetFailedToPending()
        assertEquals(listOf("t1", "t3"), repo.getPendingBatch(10).map { it.id })
        assertEquals(3, repo.getTransaction("t3")?.attempts)

        repo.deleteTransaction("t1")
        assertNull(repo.getTransaction("t1"))
        // Deleting the first row leaves only the third one pending.
        assertEquals(1, repo.getPendingCount())
    }
}
