/*
 * Deletes every barang row, on Dispatchers.IO under the connection lock.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase

class BarangDao(private val db: KeikoDatabase) {
    suspend fun deleteAll() {
        db.io { c -> c.jalankan("DELETE FROM barang") }
    }
}
