package snr.keikopos.services

import java.io.File
import java.nio.file.Files
import java.util.UUID

import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper

/**
 * Lingkungan uji server lokal di 8080: user.home di folder sementara, sesi LOCAL_LAN ke
 * 127.0.0.1 dengan email tenant baru. [pulihkan] mengembalikan yang diubah.
 */
object UjiServerLokal {
    /** Kunci sumber daya untuk uji yang memakai port 8080 (tidak boleh paralel). */
    const val PORT_8080 = "port-8080"

    /**
     * Created once per JVM and shared by every test. The shutdown hook deletes it only at exit,
     * not between tests.
     */
    private val rumah: File by lazy {
        Files.createTempDirectory("keiko-uji-server").toFile()
            .also { f -> Runtime.getRuntime().addShutdownHook(Thread { f.deleteRecursively() }) }
    }
    private var homeLama: String? = null
    private var sesiLama: Triple<String?, String, String>? = null

    fun emailBaru() = "srv-${UUID.randomUUID().toString().take(8)}@toko.id"

    /** Siapkan sesi tenant [email] dengan databasenya terbuka (tanpa menyalakan server). */
    fun siapkan(email: String) {
        // The original is saved only on the first call, so repeated siapkan calls still let
        // pulihkan restore the value from before any test.
        if (homeLama == null) homeLama = System.getProperty("user.home")
        System.setProperty("user.home", rumah.path)
        // Set only when absent, so an explicit setting is kept. pulihkan never undoes it.
        if (System.getProperty("java.util.prefs.userRoot") == null)
            System.setProperty("java.util.prefs.userRoot", File(rumah, "prefs").path)
        val sm = SessionManager.instance
        if (sesiLama == null) sesiLama = Triple(sm.muEmail, sm.operationMode, sm.localServerIp)
        sm.muEmail = email
        sm.operationMode = "LOCAL_LAN"
        sm.localServerIp = "127.0.0.1"
        DatabaseHelper.openFor(email)
    }

    /**
     * Stops the server before restoring the session, then clears the saved values so the next
     * siapkan records fresh ones.
     */
    fun pulihkan() {
        ServerManager.stopServer()
        sesiLama?.let { (email, mode, ip) ->
            val sm = SessionManager.instance
            sm.muEmail = email
            sm.operationMode = mode
            sm.localServerIp = ip
        }
        sesiLama = null
        homeLama?.let { System.setProperty("user.home", it) }
        homeLama = null
    }
}
