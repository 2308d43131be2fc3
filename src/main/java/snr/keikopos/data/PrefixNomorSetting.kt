/*
 * Reads and writes the automatic-number prefixes for customers and suppliers, stored as setting
 * rows keyed "nomor.prefixCustomer" and "nomor.prefixSupplier", and builds the next master number
 * from a prefix and a yyMM period. Reads and writes both trim and uppercase the value, so " ab "
 * is saved and read back as "AB". The "Aman" variants swallow exceptions: reads fall back to
 * DEFAULT, and writes only print. Each successful write is followed by a sync request. A blank
 * prefix turns numbering off, so the nomor...Berikutnya methods then return "" without touching
 * the database.
 */
package snr.keikopos.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.CustomerDao
import snr.keikopos.db.dao.SettingTokoDao
import snr.keikopos.db.dao.SupplierDao
import snr.keikopos.db.dao.awalanNomorMaster
import snr.keikopos.db.dao.nomorMasterBerikutnya
import snr.keikopos.db.dao.yyMMSekarang
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.shared.repository.SyncKick
import snr.keikopos.shared.repository.versiSimpanOperator

/**
 * Baca/simpan prefix + nomor berikutnya untuk Master Customer & Supplier.
 * Baris di [SettingTokoEntity] lewat [SettingTokoDao].
 *
 * Nomor baru = prefix + yyMM + urutan.
 */
object PrefixNomorSetting {

    /** Kosong = nomor tidak dibuat otomatis. */
    const val DEFAULT = ""

    /**
     * Only passed when the setting row is first created; the update path does not receive a
     * keterangan.
     */
    private const val KETERANGAN_CUSTOMER = "Awalan nomor otomatis Customer (Prefix + yyMM + urut)"
    private const val KETERANGAN_SUPPLIER = "Awalan nomor otomatis Supplier (Prefix + yyMM + urut)"

    /**
     * Shared by both async savers and never cancelled here, so a launched save keeps running after
     * its caller returns.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    suspend fun muatCustomer(dao: SettingTokoDao = DatabaseHelper.database.settingTokoDao()): String =
        prefixDari(dao, "nomor.prefixCustomer")

    suspend fun muatSupplier(dao: SettingTokoDao = DatabaseHelper.database.settingTokoDao()): String =
        prefixDari(dao, "nomor.prefixSupplier")

    /**
     * Any Exception from the DAO lookup or the read yields DEFAULT, which callers can only read as
     * "no automatic numbering".
     */
    suspend fun muatCustomerAman(): String =
        try { muatCustomer() } catch (e: Exception) { println("[PrefixNomorSetting] baca prefix customer gagal: ${e.message}"); DEFAULT }

    suspend fun muatSupplierAman(): String =
        try { muatSupplier() } catch (e: Exception) { println("[PrefixNomorSetting] baca prefix supplier gagal: ${e.message}"); DEFAULT }

    private suspend fun prefixDari(dao: SettingTokoDao, kode: String): String {
        val baris = dao.selectByKode(kode)
        // A missing row and a stored null both read as DEFAULT, so an unset setting behaves like a
        // blank prefix.
        val nilai = baris?.nilai ?: DEFAULT
        return nilai.trim().uppercase()
    }

    /** Nomor customer berikutnya untuk prefix + yyMM; kosong jika prefix kosong. */
    suspend fun nomorCustomerBerikutnya(
        prefix: String,
        yyMM: String = yyMMSekarang(),
        dao: CustomerDao = DatabaseHelper.database.customerDao()
    ): String {
        // Checked before any query, so a prefix of only spaces also returns "" and skips the
        // database.
        if (prefix.isBlank()) return ""
        // Looks up existing customer codes that start with prefix plus period; the result is
        // handed unchanged to nomorMasterBerikutnya, which derives the next sequence from it.
        val terakhir = dao.selectKodeDenganAwalan(awalanNomorMaster(prefix, yyMM))
        return nomorMasterBerikutnya(prefix, yyMM, terakhir)
    }

    suspend fun nomorSupplierBerikutnya(
        prefix: String,
        yyMM: String = yyMMSekarang(),
        dao: SupplierDao = DatabaseHelper.database.supplierDao()
    ): String {
        // Same rule as for customers, applied to supplier codes.
        if (prefix.isBlank()) return ""
        val terakhir = dao.selectKodeDenganAwalan(awalanNomorMaster(prefix, yyMM))
        return nomorMasterBerikutnya(prefix, yyMM, terakhir)
    }

    /**
     * Fire-and-forget on the Default dispatcher: the caller is not told when the write finishes or
     * whether it failed. A failure is only printed, so it never cancels [scope] for later saves.
     */
    fun simpanCustomerAsync(prefix: String) {
        scope.launch { simpanCustomerAman(prefix) }
    }

    fun simpanSupplierAsync(prefix: String) {
        scope.launch { simpanSupplierAman(prefix) }
    }

    /**
     * Simpan prefix nomor baru untuk customer.
     *
     * @param prefix Prefix nomor customer.
     */
    private suspend fun simpanCustomerAman(prefix: String) {
        try {
            simpanCustomer(prefix)
        } catch (e: Exception) {
            println("[PrefixNomorSetting] simpan prefix customer gagal: ${e.message}")
        }
    }

    /**
     * Simpan prefix nomor baru untuk supplier.
     *
     * @param prefix Prefix nomor supplier.
     */
    private suspend fun simpanSupplierAman(prefix: String) {
        try {
            simpanSupplier(prefix)
        } catch (e: Exception) {
            println("[PrefixNomorSetting] simpan prefix supplier gagal: ${e.message}")
        }
    }

    suspend fun simpanCustomer(prefix: String, dao: SettingTokoDao = DatabaseHelper.database.settingTokoDao()) {
        tulisBaris(dao, "nomor.prefixCustomer", KETERANGAN_CUSTOMER, prefix)
    }

    suspend fun simpanSupplier(prefix: String, dao: SettingTokoDao = DatabaseHelper.database.settingTokoDao()) {
        tulisBaris(dao, "nomor.prefixSupplier", KETERANGAN_SUPPLIER, prefix)
    }

    private suspend fun tulisBaris(dao: SettingTokoDao, kode: String, keterangan: String, prefix: String) {
        val nilai = prefix.trim().uppercase()
        // The existing row decides between insert and update and supplies the old rowVersion.
        val ada = dao.selectByKode(kode)
        // Versi simpan dihitung dari versi baris lama (jika ada).
        val versiBaru = versiSimpanOperator(ada?.rowVersion)
        // A first save uses kode as the id too, so later saves find the same row through
        // selectByKode.
        if (ada == null) {
            dao.upsert(
                SettingTokoEntity(
                    id = kode,
                    kode = kode,
                    nilai = nilai,
                    keterangan = keterangan,
                    updatedBy = labelDevice(),
                    rowVersion = versiBaru,
                    isDeleted = 0,
                )
            )
        } else {
            // Only nilai, updatedBy and rowVersion change; keterangan and isDeleted keep their
            // stored values.
            dao.updateNilai(
                kode = kode,
                nilai = nilai,
                updatedBy = labelDevice(),
                rowVersion = versiBaru,
            )
        }
        // Reached only when the write did not throw, so a failed save requests no sync.
        SyncKick.minta()
    }

    /**
     * Any failure while reading the session, or a blank deviceId, gives the label "device".
     */
    private fun labelDevice(): String = try {
        SessionManager.getInstance().deviceId.ifBlank { "device" }
    } catch (_: Throwable) {
        "device"
    }
}
