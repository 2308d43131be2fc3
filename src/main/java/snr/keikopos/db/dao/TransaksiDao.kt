package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase

/** DAO nomor transaksi untuk satu tabel transaksi (jual, beli, ...). */
class TransaksiDao(private val db: KeikoDatabase, private val tabel: String) {

    /**
     * Nomor transaksi tertinggi yang diawali [prefix] (termasuk baris terhapus, supaya nomor
     * tidak terpakai dua kali). Nomor lebih panjang dianggap lebih tinggi (…9999 < …10000).
     */
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String? = db.io { c ->
        c.kueri(
            "SELECT noTrx FROM $tabel WHERE substr(noTrx, 1, ?) = ? ORDER BY length(noTrx) DESC, noTrx DESC LIMIT 1",
            prefix.length, prefix,
        ) { it.getString(1) }.firstOrNull()
    }
}
