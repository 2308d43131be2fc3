package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase

/** DAO nomor transaksi untuk satu tabel transaksi (jual, beli, ...). */
class TransaksiDao(private val db: KeikoDatabase, private val tabel: String) {

    /**
     * Nomor transaksi tertinggi yang diawali [prefix] (termasuk baris terhapus, supaya nomor
     * tidak terpakai dua kali).
     */
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String? = nilaiTertinggiBerawalan(db, tabel, "noTrx", prefix)
}

/**
 * Nilai [kolom] tertinggi di [tabel] (nama tetap dari kode) yang diawali [awalan]; null bila belum ada.
 * Nilai lebih panjang dianggap lebih tinggi (…9999 < …10000).
 */
internal suspend fun nilaiTertinggiBerawalan(db: KeikoDatabase, tabel: String, kolom: String, awalan: String): String? =
    db.io { c ->
        c.kueri(
            "SELECT $kolom FROM $tabel WHERE substr($kolom, 1, ?) = ? ORDER BY length($kolom) DESC, $kolom DESC LIMIT 1",
            awalan.length, awalan,
        ) { it.getString(1) }.firstOrNull()
    }
