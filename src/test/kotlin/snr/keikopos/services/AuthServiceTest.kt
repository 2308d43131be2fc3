/*
 * Runs AuthService against the embedded local server on port 8080, with a new tenant email for
 * each test instance. Setup prepares the tenant, inserts the user KASIR1 and starts the server.
 * Teardown clears the saved fallback login and calls UjiServerLokal.pulihkan. Tests cover master
 * login from a stored fallback, reading and writing tenant data, and cloud-only calls that must be
 * refused.
 */
package snr.keikopos.services

import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.parallel.ResourceLock

import snr.keikopos.data.FallbackManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.LoginBootstrapResponse
import snr.keikopos.models.UsersMasterModel

/** AuthService menjawab dari server lokal embedded (port 8080). */
@Tag("port8080")
@ResourceLock(UjiServerLokal.PORT_8080)
class AuthServiceTest {
    /**
     * A new email per instance keeps the tests from sharing tenant data.
     */
    private val email = UjiServerLokal.emailBaru()
    private val auth = AuthService()

    @BeforeTest
    fun nyalakan() = runBlocking {
        UjiServerLokal.siapkan(email)
        // KASIR1 is the only user the login test expects back.
        DatabaseHelper.database.userDao().upsert(UserEntity("u1", "KASIR1", "Kasir Satu", "rahasia", "KASIR", 5, 0, 1))
        ServerManager.startServer()
        assertTrue(ServerManager.isRunning())
    }

    @AfterTest
    fun matikan() {
        FallbackManager.clearFallback()
        UjiServerLokal.pulihkan()
    }

    /**
     * Saves a LOCAL_LAN fallback for surel with password pw-master, token tok-host and expiry
     * 2030-01-31.
     */
    private fun simpanFallback(surel: String) = FallbackManager.saveFallback(
        surel, "pw-master",
        LoginBootstrapResponse(success = true, token = "tok-host", user = UsersMasterModel(type = "Small", expired = "2030-01-31")),
        "LOCAL_LAN",
    )

    @Test
    fun loginMasterDariFallbackHostDanDatabaseTenant() = runBlocking {
        // Fallback host milik tenant lain: ditolak, diminta login online.
        simpanFallback("lain@toko.id")
        assertTrue(auth.loginMaster(email, "pw-master").let { !it.success && it.message.contains("login online") })

        simpanFallback(email)
        val hasil = auth.loginMaster(email, "pw-master")
        assertTrue(hasil.success, hasil.message)
        assertEquals("tok-host", hasil.token)
        assertEquals("2030-01-31", hasil.user?.expired)
        // The user list comes from the tenant database filled in nyalakan, not from the fallback.
        assertEquals(listOf("KASIR1"), hasil.users.map { it.userId })

        // A wrong password and a different email both fail, even with a matching fallback stored.
        assertFalse(auth.loginMaster(email, "salah").success)
        assertFalse(auth.loginMaster("lain@toko.id", "pw-master").success)
    }

    @Test
    fun bacaTulisUsersPerusahaanHakAksesDanOutboxWhatsApp() = runBlocking {
        // A null token still returns this tenant's users.
        assertEquals(listOf("Kasir Satu"), auth.getUsers(null, email).map { it.userName })

        assertTrue(auth.createPerusahaan(email, "Toko Uji", "Murah", "Jl. Satu", "0812", true, email).success)
        val p = auth.getPerusahaan("tok", email).single()
        assertEquals("Toko Uji", p.naPer)
        assertEquals("Jl. Satu", p.alamat)
        assertTrue(p.pkp)

        assertTrue(auth.saveHakAkses(HakAksesModel("KASIR", "KASIR", "jual,retur"), email = email).success)
        val h = auth.getHakAkses(email = email).single()
        assertEquals("jual,retur", h.permissions)
        // A saved row gets a positive rowVersion.
        assertTrue(h.rowVersion > 0)

        assertTrue(auth.sendWhatsAppMessage("08123", "Halo").success)
        // Reads the outbox table over JDBC to confirm the message was really queued, not just
        // reported as sent.
        val antre = DatabaseHelper.database.pakaiKoneksi { k ->
            k.prepareStatement("SELECT phone, message FROM whatsapp_outbox").use { ps ->
                ps.executeQuery().use { rs -> rs.next(); "${rs.getString(1)}|${rs.getString(2)}" }
            }
        }
        assertEquals("08123|Halo", antre)
        // Another tenant's email sees no users.
        assertTrue(auth.getUsers(email = "lain@toko.id").isEmpty())
    }

    @Test
    fun layananAkunDanLisensiCloudDitolak() = runBlocking {
        val daftar = auth.registerWithOtp(email, "pw", "Nama", "123456")
        assertFalse(daftar.success)
        assertTrue(daftar.message.contains("lisensi"), daftar.message)
        // Both license calls answer null.
        assertNull(auth.refreshLicense(email))
        assertNull(auth.updateSubscription(email, "Large", "2099-12-31"))
    }
}
