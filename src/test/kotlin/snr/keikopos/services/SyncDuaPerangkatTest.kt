/*
 * Runs an end-to-end sync scenario across separate JVMs: a LAN server program on port 8080 and two
 * devices, each with its own home and preferences folder. PerangkatUji is the program the child
 * JVMs run. In host mode it saves a fallback login and creates the tenant database in the server's
 * data folder, then exits. In device mode it logs in over LOCAL_LAN, starts background sync and
 * answers commands from stdin. Perangkat drives one device by writing a command and taking the
 * next reply. One class instance is shared and tests run by @Order, so later tests rely on state
 * left by earlier ones.
 */
package snr.keikopos.services

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.system.exitProcess
import kotlin.test.fail
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import snr.keikopos.data.FallbackManager
import snr.keikopos.data.PointKonversiSetting
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.LoginBootstrapResponse
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.shared.repository.SyncTracker

/**
 * Shared by the host setup and both devices, so all three work on the same tenant account.
 */
private const val EMAIL = "toko.sinkron@contoh.id"
private const val SANDI = "rahasia1"

/**
 * Dua perangkat (JVM sendiri-sendiri, home sendiri, LOCAL_LAN ke 127.0.0.1) dan program server
 * LAN di port 8080, dijalankan seperti pengguna baru: host sudah pernah login (fallback), perangkat
 * mengisi mode + IP, login ke server LAN, lalu sinkron latar jalan.
 */
@Tag("port8080")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class SyncDuaPerangkatTest {
    /**
     * Holds every child's home, stderr file and output file plus the server data; deleted in
     * selesai.
     */
    private val akar = Files.createTempDirectory("sync2").toFile()
    private lateinit var server: Process
    private lateinit var a: Perangkat
    private lateinit var b: Perangkat

    /**
     * Replies are paired with commands only by arrival order in hasil, so calls on one device must
     * not overlap, and a reply arriving after a timeout would be taken by the next command.
     */
    class Perangkat(val p: Process) {
        val hasil = LinkedBlockingQueue<String>()
        init {
            // A daemon thread keeps only stdout lines prefixed with @@, minus the prefix, and
            // drops every other line.
            Thread {
                p.inputStream.bufferedReader().forEachLine { if (it.startsWith("@@ ")) hasil.put(it.removePrefix("@@ ")) }
            }.apply { isDaemon = true }.start()
        }
        fun minta(perintah: String): String {
            // Blocks up to 90 s for the next reply; a timeout fails the test with the command in
            // the message.
            p.outputStream.write("$perintah\n".toByteArray()); p.outputStream.flush()
            return hasil.poll(90, TimeUnit.SECONDS) ?: fail("perangkat tidak menjawab '$perintah'")
        }
        /** Ulangi [perintah] sampai jawabannya memenuhi [cocok] atau [batasMs] habis; hasil jawaban terakhir. */
        fun tunggu(perintah: String, batasMs: Long = 20_000, cocok: (String) -> Boolean): String {
            // Sends at least once even when batasMs is 0; retries are 250 ms apart, and each one
            // can itself wait up to 90 s.
            val akhir = System.currentTimeMillis() + batasMs
            var j = minta(perintah)
            while (!cocok(j) && System.currentTimeMillis() < akhir) { Thread.sleep(250); j = minta(perintah) }
            return j
        }
    }

    /**
     * Builds a command for a child JVM using this JVM's java binary and test classpath, with
     * headless AWT and with user.home and the preferences root redirected under akar/nama; stderr
     * goes to akar/nama.err.
     */
    private fun jvm(nama: String, vararg arg: String): ProcessBuilder {
        val home = File(akar, nama).apply { mkdirs() }
        val cp = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        return ProcessBuilder(
            listOf(File(System.getProperty("java.home"), "bin/java").path, "-Xmx256m", "-Duser.home=${home.path}",
                "-Djava.util.prefs.userRoot=${File(home, "prefs").path}", "-Djava.awt.headless=true", "-cp", cp) + arg,
        ).redirectError(File(akar, "$nama.err"))
    }

    private fun port8080Hidup() = runCatching { Socket("127.0.0.1", 8080).close() }.isSuccess

    @BeforeAll
    fun mulai() {
        // Port 8080 dipakai BaseUrl untuk LOCAL_LAN: tidak pindah port, gagal jelas bila terpakai.
        try { ServerSocket(8080).close() } catch (e: Exception) { fail("port 8080 sedang dipakai proses lain: ${e.message}") }
        val data = File(akar, "server/data")
        // Host setup and server both use the name server, so they share one home and preferences
        // root; the host must exit 0 within 60 s.
        val host = jvm("server", PerangkatUji::class.java.name, "host", data.path).redirectOutput(File(akar, "host.out")).start()
        assertTrue(host.waitFor(60, TimeUnit.SECONDS) && host.exitValue() == 0, "persiapan host gagal")
        server = jvm("server", "snr.keikopos.server.MainKt", "--port", "8080", "--data-dir", data.path)
            .redirectOutput(File(akar, "server.out")).start()
        val akhir = System.currentTimeMillis() + 60_000
        // Waits up to 60 s for 8080 to accept connections, failing at once if the server process
        // dies.
        while (!port8080Hidup()) { if (!server.isAlive || System.currentTimeMillis() > akhir) fail("server LAN tidak hidup"); Thread.sleep(200) }
        Thread.sleep(500)
        // After a 500 ms settle, the server must still be alive, so a port held by another process
        // is not mistaken for it; the failure shows the last 2000 chars of its stderr.
        assertTrue(server.isAlive, "server LAN berhenti (port 8080 direbut proses lain?): " + File(akar, "server.err").readText().takeLast(2000))
        a = Perangkat(jvm("a", PerangkatUji::class.java.name, "perangkat", "dev-A").start())
        b = Perangkat(jvm("b", PerangkatUji::class.java.name, "perangkat", "dev-B").start())
        // Each device answers siap with masuk only when its login succeeded.
        assertEquals("masuk", a.minta("siap")); assertEquals("masuk", b.minta("siap"))
    }

    @AfterAll
    fun selesai() {
        // Stops devices and server, forcing a kill after 10 s, then waits up to 10 s for 8080 to
        // stop accepting connections before deleting akar.
        listOf(a.p, b.p, server).forEach { it.destroy(); if (!it.waitFor(10, TimeUnit.SECONDS)) it.destroyForcibly().waitFor() }
        val akhir = System.currentTimeMillis() + 10_000
        while (port8080Hidup() && System.currentTimeMillis() < akhir) Thread.sleep(200)
        assertTrue(!port8080Hidup(), "port 8080 belum bebas")
        akar.deleteRecursively()
    }

    @Test @Order(1)
    fun `job 19 - konversi point dari A sampai di B lewat isyarat`() {
        // Both devices must report the event stream as tersambung before A writes a conversion
        // value.
        assertEquals("tersambung", a.tunggu("status") { it == "tersambung" })
        assertEquals("tersambung", b.tunggu("status") { it == "tersambung" })
        a.minta("konversi 12.5")
        // Siklus latar B baru 5 menit lagi: nilai hanya bisa datang lewat isyarat.
        assertEquals("12.5", b.tunggu("baca") { it == "12.5" })
        assertTrue(b.minta("isyarat").toLong() >= 1)
    }

    @Test @Order(2)
    fun `job 20 - jejak sync dan diagnosa menunjukkan tarik dan kirim terakhir`() {
        // diag answers peran|baca|server|tarikTerakhir|kirimTerakhir; both times must look like
        // HH:mm:ss.
        val d = a.minta("diag").split("|")
        assertEquals(listOf("Klien LAN", "Server LAN", "http://127.0.0.1:8080"), d.take(3))
        assertTrue(d[3].matches(Regex("\\d\\d:\\d\\d:\\d\\d")) && d[4].matches(Regex("\\d\\d:\\d\\d:\\d\\d")), "$d")
        // Disimpan, dimuat ulang untuk akun sendiri; akun lain tidak melihatnya.
        assertEquals("simpan=true sendiri=true lain=false", a.minta("jejak"))
    }

    @Test @Order(3)
    fun `baris versi lama yang didorong belakangan tetap sampai di perangkat yang sudah menarik`() {
        // trx takes an id, a synced flag and an optional rowVersion, which otherwise defaults to
        // the current time in ms.
        b.minta("trx B1 0")
        b.minta("force pushTrx")
        a.minta("force pullTrx")
        assertEquals("true", a.minta("adaTrx B1"))
        // Dibuat offline di B dengan jam tertinggal: versinya di bawah versi yang sudah ditarik A.
        b.minta("trx B0 0 100")
        b.minta("force pushTrx")
        a.minta("force pullTrx")
        assertEquals("true", a.minta("adaTrx B0"))
    }

    @Test @Order(4)
    fun `job 18 - aksi paksa, laporan, progress, berhenti-mulai, dan penolakan`() {
        a.minta("trx T1 0")
        // laporan answers action|success|done/total#message; substringBefore drops the message.
        assertEquals("Upload Sekarang (Transaksi)|true|1/1", a.minta("force pushTrx").substringBefore("#"))
        a.minta("trx T2 1") // tercatat terkirim tapi server tidak punya
        assertTrue(a.minta("force resend").startsWith("Kirim Ulang Transaksi|true|1/1#Kirim ulang selesai: 1 transaksi"))
        assertTrue(b.minta("force pullTrx").startsWith("Download Sekarang (Transaksi)|true|"))
        assertEquals("true true", b.minta("adaTrx T1 T2"))
        // The backreference in the regex requires done to equal total, whatever the count.
        assertTrue(b.minta("force pullMaster").matches(Regex("Download Sekarang \\(Master Data\\)\\|true\\|(\\d+)/\\1#.*")))
        assertTrue(a.minta("force pushMaster").startsWith("Upload Sekarang (Master Data)|true|1/1"))
        // Berhenti lalu mulai lagi (logout + login): pemicu sinkron tetap jalan.
        a.minta("berhentiMulai")
        a.minta("konversi 7.0")
        assertEquals("7.0", b.tunggu("baca") { it == "7.0" })

        // In STAND_ALONE the forced push fails naming the mode, and the switcher is null with a
        // reason that also names it.
        a.minta("mode STAND_ALONE")
        val r = a.minta("force pushTrx")
        assertTrue(r.startsWith("Upload Sekarang (Transaksi)|false|") && "STAND_ALONE" in r, r)
        assertTrue(a.minta("switcher").let { it.startsWith("null:") && "STAND_ALONE" in it })
        a.minta("mode LOCAL_LAN")
        // With the session email cleared, the forced push and pending processing both report the
        // empty email.
        a.minta("keluar")
        val t = a.minta("force pushTrx")
        assertTrue(t.startsWith("Upload Sekarang (Transaksi)|false|") && "email sesi kosong" in t, t)
        assertEquals("Belum ada sesi tenant (email kosong) — sinkronisasi dilewati", a.minta("pending"))
    }
}

/** Program uji: "host DIR" menyiapkan mesin host; "perangkat ID" menjalankan perintah dari stdin. */
object PerangkatUji {
    @JvmStatic
    fun main(args: Array<String>) = runBlocking {
        // exitProcess ends the JVM at once with status 0, which mulai checks before starting the
        // server.
        if (args[0] == "host") {
            // Host pernah login online: fallback login + database tenant di folder data.
            FallbackManager.saveFallback(EMAIL, SANDI, LoginBootstrapResponse(true, token = "tok-host",
                user = UsersMasterModel(type = "Small", expired = "2099-12-31")), "LOCAL_LAN")
            // The file is named by namaBerkasDb for the tenant and placed in the data folder given
            // as args[1].
            DatabaseHelper.bukaFile(File(args[1], DatabaseHelper.namaBerkasDb(EMAIL)))
            exitProcess(0)
        }
        val sm = SessionManager.getInstance()
        // Mode, server IP and device id are set before login, and email and token are set from its
        // result. The tenant database is opened before background sync starts.
        sm.operationMode = "LOCAL_LAN"; sm.localServerIp = "127.0.0.1"; sm.deviceId = args[1]
        val login = AuthService().loginMaster(EMAIL, SANDI)
        sm.muEmail = EMAIL; sm.jwtToken = login.token
        DatabaseHelper.openFor(EMAIL)
        BackgroundSyncManager.start()
        val bsm = BackgroundSyncManager
        // Runs a force action, then waits up to 300 × 100 ms = 30 s for a forceSyncReport stamped
        // at or after its start, so an earlier action's report is not reused. On timeout, whatever
        // report is present, or null, is formatted as it is.
        suspend fun laporan(aksi: suspend () -> Unit): String {
            val mulai = System.currentTimeMillis()
            aksi()
            // Aksi fire-and-forget: tunggu laporan yang dibuat setelah aksi dimulai.
            var r = bsm.forceSyncReport.value
            for (i in 0 until 300) { if (r != null && r.timestamp >= mulai) break; delay(100); r = bsm.forceSyncReport.value }
            // Progress is read once, after the wait, so done/total reflects that moment.
            val p = bsm.syncProgress.value
            return "${r?.action}|${r?.success}|${p.done}/${p.total}#${r?.message}"
        }
        // Each stdin line yields exactly one @@ reply, which keeps Perangkat's order-based pairing
        // intact; exceptions become an error reply instead of ending the loop.
        for (baris in System.`in`.bufferedReader().lineSequence()) {
            // k[0] is the command and later items are its arguments, split on single spaces.
            val k = baris.trim().split(" ")
            val jawab = try {
                // An unknown first word answers perintah tidak dikenal, and a missing argument
                // throws and comes back as an error reply. force treats any sub-command other than
                // the four named as a master data pull.
                when (k[0]) {
                    "siap" -> if (login.success) "masuk" else "gagal: ${login.message}"
                    "status" -> EventStreamClient.status.value
                    "isyarat" -> EventStreamClient.jumlahIsyarat.value.toString()
                    "konversi" -> { PointKonversiSetting.simpan(k[1].toDouble()); "ok" }
                    "baca" -> PointKonversiSetting.muatTersinkron().toString()
                    "trx" -> DatabaseHelper.database.pakaiKoneksi { c ->
                        c.prepareStatement("INSERT INTO jual (id, noTrx, rowVersion, isDeleted, synced) VALUES (?, ?, ?, 0, ?)").use {
                            // id and noTrx both take k[1], rowVersion takes k[3] or the current
                            // time, and synced takes k[2].
                            it.setString(1, k[1]); it.setString(2, k[1]); it.setLong(3, k.getOrNull(3)?.toLong() ?: System.currentTimeMillis()); it.setInt(4, k[2].toInt())
                            it.executeUpdate().toString()
                        }
                    }
                    "adaTrx" -> k.drop(1).joinToString(" ") { id ->
                        DatabaseHelper.database.pakaiKoneksi { c ->
                            c.prepareStatement("SELECT 1 FROM jual WHERE id = ?").use { it.setString(1, id); it.executeQuery().use { rs -> rs.next() } }
                        }.toString()
                    }
                    "force" -> when (k[1]) {
                        "pushTrx" -> laporan { forcePushTransactions() }
                        "resend" -> laporan { forceResendMissingTransactions() }
                        "pushMaster" -> laporan { forcePushMasterData() }
                        "pullTrx" -> laporan { bsm.forcePullTransactions() }
                        else -> laporan { bsm.forcePullAllMasterData() }
                    }
                    "berhentiMulai" -> { bsm.stop(); bsm.start(); delay(3_000); "ok" }
                    "mode" -> { sm.operationMode = k[1]; "ok" }
                    "keluar" -> { sm.muEmail = null; "ok" }
                    "pending" -> { bsm.syncService.processPendingOnce(); bsm.lastSyncResult.value?.message.toString() }
                    "switcher" -> RepositoryHelper.switcherAda()?.let { "ada" } ?: "null:${RepositoryHelper.sebabSesiBelumSiap()}"
                    "diag" -> bacaDiagnosaPerangkat(sm.operationMode).run { "$peran|$baca|$server|$tarikTerakhir|$kirimTerakhir" }
                    "jejak" -> {
                        // simpan holds the result of simpanBilaBerubah for this account.
                        val simpan = JejakSync.simpanBilaBerubah(EMAIL)
                        // The tracker is cleared with lupakanJejakSync before muat, so nonzero
                        // pull and push times afterwards come from that load.
                        SyncTracker.lupakanJejakSync(); JejakSync.muat(EMAIL)
                        val sendiri = SyncTracker.tarikTerakhirMs > 0 && SyncTracker.dorongTerakhirMs > 0
                        // Loading another account after this must leave tarikTerakhirMs at 0 for
                        // lain=false.
                        JejakSync.muat("akun.lain@contoh.id")
                        "simpan=$simpan sendiri=$sendiri lain=${SyncTracker.tarikTerakhirMs > 0}"
                    }
                    else -> "perintah tidak dikenal"
                }
            } catch (e: Exception) { "error: ${e.message}" }
            println("@@ $jawab")
        }
    }
}
