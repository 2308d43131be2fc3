package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.MoPulPriceListEntity
import snr.keikopos.shared.ppob.PpobAktif
import snr.keikopos.shared.ppob.hitungHargaJualPpob

/**
 * Daftar harga PPOB prabayar di database LOKAL tenant (DatabaseHelper.database).
 */
class LocalMopulPrepaidRepository {

    /**
     * Tarik daftar prabayar penyedia (alamat ppob_server_alamat) dengan kredensial [phone]/[apiKey],
     * buang tipe yang dikecualikan, harga jual = modal + upsell tipe ([other] untuk tipe lain).
     * Sama dengan MobilePulsaService.syncPrepaidPricelistFromIak: tabel diganti hanya bila penyedia
     * memberi minimal satu produk; jawaban kosong / gagal membiarkan daftar lama.
     *
     * Mengembalikan jumlah produk yang disimpan.
     */
    suspend fun syncPricelist(phone: String?, apiKey: String?, upsells: Map<String, Double>, other: Double): Int {
        val products = PpobAktif.untuk(phone, apiKey).getPriceList()
        // Returning before deleteAll keeps the stored list on an empty or failed fetch.
        if (products.isEmpty()) return 0

        val dao = DatabaseHelper.database.moPulPriceListDao()
        dao.deleteAll()
        // Types are compared lowercased and trimmed, and a null type is kept. If every product is
        // excluded, the table stays empty and 0 is returned.
        val disimpan = products.filter { it.pulsa_type?.lowercase()?.trim() !in TIPE_DIKECUALIKAN }
        // Example: modal 10000, type "Pulsa", upsells {"pulsa": 500} gives harga 10500 while
        // harga_beli stays 10000. A missing price counts as 0.0.
        for (p in disimpan) {
            dao.upsert(
                MoPulPriceListEntity(
                    code = p.pulsa_code ?: "",
                    nickname = p.pulsa_code ?: "",
                    op = p.pulsa_op,
                    nama = p.pulsa_nama?.takeIf { it.isNotBlank() },
                    nominal = p.pulsa_nominal,
                    deskripsi = p.pulsa_deskripsi?.takeIf { it.isNotBlank() },
                    harga = hitungHargaJualPpob(p.pulsa_price ?: 0.0, p.pulsa_type, upsells, other),
                    type = p.pulsa_type,
                    masaaktif = p.masaaktif,
                    harga_beli = p.pulsa_price ?: 0.0
                )
            )
        }
        return disimpan.size
    }

    private companion object {
        /**
         * The set is compared against lowercased types, so entries must stay lowercase.
         */
        val TIPE_DIKECUALIKAN = setOf("esiminternational", "malaysia", "singapore", "thailand", "philipines")
    }
}
