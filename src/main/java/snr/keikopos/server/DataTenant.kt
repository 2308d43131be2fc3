/*
 * Converts the hosted tenant's users, company and access-rights data between database rows and API
 * models. users reads raw JSON rows from barisSejak starting at Long.MIN_VALUE and decodes fields
 * with teks and angka. perusahaan and hakAkses go through the DAOs. Both save methods stamp the
 * row with versiSimpanOperator and store it with synced = 1.
 */
package snr.keikopos.server

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.barisSejak
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.models.CreatePerusahaanRequest
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.models.UsersModel
import snr.keikopos.shared.repository.versiSimpanOperator

/** Users / Perusahaan / HakAkses tenant yang di-host, dibaca dan ditulis lewat database tenant. */
internal object DataTenant {

    /** Semua user tenant, termasuk yang terhapus (isDeleted ikut terkirim). */
    fun users(db: KeikoDatabase): List<UsersModel> =
        barisSejak(db, "users", Long.MIN_VALUE).map { b ->
            UsersModel(
                id = b.teks("id").orEmpty(),
                userId = b.teks("userId").orEmpty(),
                userName = b.teks("userName").orEmpty(),
                password = b.teks("password").orEmpty(),
                level = b.teks("level").orEmpty(),
                rowVersion = b.angka("rowVersion"),
                isDeleted = b.angka("isDeleted").toInt(),
            )
        }

    /**
     * getPerusahaan yields one nullable row, so the list is empty or holds one company.
     * ticketCharge is sent as pointKonversi.
     */
    suspend fun perusahaan(db: KeikoDatabase): List<PerusahaanModel> =
        listOfNotNull(db.perusahaanDao().getPerusahaan()).map { p ->
            PerusahaanModel(
                id = p.id,
                naPer = p.naPer,
                npwp = p.npwp,
                deskripsi = p.deskripsi,
                alamat = p.alamat,
                tlp = p.tlp,
                promo = p.promo,
                pkp = p.pkp,
                ppnVal = p.ppnVal,
                pointKonversi = p.ticketCharge,
                resetFaktur = p.resetFaktur,
                rowVersion = p.rowVersion,
                tipeUsaha = p.tipeUsaha,
            )
        }

    /**
     * A null level or permissions becomes an empty string in the model.
     */
    suspend fun hakAkses(db: KeikoDatabase): List<HakAksesModel> =
        db.hakAksesDao().getAllHakAkses().map { h ->
            HakAksesModel(h.id, h.level.orEmpty(), h.permissions.orEmpty(), h.rowVersion, h.isDeleted)
        }

    /** Simpan hak akses dengan versi baris baru supaya perangkat lain menariknya. */
    suspend fun simpanHakAkses(db: KeikoDatabase, h: HakAksesModel) {
        // The client's rowVersion goes through versiSimpanOperator to give the stored version.
        // synced = 1 marks a row written on the server itself.
        db.hakAksesDao().upsert(
            HakAksesEntity(h.id, h.level, h.permissions, versiSimpanOperator(h.rowVersion), h.isDeleted, synced = 1),
        )
    }

    /** Buat (atau perbarui) perusahaan [req.id]; kolom yang tidak dikirim tetap dari baris lama. */
    suspend fun simpanPerusahaan(db: KeikoDatabase, req: CreatePerusahaanRequest) {
        val dao = db.perusahaanDao()
        // The old row is reused only when its id matches req.id; otherwise a new entity is built
        // with ppnVal 0.0, ticketCharge 0.0, resetFaktur false and null npwp and promo. On reuse,
        // fields the request lacks (npwp, promo, ppnVal, ticketCharge, resetFaktur) carry over.
        val lama = dao.getPerusahaan()?.takeIf { it.id == req.id }
        // For a new company versiSimpanOperator receives null.
        val versi = versiSimpanOperator(lama?.rowVersion)
        dao.upsert(
            lama?.copy(
                naPer = req.nama, deskripsi = req.slogan, alamat = req.alamat, tlp = req.tlp, pkp = req.pkp,
                rowVersion = versi, synced = 1,
            ) ?: PerusahaanEntity(
                id = req.id, naPer = req.nama, npwp = null, deskripsi = req.slogan, alamat = req.alamat,
                tlp = req.tlp, promo = null, pkp = req.pkp, ppnVal = 0.0, ticketCharge = 0.0, resetFaktur = false,
                rowVersion = versi, synced = 1,
            ),
        )
    }

    /**
     * Yields null when the key is missing, not a primitive, or a non-string primitive, so a
     * numeric value in a text column ends up as "" after orEmpty.
     */
    private fun JsonObject.teks(kunci: String): String? = (this[kunci] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Yields 0 when the key is missing, not a primitive, or not a whole number: 1.5 gives 0.
     */
    private fun JsonObject.angka(kunci: String): Long = (this[kunci] as? JsonPrimitive)?.longOrNull ?: 0L
}
