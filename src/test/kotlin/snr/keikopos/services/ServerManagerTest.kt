package snr.keikopos.services

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode

import java.net.InetAddress
import java.net.ServerSocket

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.parallel.ResourceLock

import snr.keikopos.server.RegistryService

/** Server embedded di 8080, deteksi host LAN, registry seed. Memakai port 8080. */
@Tag("port8080")
@ResourceLock(UjiServerLokal.PORT_8080)
class ServerManagerTest {
    @AfterTest
    fun bersihkan() = UjiServerLokal.pulihkan()

    private fun hostLan() = apakahMesinHostLan(
        "LOCAL_LAN", "127.0.0.1", ServerManager.isRunning(),
        ServerManager::apakahAlamatMesinSendiri, ServerManager::adaServerLainMelayani8080,
    )

    @Test
    fun menyalaDi8080MengHostTenantSesiMenerimaSeedLaluBerhenti() = runBlocking {
        val email = UjiServerLokal.emailBaru()
        UjiServerLokal.siapkan(email)
        assertFalse(ServerManager.adaServerLainMelayani8080(), "port 8080 harus bebas untuk uji ini")
        // Expected true even before startServer, while 8080 is free.
        assertTrue(hostLan())

        ServerManager.startServer()
        assertTrue(ServerManager.isRunning())
        assertTrue(hostLan())
        HttpClient().use { http ->
            assertEquals(HttpStatusCode.OK, http.get("http://127.0.0.1:8080/$email/api/Users").status)
            // Tenant lain tidak di-host.
            assertEquals(HttpStatusCode.NotFound, http.get("http://127.0.0.1:8080/lain@toko.id/api/Users").status)
        }
        // An email padded with spaces is still accepted, while another tenant or a blank license
        // is refused.
        assertTrue(seedRegistryServerLokal(" $email ", "lisensi-1"))
        assertFalse(seedRegistryServerLokal("lain@toko.id", "lisensi-1"), "seed tenant lain ditolak")
        assertFalse(seedRegistryServerLokal(email, " "))

        ServerManager.stopServer()
        assertFalse(ServerManager.isRunning())
        // After stopping, the registry has no hosted tenant and seeding is refused.
        assertEquals(null, RegistryService.hostTenantEmail())
        assertFalse(ServerManager.adaServerLainMelayani8080())
        assertFalse(seedRegistryServerLokal(email, "lisensi-1"))
    }

    @Test
    fun tidakMenyalaBila8080SudahDilayaniPihakLain() = runBlocking {
        val email = UjiServerLokal.emailBaru()
        UjiServerLokal.siapkan(email)
        ServerSocket(8080, 50, InetAddress.getByName("127.0.0.1")).use {
            ServerManager.startServer()
            assertFalse(ServerManager.isRunning())
            // Layanan lain yang melayani 8080: mesin ini bukan host embedded.
            assertFalse(hostLan())
            assertFalse(seedRegistryServerLokal(email, "lisensi-1"))
        }
    }
}
