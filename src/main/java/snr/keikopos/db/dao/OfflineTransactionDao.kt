/*
 * Stores the offline transaction queue and exposes it both as one-shot suspend queries and as a
 * Flow. Every write goes through ubah, which runs the statement and then raises a counter held in
 * a StateFlow. getAllFlow maps each counter value to a fresh getAll, so collectors see the table
 * again after each write made through this instance.
 */
package snr.keikopos.db.dao

import java.sql.ResultSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.OfflineTransaction

/** Antrean transaksi offline (tabel `offline_transaction`), urut waktu dibuat. */
class OfflineTransactionDao(private val db: KeikoDatabase) {

    /** Naik setiap kali tabel berubah; [getAllFlow] membaca ulang pada setiap kenaikan. */
    private val perubahan = MutableStateFlow(0L)

    /**
     * The counter rises only after the statement succeeds; a failing write throws before that, so
     * collectors are not woken for a change that did not happen.
     */
    private suspend fun ubah(sql: String, vararg nilai: Any?) {
        db.io { c -> c.jalankan(sql, *nilai) }
        perubahan.update { it + 1 }
    }

    /**
     * A StateFlow hands a new collector its current value at once, so the first list arrives
     * without any write; writes in quick succession may be conflated into a single read.
     */
    fun getAllFlow(): Flow<List<OfflineTransaction>> = perubahan.map { getAll() }

    suspend fun insert(tx: OfflineTransaction) {
        ubah(
            "INSERT OR REPLACE INTO offline_transaction (id, payload, status, serverId, attempts, createdAt) VALUES (?, ?, ?, ?, ?, ?)",
            tx.id, tx.payload, tx.status, tx.serverId, tx.attempts, tx.createdAt,
        )
    }

    suspend fun getAll(): List<OfflineTransaction> = db.io { c ->
        c.kueri("SELECT * FROM offline_transaction ORDER BY createdAt DESC", baca = ::baris)
    }

    /** Transaksi berstatus pending, yang tertua dulu, paling banyak [batas] baris. */
    suspend fun getPending(batas: Int): List<OfflineTransaction> = db.io { c ->
        c.kueri("SELECT * FROM offline_transaction WHERE status = 'pending' ORDER BY createdAt LIMIT ?", batas, baca = ::baris)
    }

    /**
     * COUNT(*) always returns one row, so first() does not throw on an empty table.
     */
    suspend fun countPending(): Int = db.io { c ->
        c.kueri("SELECT COUNT(*) FROM offline_transaction WHERE status = 'pending'") { it.getInt(1) }.first()
    }

    suspend fun getById(id: String): OfflineTransaction? = db.io { c ->
        c.kueri("SELECT * FROM offline_transaction WHERE id = ?", id, baca = ::baris).firstOrNull()
    }

    suspend fun delete(id: String) {
        ubah("DELETE FROM offline_transaction WHERE id = ?", id)
    }

    suspend fun updateStatus(id: String, status: String) {
        ubah("UPDATE offline_transaction SET status = ? WHERE id = ?", status, id)
    }

    suspend fun updateSyncResult(id: String, serverId: String?, status: String, attempts: Int) {
        ubah("UPDATE offline_transaction SET serverId = ?, status = ?, attempts = ? WHERE id = ?", serverId, status, attempts, id)
    }

    /** Ganti status [dari] menjadi [ke] untuk semua baris. */
    suspend fun gantiStatus(dari: String, ke: String) {
        // Moves rows in bulk; e.g. gantiStatus(x, "pending") makes every row with status x visible
        // to getPending again.
        ubah("UPDATE offline_transaction SET status = ? WHERE status = ?", ke, dari)
    }

    private fun baris(rs: ResultSet) = OfflineTransaction(
        id = rs.getString("id"),
        payload = rs.getString("payload"),
        status = rs.getString("status"),
        serverId = rs.getString("serverId"),
        attempts = rs.getInt("attempts"),
        createdAt = rs.getLong("createdAt"),
    )
}
