/*
 * Clears and upserts the two mopul price-list tables, which are keyed by code and carry no sync
 * columns; each call runs on Dispatchers.IO under the connection lock.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.MoPulPriceListEntity
import snr.keikopos.db.entities.MopulPricelistPostpaidEntity

class MoPulPriceListDao(private val db: KeikoDatabase) {
    suspend fun deleteAll() {
        db.io { c -> c.jalankan("DELETE FROM mopul_pricelist") }
    }

    /**
     * A row whose code already exists is replaced as a whole, so any field that is null in the
     * entity becomes NULL in the table.
     */
    suspend fun upsert(e: MoPulPriceListEntity) {
        db.io { c ->
            c.jalankan(
                "INSERT OR REPLACE INTO mopul_pricelist (code, nickname, op, nama, nominal, deskripsi, harga, type, masaaktif, harga_beli) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                e.code, e.nickname, e.op, e.nama, e.nominal, e.deskripsi, e.harga, e.type, e.masaaktif, e.harga_beli,
            )
        }
    }
}

class MopulPricelistPostpaidDao(private val db: KeikoDatabase) {
    suspend fun deleteAll() {
        db.io { c -> c.jalankan("DELETE FROM mopul_pricelist_postpaid") }
    }

    suspend fun upsert(e: MopulPricelistPostpaidEntity) {
        db.io { c ->
            c.jalankan(
                "INSERT OR REPLACE INTO mopul_pricelist_postpaid (code, nickname, nama, type) VALUES (?, ?, ?, ?)",
                e.code, e.nickname, e.nama, e.type,
            )
        }
    }
}
