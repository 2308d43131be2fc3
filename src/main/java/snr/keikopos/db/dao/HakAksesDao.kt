/*
 * Reads, upserts and clears hak_akses rows; each call runs on Dispatchers.IO under the database's
 * connection lock, and reads skip soft-deleted rows.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.HakAksesEntity

class HakAksesDao(private val db: KeikoDatabase) {

    /** Semua hak akses yang tidak terhapus. */
    suspend fun getAllHakAkses(): List<HakAksesEntity> = db.io { c ->
        c.kueri("SELECT * FROM hak_akses WHERE isDeleted = 0") { rs ->
            HakAksesEntity(
                rs.getString("id"), rs.getString("level"), rs.getString("permissions"),
                rs.getLong("rowVersion"), rs.getInt("isDeleted"), rs.getInt("synced"),
            )
        }
    }

    /**
     * INSERT OR REPLACE keyed on id overwrites the whole row, including rowVersion and synced,
     * with the entity's values as given.
     */
    suspend fun upsert(h: HakAksesEntity) {
        db.io { c ->
            c.jalankan(
                "INSERT OR REPLACE INTO hak_akses (id, level, permissions, rowVersion, isDeleted, synced) VALUES (?, ?, ?, ?, ?, ?)",
                h.id, h.level, h.permissions, h.rowVersion, h.isDeleted, h.synced,
            )
        }
    }

    suspend fun deleteAll() {
        db.io { c -> c.jalankan("DELETE FROM hak_akses") }
    }
}
