package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase

/**
 * The two classes differ only in table name. The returned code is what nomorMasterBerikutnya takes
 * as terakhir.
 */
class CustomerDao(private val db: KeikoDatabase) {
    /** Kode customer tertinggi yang diawali [awalan]; null bila belum ada. */
    suspend fun selectKodeDenganAwalan(awalan: String): String? = nilaiTertinggiBerawalan(db, "customer", "kode", awalan)
}

class SupplierDao(private val db: KeikoDatabase) {
    /** Kode supplier tertinggi yang diawali [awalan]; null bila belum ada. */
    suspend fun selectKodeDenganAwalan(awalan: String): String? = nilaiTertinggiBerawalan(db, "supplier", "kode", awalan)
}
