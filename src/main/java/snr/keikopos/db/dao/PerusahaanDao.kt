/*
 * Reads and writes the tenant's company row. getPerusahaan returns the earliest remaining
 * non-deleted row by rowid. A NULL naPer becomes an empty string, and NULL numbers become 0 or
 * false, because JDBC getInt and getDouble return zero for NULL. upsert writes all fifteen
 * columns, with the Booleans stored as 0/1 by isi.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.PerusahaanEntity

class PerusahaanDao(private val db: KeikoDatabase) {

    /** Perusahaan tenant (baris pertama yang tidak terhapus). */
    suspend fun getPerusahaan(): PerusahaanEntity? = db.io { c ->
        c.kueri("SELECT * FROM perusahaan WHERE isDeleted = 0 ORDER BY rowid LIMIT 1") { rs ->
            PerusahaanEntity(
                id = rs.getString("id"),
                naPer = rs.getString("naPer") ?: "",
                npwp = rs.getString("npwp"),
                deskripsi = rs.getString("deskripsi"),
                alamat = rs.getString("alamat"),
                tlp = rs.getString("tlp"),
                promo = rs.getString("promo"),
                pkp = rs.getInt("pkp") != 0,
                ppnVal = rs.getDouble("ppnVal"),
                ticketCharge = rs.getDouble("ticketCharge"),
                resetFaktur = rs.getInt("resetFaktur") != 0,
                rowVersion = rs.getLong("rowVersion"),
                synced = rs.getInt("synced"),
                tipeUsaha = rs.getString("tipeUsaha"),
                isDeleted = rs.getInt("isDeleted"),
            )
        }.firstOrNull()
    }

    /**
     * INSERT OR REPLACE deletes the conflicting row and inserts a new one, so a replaced row may
     * get a new rowid and stop being the one getPerusahaan picks when several rows exist.
     */
    suspend fun upsert(p: PerusahaanEntity) {
        db.io { c ->
            c.jalankan(
                "INSERT OR REPLACE INTO perusahaan (id, naPer, npwp, deskripsi, alamat, tlp, promo, pkp, ppnVal, ticketCharge, resetFaktur, tipeUsaha, rowVersion, isDeleted, synced) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                p.id, p.naPer, p.npwp, p.deskripsi, p.alamat, p.tlp, p.promo, p.pkp, p.ppnVal, p.ticketCharge,
                p.resetFaktur, p.tipeUsaha, p.rowVersion, p.isDeleted, p.synced,
            )
        }
    }

    suspend fun deleteAll() {
        db.io { c -> c.jalankan("DELETE FROM perusahaan") }
    }
}
