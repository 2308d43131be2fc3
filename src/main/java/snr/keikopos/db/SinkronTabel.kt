package snr.keikopos.db

import java.sql.Connection
import java.sql.ResultSet
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import snr.keikopos.db.dao.isi
import snr.keikopos.db.dao.jalankan
import snr.keikopos.db.dao.kueri
import snr.keikopos.shared.repository.versiSimpanOperator

/*
 * Sinkron generik per tabel (kanal). Baris berupa JsonObject dengan kunci nama kolom.
 * Nama tabel hanya diambil dari daftar tetap KeikoDatabase.TABEL_SINKRON.
 */

/** Nama semua tabel yang membawa id, rowVersion, isDeleted, synced. */
fun kanalSinkron(): List<String> = KeikoDatabase.TABEL_SINKRON

/** Baris yang belum terkirim (synced = 0). */
fun barisBelumSinkron(db: KeikoDatabase, kanal: String): List<JsonObject> {
    val tabel = tabelKanal(kanal)
    // Table names cannot be bound as ? parameters, so only names returned by tabelKanal from the
    // fixed list reach the SQL.
    return db.pakaiKoneksi { c -> c.kueri("SELECT * FROM $tabel WHERE synced = 0", baca = ::keJson) }
}

/** Tandai baris [ids] sudah tersinkron (synced = 1). */
fun tandaiTersinkron(db: KeikoDatabase, kanal: String, ids: List<String>) {
    val tabel = tabelKanal(kanal)
    // Runs one UPDATE per id without a transaction, so each update commits on its own. Ids not in
    // the table are ignored.
    db.pakaiKoneksi { c -> ids.forEach { c.jalankan("UPDATE $tabel SET synced = 1 WHERE id = ?", it) } }
}

/**
 * Upsert [baris] menurut id: baris diambil bila belum ada atau rowVersion-nya lebih besar dari
 * yang tersimpan. Kolom yang tidak dikenal tabel diabaikan; [synced] ditulis ke baris yang diambil.
 * Dengan [stempel] (server) baris yang diambil diberi versi server sendiri, naik terus dan di atas
 * semua versi di tabel, supaya perangkat yang sudah menarik melewati versi asalnya tetap menerimanya.
 * Hasil = jumlah baris yang diambil.
 */
fun terapkanBaris(db: KeikoDatabase, kanal: String, baris: List<JsonObject>, synced: Int, stempel: Boolean = false): Int {
    val tabel = tabelKanal(kanal)
    return db.pakaiKoneksi { c ->
        val kolomTabel = kolom(c, tabel)
        var diambil = 0
        // The whole batch runs in one transaction, so one failing row rolls back every row.
        // autoCommit is restored in finally because the connection is shared.
        c.autoCommit = false
        try {
            for (b in baris) {
                // A row whose id is missing or JSON null is skipped silently.
                val id = (b["id"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: continue
                // A missing or non-numeric rowVersion counts as 0.
                val versiMasuk = (b["rowVersion"] as? JsonPrimitive)?.longOrNull ?: 0L
                val versiAda = c.kueri("SELECT rowVersion FROM $tabel WHERE id = ?", id) { it.getLong(1) }.firstOrNull()
                // Equal versions are skipped too, so reapplying the same batch changes nothing and
                // returns 0.
                if (versiAda != null && versiAda >= versiMasuk) continue
                // Incoming keys that are not table columns are dropped, along with the incoming
                // synced value; the argument replaces it. With stempel, rowVersion is replaced by
                // versiServer.
                val nilai = b.filterKeys { it in kolomTabel && it != "synced" }
                    .mapValues { (_, v) -> nilaiSql(v) } + ("synced" to synced) +
                    (if (stempel) mapOf("rowVersion" to versiServer(c, tabel)) else emptyMap())
                val daftar = nilai.keys.toList()
                // INSERT OR REPLACE deletes and reinserts the row. A column absent from the
                // incoming object therefore gets its default or NULL rather than keeping its old
                // value.
                val sql = "INSERT OR REPLACE INTO $tabel (${daftar.joinToString()}) VALUES (${daftar.joinToString { "?" }})"
                c.prepareStatement(sql).use { st -> st.isi(daftar.map { nilai[it] }.toTypedArray()); st.executeUpdate() }
                diambil++
            }
            c.commit()
        } catch (e: Exception) {
            c.rollback()
            throw e
        } finally {
            c.autoCommit = true
        }
        diambil
    }
}

/** Baris dengan rowVersion > [versi], urut rowVersion. */
fun barisSejak(db: KeikoDatabase, kanal: String, versi: Long): List<JsonObject> {
    val tabel = tabelKanal(kanal)
    return db.pakaiKoneksi { c ->
        c.kueri("SELECT * FROM $tabel WHERE rowVersion > ? ORDER BY rowVersion", versi, baca = ::keJson)
    }
}

/** Id dari [ids] yang ada di tabel kanal. */
fun idYangAda(db: KeikoDatabase, kanal: String, ids: List<String>): Set<String> {
    val tabel = tabelKanal(kanal)
    return db.pakaiKoneksi { c ->
        ids.filterTo(mutableSetOf()) { c.kueri("SELECT 1 FROM $tabel WHERE id = ?", it) { true }.isNotEmpty() }
    }
}

/**
 * Returns the list's own string. Any other name throws IllegalArgumentException.
 */
private fun tabelKanal(kanal: String): String =
    KeikoDatabase.TABEL_SINKRON.firstOrNull { it == kanal } ?: throw IllegalArgumentException("kanal tidak dikenal: $kanal")

/** Versi server: di atas semua versi di [tabel] dan di atas versi yang sudah dibagikan proses ini. */
private fun versiServer(c: Connection, tabel: String): Long =
    versiSimpanOperator(c.kueri("SELECT MAX(rowVersion) FROM $tabel") { it.getLong(1) }.first())

private fun kolom(c: Connection, tabel: String): Set<String> =
    c.kueri("PRAGMA table_info($tabel)") { it.getString("name") }.toSet()

private fun keJson(rs: ResultSet): JsonObject {
    val meta = rs.metaData
    return JsonObject((1..meta.columnCount).associate { i ->
        meta.getColumnName(i) to when (val v = rs.getObject(i)) {
            null -> JsonNull
            is Number -> if (v is Double || v is Float) JsonPrimitive(v.toDouble()) else JsonPrimitive(v.toLong())
            else -> JsonPrimitive(v.toString())
        }
    })
}

/**
 * Strings stay strings and booleans become 1/0. Unquoted numbers are tried as Long before Double,
 * so 5 stays 5 while 5.5 stays 5.5. Nested objects and arrays are stored as JSON text.
 */
private fun nilaiSql(v: kotlinx.serialization.json.JsonElement): Any? = when (v) {
    is JsonNull -> null
    is JsonPrimitive -> if (v.isString) v.content else v.booleanOrNull?.let { if (it) 1 else 0 } ?: v.longOrNull ?: v.doubleOrNull
    is JsonObject, is JsonArray -> v.toString()
}
