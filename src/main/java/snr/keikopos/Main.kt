package snr.keikopos

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking

import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.services.JejakSync
import snr.keikopos.services.ServerManager
import snr.keikopos.services.apakahMesinHostLan
import snr.keikopos.services.seedRegistryServerLokal
import snr.keikopos.util.pasangPenangkapCrash

/**
 * Start satu node POS (tanpa jendela): penangkap crash, database tenant yang login, sesi,
 * server LAN embedded bila mesin ini host LAN, sinkron latar + event stream, sapaan pole
 * display. Jalan terus sampai dihentikan.
 */
fun main(): Unit = runBlocking {
    // Installed before anything else so that failures in the startup steps below fall under it
    // too.
    pasangPenangkapCrash()
    // Opens the tenant file for the email stored in app settings before the session is read, so
    // refreshLocalData below works against that tenant's database.
    DatabaseHelper.openFor(AppSettingService().getMuEmail())
    val sesi = SessionManager.getInstance()
    sesi.refreshLocalData()
    JejakSync.muat(sesi.muEmail)
    // Only a machine judged to be the LAN host starts the embedded server and seeds the registry.
    if (apakahMesinHostLan(
            sesi.operationMode, sesi.localServerIp, ServerManager.isRunning(),
            ServerManager::apakahAlamatMesinSendiri, ServerManager::adaServerLainMelayani8080
        )
    ) {
        ServerManager.startServer()
        seedRegistryServerLokal(sesi.muEmail.orEmpty(), sesi.keikoToken)
    }
    BackgroundSyncManager.start()
    PeripheralManager.showWelcome(sesi)
    // Never returns normally; the server and sync keep running until the coroutine is cancelled.
    awaitCancellation()
}
