package snr.keikopos.server

import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty

import java.io.File

import kotlin.system.exitProcess

import snr.keikopos.services.LocalServerService

/**
 * Program server lokal (dijalankan launcher layanan LocalServerService):
 * `snr.keikopos.server.MainKt --port N --data-dir DIR`.
 *
 * Tenant diambil dari database di DIR (lihat [RegistryService.pasangDariFolder]); folder yang
 * masih kosong menunggu registry seed pertama. Server melayani sampai prosesnya dihentikan.
 */
fun main(args: Array<String>) {
    var port = 8080
    var dataDir = LocalServerService.folderData()
    var i = 0
    // Each flag consumes the next argument through ++i, and the trailing i++ then steps past that
    // value. A flag without a value, or any unknown argument, exits with status 2.
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = args.getOrNull(++i)?.toIntOrNull() ?: keluarSalah("--port butuh angka")
            "--data-dir" -> dataDir = File(args.getOrNull(++i) ?: keluarSalah("--data-dir butuh folder")).absoluteFile
            else -> keluarSalah("argumen tidak dikenal: ${args[i]}")
        }
        i++
    }
    // The folder is created before pasangDariFolder, so a fresh data dir just waits for the first
    // registry seed.
    dataDir.mkdirs()
    RegistryService.pasangDariFolder(dataDir)
    val tenant = RegistryService.hostTenantEmail() ?: "(belum ada — menunggu registry seed)"
    println("[Server] data-dir=${dataDir.path} tenant=$tenant port=$port")
    embeddedServer(Netty, port = port, host = "0.0.0.0") { module() }.start(wait = true)
}

/**
 * Returns Nothing, so it can sit on the right of ?: wherever the argument parser expects a value.
 */
private fun keluarSalah(pesan: String): Nothing {
    System.err.println("[Server] $pesan\nPemakaian: snr.keikopos.server.MainKt --port N --data-dir DIR")
    exitProcess(2)
}
