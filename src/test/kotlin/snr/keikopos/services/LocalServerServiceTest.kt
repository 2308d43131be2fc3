/*
 * Exercises LocalServerService against a temp home whose data folder name contains a space, with
 * expectations that hold only where sc.exe and PowerShell can't run. One test reads the generated
 * launcher and the install and uninstall scripts as text. One checks the fallback status strings
 * and the log tail used by diagnostics. One walks pasang through its prerequisite checks by
 * building an install folder under user.dir.
 */
package snr.keikopos.services

import java.io.File
import java.nio.file.Files

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Launcher & skrip layanan Windows; di mesin tanpa sc.exe / PowerShell. */
class LocalServerServiceTest {
    /**
     * JUnit creates a fresh instance for each test, so every test gets its own temp home, deleted
     * in hapus.
     */
    private val rumah = Files.createTempDirectory("keiko-uji-layanan").toFile()
    /**
     * The space checks that the data path is quoted in the launcher and scripts.
     */
    private val dataDir = File(rumah, "data dir")

    @AfterTest
    fun hapus() {
        rumah.deleteRecursively()
    }

    @Test
    fun launcherMenjalankanProgramServerDanSkripMendaftarkanLayanan() {
        val launcher = LocalServerService.tulisLauncher(dataDir, 8181)
        assertEquals(File(dataDir, "LocalServer.cmd"), launcher)
        assertTrue(File(dataDir, "logs").isDirectory)
        val isi = launcher.readText()
        assertTrue(
            isi.contains("snr.keikopos.server.MainKt --port 8181 --data-dir \"${dataDir.absolutePath}\" >> "),
            isi,
        )
        assertTrue(isi.contains("cd /d \"${dataDir.absolutePath}\""))

        val pasang = LocalServerService.skripPasang(dataDir, port = 8181)
        // The service runs the launcher through cmd.exe /c and is created with automatic start.
        assertTrue(pasang.contains("sc.exe create 'KeikoPOS-LocalServer' binPath= \"cmd.exe /c ${launcher.absolutePath}\" start= auto"))
        assertTrue(pasang.contains("actions= restart/5000/restart/10000/restart/30000"))
        // Folder launcher dikunci sebelum layanan dibuat: hanya SYSTEM, Administrators dan pemasang boleh menulis.
        val kunci = pasang.lines().single { it.startsWith("icacls ") }
        // kunci must be the script's only icacls line; only its inheritance removal and first two
        // grants are pinned, and the rest of the line goes unchecked.
        assertTrue(kunci.startsWith("icacls '${dataDir.absolutePath}' /inheritance:r /grant:r '*S-1-5-18:(OI)(CI)F' '*S-1-5-32-544:(OI)(CI)F' "), kunci)
        assertTrue(pasang.indexOf(kunci) < pasang.indexOf("sc.exe create"))
        assertTrue(LocalServerService.skripLepas().contains("} else { 'TIDAK_ADA' }"))
    }

    @Test
    fun tanpaScExeStatusTidakDikenalDanDiagnostikMemuatEkorLog() {
        // With sc.exe unavailable, status reports TIDAK_DIKENAL while lepas and mulaiUlang both
        // return TIDAK_ADA.
        assertEquals("TIDAK_DIKENAL", LocalServerService.status())
        assertEquals("TIDAK_ADA", LocalServerService.lepas())
        assertEquals("TIDAK_ADA", LocalServerService.mulaiUlang())
        val diag = LocalServerService.diagnostik(dataDir)
        assertTrue(diag.startsWith("Status layanan: TIDAK_DIKENAL"), diag)
        assertTrue(diag.contains("(log masih kosong"), diag)

        // Ekor log: baris kosong dibuang, baris panjang dipotong.
        File(dataDir, "logs/server.log").apply { parentFile.mkdirs() }.writeText((1..15).joinToString("\n\n") { "baris $it" } + "\n" + "x".repeat(250))
        val ekor = LocalServerService.ekorLog(dataDir)
        assertEquals(12, ekor.size)
        assertEquals("baris 5", ekor.first())
        assertEquals("x".repeat(200) + "…", ekor.last())
    }

    @Test
    fun pasangGagalTanpaPowerShellTanpaMeninggalkanSkripSementara() {
        val dirLama = System.getProperty("user.dir")
        val instalasi = File(rumah, "instalasi")
        try {
            System.setProperty("user.dir", instalasi.path)
            // With no runtime/bin/java.exe under user.dir, pasang stops at the JVM check; once
            // that file exists, the missing app jar is the next failure.
            assertTrue(LocalServerService.pasang(dataDir).startsWith("GAGAL: JVM untuk layanan tidak ditemukan"))
            File(instalasi, "runtime/bin").mkdirs()
            File(instalasi, "runtime/bin/java.exe").writeText("")
            assertTrue(LocalServerService.pasang(dataDir).startsWith("GAGAL: folder jar aplikasi"))
            File(instalasi, "app").mkdirs()
            File(instalasi, "app/keikopos.jar").writeText("")

            val tmp = File(System.getProperty("java.io.tmpdir"))
            // Names of keikopos-service-* files in the temp dir, compared before and after pasang
            // to catch leftovers.
            fun sisa() = tmp.list { _, n -> n.startsWith("keikopos-service-") }.orEmpty().toSet()
            val sebelum = sisa()
            val hasil = LocalServerService.pasang(dataDir)
            // With both files present, pasang still fails here, but only after writing the
            // launcher.
            assertTrue(hasil.startsWith("GAGAL: "), hasil)
            assertTrue(LocalServerService.berkasLauncher(dataDir).isFile)
            assertEquals(sebelum, sisa())
        } finally {
            System.setProperty("user.dir", dirLama)
        }
    }
}
