package snr.keikopos.hardware

import com.russhwolf.settings.PreferencesSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.fail
import snr.keikopos.data.AppSettingService

/**
 * Alat uji bersama untuk stand-in perangkat (stubs/): antrean CUPS yang job-nya jatuh ke berkas
 * (stubs/printers-setup.sh), pasangan pty socat untuk pole display, dan pengaturan terpisah.
 */
object AntreanPrinter {
    /**
     * Each queue's job lands here as one file named after the queue. kosongkan, tunggu and
     * tanpaJob all look for that name.
     */
    val DIR = File("/tmp/keikopos-printer")

    /** Rumah uji sendiri: user.home dan akar java.util.prefs di folder sementara. */
    val rumah: File by lazy {
        val d = Files.createTempDirectory("keikopos-uji").toFile()
        // user.home is only moved while it still equals HOME, so a home set earlier (for example
        // by UjiDb.siapkan) is kept.
        if (System.getProperty("user.home") == System.getenv("HOME")) System.setProperty("user.home", d.path)
        if (System.getProperty("java.util.prefs.userRoot") == null) System.setProperty("java.util.prefs.userRoot", d.path)
        d
    }

    /** AppSettingService di simpul prefs baru (tidak tercampur uji lain). */
    fun pengaturanBaru(isi: Map<String, String> = emptyMap()): AppSettingService {
        // Reading rumah forces the lazy setup, so user.home and the prefs root are set before
        // Preferences.userRoot() is first used.
        rumah
        // A random node name keeps settings written by one test out of every other test.
        val s = AppSettingService(PreferencesSettings(Preferences.userRoot().node("keikopos-uji-" + UUID.randomUUID())))
        isi.forEach { (k, v) -> s.setItem(k, v) }
        return s
    }

    /** Pastikan antrean ada, tunggu job yang masih antre, lalu buang berkas job lama. */
    fun kosongkan(vararg antrean: String) {
        rumah
        val daftar = jalankan("lpstat", "-v")
        for (q in antrean) {
            // Stops at once with a setup hint when the queue is missing, instead of timing out
            // later in tunggu.
            if ("device for $q:" !in daftar) fail("Antrean CUPS '$q' tidak ada: jalankan `bash stubs/printers-setup.sh` (root)")
            tungguAntreanKosong(q)
            // Removing the previous job file means tunggu only sees output from the current test.
            File(DIR, q).delete()
        }
    }

    private fun tungguAntreanKosong(antrean: String) {
        // Waits at most 15 s. After that it returns without failing, and the caller carries on.
        val akhir = System.currentTimeMillis() + 15_000
        while (jalankan("lpstat", "-o", antrean).isNotBlank() && System.currentTimeMillis() < akhir) Thread.sleep(100)
    }

    /** Byte satu job yang diterima [antrean] (menunggu sampai berkasnya ada). */
    fun tunggu(antrean: String, batasMs: Long = 30_000): ByteArray {
        val f = File(DIR, antrean)
        val akhir = System.currentTimeMillis() + batasMs
        while (System.currentTimeMillis() < akhir) {
            if (f.exists()) return f.readBytes()
            Thread.sleep(100)
        }
        // The lpstat output in the message shows any job still stuck in the queue.
        fail("Antrean $antrean tidak menerima job dalam ${batasMs / 1000} dtk (lpstat: ${jalankan("lpstat", "-o", antrean)})")
    }

    /** true bila [antrean] tidak menerima job: tak ada job tertunda dan berkasnya tidak muncul. */
    fun tanpaJob(antrean: String): Boolean {
        tungguAntreanKosong(antrean)
        // The extra 300 ms gives a job that just left the queue time to produce its file before
        // the check.
        Thread.sleep(300)
        return !File(DIR, antrean).exists()
    }

    /** Satu byte = satu char, seperti printer ESC/POS membacanya. */
    fun teks(b: ByteArray) = String(b, Charsets.ISO_8859_1)

    private fun jalankan(vararg perintah: String): String = try {
        val p = ProcessBuilder(*perintah).redirectErrorStream(true).start()
        // Reads the whole output before waitFor, with stderr merged in, so the child cannot block
        // on a full pipe.
        p.inputStream.bufferedReader().readText().also { p.waitFor() }
    } catch (e: Exception) {
        fail("`${perintah.joinToString(" ")}` gagal ($e): jalankan `bash stubs/printers-setup.sh` (root)")
    }
}

/** Pasangan pty (socat): [com] dipakai sebagai port COM, yang ditulis ke sana terbaca di [diterima]. */
class PasanganPty : AutoCloseable {
    private val dir = Files.createTempDirectory("keikopos-pole").toFile()
    val com = File(dir, "com").path
    private val baca = File(dir, "baca")
    private val proses = try {
        ProcessBuilder("socat", "pty,raw,echo=0,link=$com", "pty,raw,echo=0,link=${baca.path}")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    } catch (e: Exception) {
        fail("socat tidak ada: jalankan `bash stubs/pole-setup.sh` (root) ($e)")
    }
    private val terima = ByteArrayOutputStream()
    private val pembaca: Thread

    init {
        val akhir = System.currentTimeMillis() + 5_000
        // Waits up to 5 s for socat to create both links. If they are still missing,
        // FileInputStream throws.
        while (!(File(com).exists() && baca.exists()) && System.currentTimeMillis() < akhir) Thread.sleep(50)
        val masuk = FileInputStream(baca)
        // This daemon thread copies everything read from the pty into terima. It stops on EOF or
        // on any read error, and it does not keep the JVM alive.
        pembaca = Thread {
            val buf = ByteArray(256)
            try {
                while (true) {
                    val n = masuk.read(buf)
                    if (n < 0) break
                    // Locked because diterima reads the buffer from the test thread while this
                    // thread writes to it.
                    synchronized(terima) { terima.write(buf, 0, n) }
                }
            } catch (_: Exception) {
            } finally { masuk.close() }
        }.apply { isDaemon = true; start() }
    }

    fun diterima(): String = synchronized(terima) { String(terima.toByteArray(), Charsets.UTF_8) }

    /** Layar-layar yang diterima: teks sesudah tiap form feed (FF membersihkan layar). */
    fun layar(): List<String> = diterima().split('\u000C').drop(1)

    /**
     * Panggil [kirim] sampai layar [harap] tiba. jSerialComm menutup port dengan
     * tcflush(TCIOFLUSH); pada pty Linux itu membuang byte yang belum dipindah kernel ke sisi
     * baca (port serial asli menunggu tcdrain), jadi satu tulisan bisa hilang di stand-in ini.
     */
    fun kirimSampai(harap: String, kirim: () -> Unit): List<String> {
        // Up to 15 sends with 1.5 s of polling each, about 22.5 s in all. If the text never shows,
        // it returns whatever screens did arrive.
        repeat(15) {
            kirim()
            val akhir = System.currentTimeMillis() + 1_500
            while (System.currentTimeMillis() < akhir) {
                if (harap in layar()) return layar()
                Thread.sleep(50)
            }
        }
        return layar()
    }

    override fun close() {
        // Stopping socat closes the pty, which ends the reader thread. Only then are the links
        // deleted.
        proses.destroy()
        proses.waitFor()
        dir.deleteRecursively()
    }
}
