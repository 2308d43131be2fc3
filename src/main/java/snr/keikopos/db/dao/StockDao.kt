package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase

/**
 * COUNT(*) yields one row even for an empty table, so first() always finds a value.
 */
class StockDao(private val db: KeikoDatabase) {
    /** Jumlah baris stok yang belum terkirim ke server. */
    suspend fun countUnsynced(): Int = db.io { c ->
        c.kueri("SELECT COUNT(*) FROM stock WHERE synced = 0") { it.getInt(1) }.first()
    }
}
