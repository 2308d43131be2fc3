package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase

class CustomerDao(private val db: KeikoDatabase) {
    /** Kode customer tertinggi yang diawali [awalan]; null bila belum ada. */
    suspend fun selectKodeDenganAwalan(awalan: String): String? = kodeTertinggi(db, "customer", awalan)
}

class SupplierDao(private val db: KeikoDatabase) {
    /** Kode supplier tertinggi yang diawali [awalan]; null bila belum ada. */
    suspend fun selectKodeDenganAwalan(awalan: String): String? = kodeTertinggi(db, "supplier", awalan)
}

/** Kode master tertinggi di [tabel] (customer/supplier) dengan awalan [awalan]. */
private suspend fun kodeTertinggi(db: KeikoDatabase, tabel: String, awalan: String): String? = db.io { c ->
    c.kueri(
        "SELECT kode FROM $tabel WHERE substr(kode, 1, ?) = ? ORDER BY length(kode) DESC, kode DESC LIMIT 1",
        awalan.length, awalan,
    ) { it.getString(1) }.firstOrNull()
}
