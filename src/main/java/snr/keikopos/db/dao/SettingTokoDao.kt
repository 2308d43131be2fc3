/*
 * Looks up store settings by kode and writes them back. selectByKode skips soft-deleted rows while
 * selectByKodeIncludeDeleted does not; updateNilai resets synced to 0 so barisBelumSinkron picks
 * the row up again.
 */
package snr.keikopos.db.dao

import java.sql.ResultSet
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.SettingTokoEntity

class SettingTokoDao(private val db: KeikoDatabase) {

    /** Baris aktif (tidak terhapus) untuk [kode]. */
    suspend fun selectByKode(kode: String): SettingTokoEntity? = db.io { c ->
        c.kueri("SELECT * FROM setting_toko WHERE kode = ? AND isDeleted = 0 LIMIT 1", kode, baca = ::baris).firstOrNull()
    }

    /** Baris untuk [kode], termasuk yang terhapus. */
    suspend fun selectByKodeIncludeDeleted(kode: String): SettingTokoEntity? = db.io { c ->
        c.kueri("SELECT * FROM setting_toko WHERE kode = ? LIMIT 1", kode, baca = ::baris).firstOrNull()
    }

    /** Ubah nilai baris [kode]; baris jadi belum tersinkron. */
    suspend fun updateNilai(kode: String, nilai: String, updatedBy: String, rowVersion: Long): Int = db.io { c ->
        c.jalankan(
            "UPDATE setting_toko SET nilai = ?, updatedBy = ?, rowVersion = ?, synced = 0 WHERE kode = ?",
            nilai, updatedBy, rowVersion, kode,
        )
    }

    /**
     * Replacement is by id alone; kode has no unique constraint in the schema, so two ids can
     * share one kode, and the kode lookups then take whichever row SQLite returns first.
     */
    suspend fun upsert(e: SettingTokoEntity) {
        db.io { c ->
            c.jalankan(
                "INSERT OR REPLACE INTO setting_toko (id, kode, nilai, keterangan, updatedBy, rowVersion, isDeleted, synced) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                e.id, e.kode, e.nilai, e.keterangan, e.updatedBy, e.rowVersion, e.isDeleted, e.synced,
            )
        }
    }

    /**
     * nilai is NOT NULL DEFAULT '' in the schema, so the empty-string fallback matches what a row
     * stored without a value holds.
     */
    private fun baris(rs: ResultSet) = SettingTokoEntity(
        id = rs.getString("id"),
        kode = rs.getString("kode"),
        nilai = rs.getString("nilai") ?: "",
        keterangan = rs.getString("keterangan"),
        updatedBy = rs.getString("updatedBy"),
        rowVersion = rs.getLong("rowVersion"),
        isDeleted = rs.getInt("isDeleted"),
        synced = rs.getInt("synced"),
    )
}
