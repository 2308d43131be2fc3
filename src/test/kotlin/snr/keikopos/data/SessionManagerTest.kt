/*
 * Exercises the SessionManager singleton against a fresh tenant database and settings. The tests
 * cover company and access rows that follow the stored level, persistence across a reload,
 * clearing, zoom and density normalisation, and a user refresh that keeps unsent local edits.
 * Settings writes land asynchronously, so the tests poll them through tunggu before relying on
 * them.
 */
package snr.keikopos.data

import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.UjiDb
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.models.UsersModel

class SessionManagerTest {

    /** Setter SessionManager menyimpan di latar belakang: tunggu sampai nilai tersimpan. */
    private fun tunggu(kunci: String, nilai: String?) {
        // Polls a fresh AppSettingService up to 200 times at 10 ms intervals, about 2 s in total,
        // and fails if the value never matches.
        repeat(200) { if (AppSettingService().getItem(kunci) == nilai) return; Thread.sleep(10) }
        fail("$kunci tidak tersimpan sebagai $nilai")
    }

    @Test
    fun sesiPerusahaanDanHakAksesMengikutiDataTersimpan() = runBlocking {
        val email = UjiDb.emailBaru()
        val db = UjiDb.buka(email)
        // One shared instance is used across tests, so each test sets the state it depends on.
        val sm = SessionManager.getInstance()
        sm.muEmail = email
        sm.level = "KASIR"
        tunggu("muEmail", email)
        tunggu("level", "KASIR")

        // With level KASIR, the current access entry is the one whose role is KASIR, giving
        // permission "jual".
        sm.replacePerusahaan(listOf(PerusahaanModel(id = email, naPer = "Toko Uji", alamat = "Jl. Satu", pkp = true)))
        sm.replaceHakAkses(listOf(HakAksesModel("1", "ADMIN", "semua"), HakAksesModel("2", "KASIR", "jual")))
        assertEquals("Toko Uji", sm.currentPerusahaan?.naPer)
        assertEquals("Jl. Satu", sm.storeAddress)
        assertEquals("jual", sm.currentHakAkses?.permissions)

        // Data ada di file database (koneksi lain) dan setting lain terbaca setelah muat ulang.
        DriverManager.getConnection("jdbc:sqlite:${UjiDb.rumah.path}/.keikopos/$email.db").use { c ->
            c.createStatement().executeQuery("SELECT naPer, pkp FROM perusahaan").use { rs ->
                assertTrue(rs.next()); assertEquals("Toko Uji", rs.getString(1)); assertEquals(1, rs.getInt(2))
            }
        }
        // The level is changed directly in settings, bypassing the session, so refreshLocalData
        // must reread it. The current access then switches to the ADMIN entry.
        AppSettingService().setItem("level", "ADMIN")
        sm.refreshLocalData()
        assertEquals("ADMIN", sm.level)
        assertEquals("semua", sm.currentHakAkses?.permissions)
        // The open database's owner is the session email.
        assertEquals(email, DatabaseHelper.getPemilikDb())

        // clear empties the in-memory session, the database owner and the tenant's company and
        // access tables.
        sm.clear()
        assertNull(sm.level)
        assertNull(sm.currentPerusahaan)
        assertNull(DatabaseHelper.getPemilikDb())
        assertNull(db.perusahaanDao().getPerusahaan())
        assertTrue(db.hakAksesDao().getAllHakAkses().isEmpty())

        // Sesi yang dikosongkan tetap kosong setelah aplikasi dibuka lagi (dibaca dari setting).
        tunggu("level", null)
        tunggu("muEmail", null)
        // After a clear, reloading from settings must not bring the old session back.
        sm.refreshLocalData()
        assertNull(sm.level)
        assertNull(sm.muEmail)
    }

    @Test
    fun zoomDanDensitasSelaluDinormalisasi() {
        val sm = SessionManager.getInstance()
        // 1.07 rounds to one decimal, giving 1.1, and NaN becomes 1. Starting from 5, one step up
        // gives 1.5, so 1.5 is the ceiling. Starting from 0.1, one step down gives 0.8, so 0.8 is
        // the floor. One step up from there gives 0.9, so a step is 0.1.
        sm.desktopZoom = 1.07f
        assertEquals(1.1f, sm.desktopZoom)
        sm.desktopZoom = Float.NaN
        assertEquals(1f, sm.desktopZoom)
        sm.desktopZoom = 5f
        sm.zoomNaik()
        assertEquals(1.5f, sm.desktopZoom)
        sm.desktopZoom = 0.1f
        sm.zoomTurun()
        assertEquals(0.8f, sm.desktopZoom)
        sm.zoomNaik()
        assertEquals(0.9f, sm.desktopZoom)
        // Density is trimmed and lowercased, and an unknown value falls back to "standar", which
        // is also what gets stored.
        sm.desktopDensity = " PADAT "
        assertEquals("padat", sm.desktopDensity)
        sm.desktopDensity = "raksasa"
        assertEquals("standar", sm.desktopDensity)
        tunggu("desktop_density", "standar")
    }

    @Test
    fun replaceUsersMemperbaruiUserServerTapiMenjagaUbahanLokal() = runBlocking {
        val db = UjiDb.buka()
        val sm = SessionManager.getInstance()
        // Rows written from server data count as synced, so nothing is queued to send.
        sm.replaceUsers(listOf(UsersModel("1", "budi", "Budi"), UsersModel("2", "sari", "Sari")))
        assertTrue(db.userDao().selectUnsynced().isEmpty())
        // User "sari" diubah lokal dan belum terkirim: tidak ditimpa data server.
        db.userDao().upsert(UserEntity("2", "sari", "Sari Lokal", "", "KASIR", 5, 0, 0))
        // The first user takes the server's new name. The second user was upserted locally and has
        // not been sent, so the server copy must not replace it.
        sm.replaceUsers(listOf(UsersModel("1", "budi", "Budi Baru"), UsersModel("2", "sari", "Sari Server")))
        val nama = db.pakaiKoneksi { c ->
            c.createStatement().executeQuery("SELECT userId, userName FROM users").use { rs ->
                buildMap { while (rs.next()) put(rs.getString(1), rs.getString(2)) }
            }
        }
        // The map is keyed by userId and holds userName.
        assertEquals(mapOf("budi" to "Budi Baru", "sari" to "Sari Lokal"), nama)
    }
}
