/*
 * Tests the store settings kept as setting_toko rows: number prefixes with next-number generation,
 * the show-stock flag and the point conversion value. SyncKick's receiver counts sync requests in
 * diminta, so the tests can check which saves ask for a push. Each setting is cached in a
 * preferences node, seeded from the cache only while no row exists, and reset when another device
 * deletes the row.
 */
package snr.keikopos.data

import com.russhwolf.settings.PreferencesSettings
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.UjiDb
import snr.keikopos.db.UjiDb.baris
import snr.keikopos.db.UjiDb.nilai
import snr.keikopos.db.terapkanBaris
import snr.keikopos.shared.repository.SyncKick

class SettingTokoTest {
    private var diminta = 0
    /**
     * The receiver is installed as the instance is built, so diminta counts only requests made by
     * this test's calls.
     */
    private val db = UjiDb.buka().also { SyncKick.penerima = { diminta++ } }
    /**
     * A random preferences node keeps this cache separate from other tests and from real settings.
     */
    private val cache = AppSettingService(PreferencesSettings(Preferences.userRoot().node("uji-${UUID.randomUUID()}")))

    @AfterTest
    fun lepas() { SyncKick.penerima = null }

    @Test
    fun prefixCustomerSupplierDanNomorBerikutnya() = runBlocking {
        assertEquals("", PrefixNomorSetting.muatCustomer())
        // The padded value is saved trimmed and then overwritten. Prefixes are stored uppercase.
        PrefixNomorSetting.simpanCustomer(" cs ")
        PrefixNomorSetting.simpanCustomer("cu")
        PrefixNomorSetting.simpanSupplier("sp")
        assertEquals("CU", PrefixNomorSetting.muatCustomer())
        assertEquals("SP", PrefixNomorSetting.muatSupplier())
        // Each of the three saves requested one sync.
        assertEquals(3, diminta)
        // Two customer saves leave a single row, so saving updates the existing key rather than
        // adding one.
        assertEquals(1, (nilai(db, "SELECT COUNT(*) FROM setting_toko WHERE id = 'nomor.prefixCustomer'") as Number).toInt())

        terapkanBaris(db, "customer", listOf(
            baris("id" to "1", "kode" to "CU24120007", "rowVersion" to 1),
            baris("id" to "2", "kode" to "CU24120012", "rowVersion" to 1),
            baris("id" to "3", "kode" to "CU24110099", "rowVersion" to 1),
        ), synced = 1)
        // Among codes starting "CU2412", the highest four-digit sequence is 0012, so the next is
        // 0013. The code with a different middle segment is ignored.
        assertEquals("CU24120013", PrefixNomorSetting.nomorCustomerBerikutnya("CU", "2412"))
        // No code matches "CU2410", so numbering starts at 0001.
        assertEquals("CU24100001", PrefixNomorSetting.nomorCustomerBerikutnya("CU", "2410"))
        assertEquals("SP24120001", PrefixNomorSetting.nomorSupplierBerikutnya("SP", "2412"))
        // A blank prefix yields an empty number.
        assertEquals("", PrefixNomorSetting.nomorSupplierBerikutnya(" ", "2412"))
    }

    @Test
    fun simpanPrefixLatarTetapJalanSetelahSatuSimpanGagal() {
        fun sql(perintah: String) = db.pakaiKoneksi { c -> c.createStatement().use { it.execute(perintah) } }
        // Tulisan database gagal sekali (trigger menolak INSERT), lalu pulih.
        sql("CREATE TRIGGER tolak BEFORE INSERT ON setting_toko BEGIN SELECT RAISE(ABORT, 'disk penuh'); END")
        PrefixNomorSetting.simpanSupplierAsync("gagal")
        // The pause gives the failing save time to run before the trigger is dropped.
        Thread.sleep(500)
        sql("DROP TRIGGER tolak")
        // This later save must still run, so one failed background write must not stop the saver.
        PrefixNomorSetting.simpanCustomerAsync("cu")
        val akhir = System.currentTimeMillis() + 5_000
        // Polls up to 5 s because the save is asynchronous.
        while (runBlocking { PrefixNomorSetting.muatCustomer() } != "CU" && System.currentTimeMillis() < akhir) Thread.sleep(50)
        assertEquals("CU", runBlocking { PrefixNomorSetting.muatCustomer() })
        // The failed supplier save leaves no value behind.
        assertEquals("", runBlocking { PrefixNomorSetting.muatSupplier() })
    }

    @Test
    fun tampilkanStokTersimpanDanBarisTerhapusKembaliKeDefault() = runBlocking {
        val dao = db.settingTokoDao()
        // Tanpa baris: cache "false" disemai sekali saja.
        cache.setItem("TampilkanStokPencarian", "false")
        // Seeding writes the cached value only when no row exists, so it returns true once and
        // then false.
        assertTrue(TampilkanStokSetting.seedDariCacheBilaBelumAda(cache, dao))
        assertFalse(TampilkanStokSetting.seedDariCacheBilaBelumAda(cache, dao))
        TampilkanStokSetting.simpan(true, cache, dao)
        assertEquals("true", dao.selectByKode("tampilan.stokPencarian")?.nilai)
        // The seed and the save together leave two counted sync requests at this point.
        assertEquals(2, diminta)

        // Perangkat lain menghapus baris: nilai kembali ke default dan cache dibuang.
        val versi = dao.selectByKode("tampilan.stokPencarian")!!.rowVersion
        cache.setItem("TampilkanStokPencarian", "false")
        // Applies the same row as synced, with a higher rowVersion and isDeleted set, as if
        // another device had deleted it.
        terapkanBaris(db, "setting_toko", listOf(baris("id" to "tampilan.stokPencarian", "kode" to "tampilan.stokPencarian",
            "nilai" to "false", "rowVersion" to versi + 1, "isDeleted" to 1)), synced = 1)
        // Loading reports the reset and drops the cache. The deleted row still exists, so seeding
        // will not revive it.
        assertTrue(TampilkanStokSetting.muatTersinkron(dao, cache))
        assertNull(cache.getItem("TampilkanStokPencarian"))
        assertFalse(TampilkanStokSetting.seedDariCacheBilaBelumAda(cache, dao))

        // Simpan lagi menghidupkan baris yang sama.
        TampilkanStokSetting.simpan(false, cache, dao, push = false)
        assertEquals(0, dao.selectByKode("tampilan.stokPencarian")?.isDeleted)
        assertFalse(TampilkanStokSetting.muatTersinkron(dao, cache))
    }

    @Test
    fun pointKonversiTulisBacaDanCache() = runBlocking {
        val dao = db.settingTokoDao()
        // With no row and no cache, the value is 0.0.
        assertEquals(0.0, PointKonversiSetting.muatTersinkron(dao, cache))
        cache.setItem("point_konversi", "250")
        // Seeding from the cached "250" with push = false makes no sync request, so the count
        // later shows only the save.
        assertTrue(PointKonversiSetting.seedDariCacheBilaBelumAda(cache, dao, push = false))
        assertEquals(250.0, PointKonversiSetting.muatTersinkron(dao, cache))

        PointKonversiSetting.simpan(1000.0, cache, dao)
        val baris = dao.selectByKode("point.konversi")!!
        assertEquals("point.konversi", baris.id)
        assertEquals("1000.0", baris.nilai)
        assertEquals(1, diminta)
        // With an explicit now, the row's rowVersion is set to exactly that value. Loading also
        // rewrites the cache as "1500.0".
        PointKonversiSetting.tulisBaris(dao, 1500.0, oleh = "K2", now = baris.rowVersion + 5)
        assertEquals(baris.rowVersion + 5, dao.selectByKode("point.konversi")!!.rowVersion)
        assertEquals(1500.0, PointKonversiSetting.muatTersinkron(dao, cache))
        assertEquals("1500.0", cache.getItem("point_konversi"))

        // Nilai rusak di baris: cache terakhir yang berlaku.
        dao.updateNilai("point.konversi", "abc", "K2", baris.rowVersion + 6)
        // "abc" does not parse, so the last cached value is used.
        assertEquals(1500.0, PointKonversiSetting.muatTersinkron(dao, cache))

        // Simpan beruntun di milidetik yang sama, atau di atas versi dari jam yang lebih maju:
        // versi baris tetap naik, jadi server selalu menerima ubahan terakhir.
        dao.updateNilai("point.konversi", "1500.0", "K2", System.currentTimeMillis() + 86_400_000L)
        // The stored version is a day ahead of the clock. Each save must still produce a strictly
        // larger version than the one before it.
        var lalu = dao.selectByKode("point.konversi")!!.rowVersion
        repeat(3) {
            PointKonversiSetting.simpan(2000.0 + it, cache, dao)
            val versi = dao.selectByKode("point.konversi")!!.rowVersion
            assertTrue(versi > lalu, "$versi <= $lalu")
            lalu = versi
        }
    }
}
