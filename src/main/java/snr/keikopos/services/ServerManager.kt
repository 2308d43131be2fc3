package snr.keikopos.services

import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.server.RegistryService
import snr.keikopos.server.module

object ServerManager {
    private var server: EmbeddedServer<*, *>? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Pasang host tenant lalu nyalakan engine embedded di port 8080.
     *
     * Host tenant dipasang dulu sebelum engine dinyalakan. Kalau port 8080 sudah
     * dilayani pihak lain, engine kedua tidak dinyalakan. `wait = false` supaya
     * pemanggil tidak diblok.
     */
    fun startServer() {
        // Runs before the already-running check, so every call refreshes the host tenant from the
        // current session even when the server is up.
        pasangHostTenant()
        if (server != null) return
        // A TCP probe stands in for a port check, so any listener on 8080, not only this app,
        // stops the embedded engine from starting.
        if (adaServerLainMelayani8080()) {
            println("[ServerManager] port 8080 sudah dilayani pihak lain (layanan/server lokal) — server embedded tidak dinyalakan")
            return
        }
        try {
            // Binds every interface so other devices on the network can reach it; module()
            // supplies the routes.
            server = embeddedServer(Netty, port = 8080, host = "0.0.0.0") { module() }
            server?.start(wait = false)
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed start leaves server null, so isRunning() stays false and a later
            // startServer() tries again.
            server = null
        }
    }

    /**
     * Apakah [ip] mengarah ke mesin ini sendiri (loopback atau alamat IPv4 salah satu
     * NIC lokal yang aktif)?
     */
    fun apakahAlamatMesinSendiri(ip: String): Boolean {
        val t = ip.trim()
        if (t.isEmpty()) return false
        // "::1" is matched only as text; the interface scan below compares IPv4 addresses only.
        if (t == "127.0.0.1" || t == "::1" || t.equals("localhost", ignoreCase = true)) return true
        return try {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .any { nif ->
                    nif.inetAddresses.toList().any { it is Inet4Address && it.hostAddress == t }
                }
        } catch (e: Exception) {
            println("[ServerManager] cek alamat mesin sendiri gagal: ${e::class.simpleName}: ${e.message}")
            false
        }
    }

    private fun pasangHostTenant() {
        val email = SessionManager.getInstance().muEmail?.trim()?.takeIf { it.isNotEmpty() }
        // Database hanya ikut dipasang kalau pemilik database sama dengan email sesi.
        val dbPunyaSesi = email != null && DatabaseHelper.getPemilikDb() == email
        RegistryService.setHostTenantEmail(email)
        RegistryService.setHostTenantDb(if (dbPunyaSesi) DatabaseHelper.getDatabase() else null)
        if (email != null) println("[ServerManager] host tenant diset: $email (dbMilikSesi=$dbPunyaSesi)")
    }

    fun stopServer() {
        // Waits up to 1 s for requests in flight and forces a stop by 2 s.
        server?.stop(gracePeriodMillis = 1000, timeoutMillis = 2000)
        server = null
        // Jangan host-kan tenant tanpa server.
        RegistryService.setHostTenantEmail(null)
        RegistryService.setHostTenantDb(null)
    }

    fun isRunning(): Boolean = server != null

    fun isSupported(): Boolean = true

    /**
     * Apakah port 8080 sudah dilayani? Probe TCP ke 127.0.0.1 dengan batas waktu 400 ms.
     */
    fun adaServerLainMelayani8080(): Boolean = try {
        Socket().use {
            // A successful connect within 400 ms means something is listening; a refusal, a
            // timeout or any other error reads as free.
            it.connect(InetSocketAddress("127.0.0.1", 8080), 400)
            true
        }
    } catch (_: Exception) {
        false
    }

    // ─── Layanan OS via LocalServerService ───

    fun statusLayanan(): String = LocalServerService.status()

    fun pasangLayanan(): String = LocalServerService.pasang()

    fun lepasLayanan(): String = LocalServerService.lepas()

    fun mulaiUlangLayanan(): String = LocalServerService.mulaiUlang()

    fun diagnostikLayanan(): String = LocalServerService.diagnostik()
}
