package snr.keikopos.data

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.OfflineTransaction

/**
 * Repository untuk operasi offline transaction.
 * Tidak ada logic bisnis di sini - pure data access.
 * Data disimpan di tabel offline_transaction database tenant yang sedang dibuka.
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
    suspend fun addTransaction(tx: OfflineTransaction) {
        db.offlineTransactionDao().insert(tx)
    }

    /**
     * Ambil semua transaksi (untuk UI riwayat)
     */
    suspend fun getAllTransactions(): List<OfflineTransaction> {
        return db.offlineTransactionDao().getAll()
    }

    /**
     * Ambil semua transaksi sebagai Flow
     */
    fun getAllTransactionsFlow(): Flow<List<OfflineTransaction>> {
        // Emits the current list, then again after every change to the table.
        return db.offlineTransactionDao().getAllFlow()
    }

    /**
     * Ambil transaksi pending untuk sinkronisasi (batch)
     */
    suspend fun getPendingBatch(batchSize: Int): List<OfflineTransaction> {
        return db.offlineTransactionDao().getPending(batchSize)
    }

    /**
     * Hitung jumlah transaksi pending
     */
    suspend fun getPendingCount(): Int {
        return db.offlineTransactionDao().countPending()
    }

    /**
     * Ambil transaksi by ID
     */
    suspend fun getTransaction(id: String): OfflineTransaction? {
        return db.offlineTransactionDao().getById(id)
    }

    /**
     * Hapus transaksi
     */
    suspend fun deleteTransaction(id: String) {
        db.offlineTransactionDao().delete(id)
    }

    /**
     * Update status transaksi
     */
    suspend fun updateStatus(id: String, status: String) {
        db.offlineTransactionDao().updateStatus(id, status)
    }

    /**
     * Update setelah sync (sukses atau gagal)
     */
    suspend fun updateSyncResult(id: String, serverId: String?, status: String, attempts: Int) {
        db.offlineTransactionDao().updateSyncResult(id, serverId, status, attempts)
    }

    /**
     * Reset transaksi yang stuck di status 'syncing'
     */
    suspend fun resetSyncingToPending() {
        db.offlineTransactionDao().gantiStatus("syncing", "pending")
    }

    /**
     * Reset transaksi yang gagal (failed) untuk retry ulang
     */
    suspend fun resetFailedToPending() {
        db.offlineTransactionDao().gantiStatus("failed", "pending")
    }
}
