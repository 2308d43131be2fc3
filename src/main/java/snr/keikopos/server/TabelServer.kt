/*
 * Every public function first calls siapkan, which creates all four tables with CREATE TABLE IF
 * NOT EXISTS, and then runs its statement through db.pakaiKoneksi. Callers therefore need no setup
 * step, and any first call prepares the whole schema. server_registry keeps one row per email, and
 * emailRegistry reads the newest of those rows. whatsapp_outbox rows are only inserted here. The
 * two mopul tables are only read here, by uid and newest first.
 */
package snr.keikopos.server

import java.sql.ResultSet
import java.util.UUID

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.jalankan
import snr.keikopos.db.dao.kueri
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel

/**
 * Tabel khusus server lokal di database tenant yang di-host:
 *  - `server_registry`  : registry titipan (email + license token) dari registry seed;
 *  - `whatsapp_outbox`  : pesan WhatsApp yang menunggu gateway (pengganti gateway pesan);
 *  - `mopul_prepaid` / `mopul_postpaid` : riwayat transaksi PPOB per uid (database lokal tidak
 *    menyimpannya).
 */
internal object TabelServer {

    /**
     * All four CREATE statements run on every call. IF NOT EXISTS makes repeat calls leave
     * existing tables and rows untouched.
     */
    private fun siapkan(db: KeikoDatabase) = db.pakaiKoneksi { k ->
        k.createStatement().use { st ->
            st.executeUpdate(
                "CREATE TABLE IF NOT EXISTS server_registry (email TEXT PRIMARY KEY, licenseToken TEXT, " +
                    "diperbaruiPada INTEGER NOT NULL)",
            )
            st.executeUpdate(
                "CREATE TABLE IF NOT EXISTS whatsapp_outbox (id TEXT PRIMARY KEY, phone TEXT NOT NULL, " +
                    "message TEXT NOT NULL, appName TEXT)",
            )
            // mopul_prepaid and mopul_postpaid have no primary key, so repeated rows for one uid
            // can exist, and the history queries return all of them.
            st.executeUpdate(
                "CREATE TABLE IF NOT EXISTS mopul_prepaid (uid TEXT, code TEXT, sn TEXT, tujuan TEXT, tglTrx TEXT, refId TEXT)",
            )
            st.executeUpdate(
                "CREATE TABLE IF NOT EXISTS mopul_postpaid (uid TEXT, code TEXT, hp TEXT, trName TEXT, period TEXT, " +
                    "nominal REAL, denda REAL, noref TEXT, tglBayar TEXT, admin REAL, price REAL)",
            )
        }
    }

    fun simpanRegistry(db: KeikoDatabase, email: String, licenseToken: String?) {
        siapkan(db)
        // ON CONFLICT(email) turns a repeat seed of the same email into an update of licenseToken
        // and diperbaruiPada, so each email keeps a single row.
        db.pakaiKoneksi { k ->
            k.jalankan(
                "INSERT INTO server_registry (email, licenseToken, diperbaruiPada) VALUES (?, ?, ?) " +
                    "ON CONFLICT(email) DO UPDATE SET licenseToken = excluded.licenseToken, diperbaruiPada = excluded.diperbaruiPada",
                email, licenseToken, System.currentTimeMillis(),
            )
        }
    }

    /** Email registry yang terakhir dititipkan, atau null bila belum pernah ada seed. */
    fun emailRegistry(db: KeikoDatabase): String? {
        siapkan(db)
        // Sorting by diperbaruiPada DESC with LIMIT 1 returns the most recently seeded email. An
        // empty table yields no row, and firstOrNull turns that into null.
        return db.pakaiKoneksi { k ->
            k.kueri("SELECT email FROM server_registry ORDER BY diperbaruiPada DESC LIMIT 1") { it.getString(1) }.firstOrNull()
        }
    }

    /** Simpan pesan ke outbox; hasilnya id pesan. */
    fun antreWhatsApp(db: KeikoDatabase, phone: String, message: String, appName: String?): String {
        siapkan(db)
        // A fresh random id per call keeps two identical messages as two separate outbox rows.
        val id = UUID.randomUUID().toString()
        db.pakaiKoneksi { k ->
            k.jalankan("INSERT INTO whatsapp_outbox (id, phone, message, appName) VALUES (?, ?, ?, ?)", id, phone, message, appName)
        }
        return id
    }

    fun riwayatPrepaid(db: KeikoDatabase, uid: String): List<MopulPrepaidModel> {
        siapkan(db)
        // tglTrx and tglBayar are TEXT columns, so the DESC order compares strings character by
        // character, not as dates.
        return db.pakaiKoneksi { k ->
            k.kueri("SELECT * FROM mopul_prepaid WHERE uid = ? ORDER BY tglTrx DESC", uid) { rs ->
                MopulPrepaidModel(
                    code = rs.getString("code"), sn = rs.getString("sn"), tujuan = rs.getString("tujuan"),
                    tglTrx = rs.getString("tglTrx"), refId = rs.getString("refId"),
                )
            }
        }
    }

    fun riwayatPostpaid(db: KeikoDatabase, uid: String): List<MopulPostpaidModel> {
        siapkan(db)
        return db.pakaiKoneksi { k ->
            k.kueri("SELECT * FROM mopul_postpaid WHERE uid = ? ORDER BY tglBayar DESC", uid) { rs ->
                MopulPostpaidModel(
                    code = rs.getString("code"), hp = rs.getString("hp"), trName = rs.getString("trName"),
                    period = rs.getString("period"), nominal = rs.angka("nominal"), denda = rs.angka("denda"),
                    noref = rs.getString("noref"), tglBayar = rs.getString("tglBayar"), admin = rs.angka("admin"),
                    price = rs.angka("price"),
                )
            }
        }
    }

    /**
     * getObject is used so that an SQL NULL or a non-numeric value becomes null, where getDouble
     * would give 0.0. For example, a denda stored as 2500 becomes 2500.0.
     */
    private fun ResultSet.angka(kolom: String) = (getObject(kolom) as? Number)?.toDouble()
}
