package snr.keikopos.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.STAND_ALONETransaction

/**
 * Repository untuk operasi offline transaction.
 * Tidak ada logic bisnis di sini - pure data access.
 * Saat ini belum terhubung ke database: semua operasi tidak melakukan apa-apa
 * dan mengembalikan hasil kosong.
 */
class TransactionRepository {

    /**
     * Read through the getter on every access, so no database handle is held by the repository
     * itself.
     */
    private val db: KeikoDatabase
        get() = DatabaseHelper.database

    /**
     * Tambah transaksi baru
     */
    suspend fun addTransaction(tx: snr.keikopos.models.STAND_ALONETransaction) {
    }

    /**
     * Ambil semua transaksi (untuk UI riwayat)
     */
    suspend fun getAllTransactions(): List<snr.keikopos.models.STAND_ALONETransaction> {
        // Returns a fresh empty list; callers must treat an empty history as normal, not as an
        // error.
        return listOf()
    }

    /**
     * Ambil semua transaksi sebagai Flow
     */
    fun getAllTransactionsFlow(): Flow<List<snr.keikopos.models.STAND_ALONETransaction>> {
        // Emits one empty list and completes, so collectors never see later updates.
        return flowOf(emptyList())
    }

    /**
     * Ambil transaksi pending untuk sinkronisasi (batch)
     */
    suspend fun getPendingBatch(batchSize: Int): List<snr.keikopos.models.STAND_ALONETransaction> {
        // batchSize is ignored; the result is always empty, so a sync loop driven by this ends
        // after one pass.
        return listOf()
    }

    /**
     * Hitung jumlah transaksi pending
     */
    suspend fun getPendingCount(): Int {
        // Always zero, so any "pending" indicator built on this stays cleared.
        return 0
    }

    /**
     * Ambil transaksi by ID
     */
    suspend fun getTransaction(id: String): snr.keikopos.models.STAND_ALONETransaction? {
        // Null for every id, the same as for an unknown id.
        return null
    }

    /**
     * Hapus transaksi
     */
    suspend fun deleteTransaction(id: String) {
    }

    /**
     * Update status transaksi
     */
    suspend fun updateStatus(id: String, status: String) {
    }

    /**
     * Update setelah sync (sukses atau gagal)
     */
    suspend fun updateSyncResult(id: String, serverId: String?, status: String, attempts: Int) {
    }

    /**
     * Reset transaksi yang stuck di status 'syncing'
     */
    suspend fun resetSyncingToPending() {
    }

    /**
     * Reset transaksi yang gagal (failed) untuk retry ulang
     */
    suspend fun resetFailedToPending() {
    }
}
