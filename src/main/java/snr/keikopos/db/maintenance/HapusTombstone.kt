package snr.keikopos.db.maintenance

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.jalankan

/**
 * Hapus permanen baris tombstone (isDeleted = 1) yang rowVersion-nya (epoch ms) lebih tua dari
 * [hari] hari, di setiap tabel kanal. Tombstone yang belum terkirim (synced = 0) dibiarkan agar
 * penghapusannya tetap sampai ke server. Hasil = jumlah baris terhapus per tabel (yang > 0 saja).
 */
suspend fun hapusTombstoneLama(db: KeikoDatabase, hari: Int): Map<String, Int> = db.io { c ->
    val batas = System.currentTimeMillis() - hari * 24L * 60 * 60 * 1000
    // batas uses 24L so the product is Long math; hari = 30 puts batas at now minus 2,592,000,000
    // ms, and each table gets its own DELETE.
    KeikoDatabase.TABEL_SINKRON.associateWith { tabel ->
        c.jalankan("DELETE FROM $tabel WHERE isDeleted = 1 AND synced = 1 AND rowVersion < ?", batas)
    }.filterValues { it > 0 }
}
