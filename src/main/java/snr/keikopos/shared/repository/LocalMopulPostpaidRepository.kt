package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.MopulPricelistPostpaidEntity
import snr.keikopos.shared.ppob.PpobAktif

/**
 * Daftar produk PPOB pascabayar di database LOKAL tenant (DatabaseHelper.database).
 */
class LocalMopulPostpaidRepository {

    /**
     * Tarik daftar pascabayar penyedia dengan kredensial [phone]/[apiKey] (tanpa upsell).
     * Tabel diganti hanya bila penyedia memberi minimal satu produk. Mengembalikan jumlah produk.
     */
    suspend fun syncPricelist(phone: String?, apiKey: String?): Int {
        // Throws IllegalStateException when the address or credentials are missing. Only provider
        // errors turn into an empty list.
        val products = PpobAktif.untuk(phone, apiKey).getPostpaidPriceList()
        // Returning before deleteAll keeps the stored list when the provider gives nothing.
        if (products.isEmpty()) return 0

        val dao = DatabaseHelper.database.mopulPricelistPostpaidDao()
        dao.deleteAll()
        for (p in products) {
            // A missing code is stored as "", and the type is stored lowercased and trimmed.
            dao.upsert(
                MopulPricelistPostpaidEntity(
                    code = p.code ?: "",
                    nickname = p.code ?: "",
                    nama = p.name,
                    type = p.type?.lowercase()?.trim()
                )
            )
        }
        return products.size
    }
}
