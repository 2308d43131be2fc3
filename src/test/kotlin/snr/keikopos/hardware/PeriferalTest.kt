/*
 * Exercises PeripheralManager on three outputs: the cash drawer through the KASIR queue, the pole
 * display through a pty pair, and the alert tone through a WAV-writing mixer. All settings live on
 * the SessionManager singleton, so each test sets the flags it needs, and the drawer test turns
 * support off again at the end. The tone test reads the WAV back and classifies each 10 ms window
 * with a Goertzel filter.
 */
package snr.keikopos.hardware

import java.io.File
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.cos
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import snr.keikopos.data.SessionManager
import snr.keikopos.hardware.AntreanPrinter.kosongkan
import snr.keikopos.hardware.AntreanPrinter.tanpaJob
import snr.keikopos.hardware.AntreanPrinter.tunggu
import snr.keikopos.models.PerusahaanModel

/** Laci kasir (antrean KASIR), pole display (pty socat), nada peringatan (WAV tiruan). */
class PeriferalTest {
    /**
     * Reads AntreanPrinter.rumah before taking the singleton, so that object is initialised first.
     */
    private val sesi: SessionManager by lazy { AntreanPrinter.rumah; SessionManager.instance }

    @Test
    fun `laci kasir hanya dibuka bila diatur`() {
        val sm = sesi
        kosongkan("KASIR")
        sm.printerName = "KASIR"
        sm.supportCashDrawer = false
        sm.cashDrawerOpenWithoutPrint = true
        // With supportCashDrawer off, neither call sends a job, even with
        // cashDrawerOpenWithoutPrint on.
        assertFalse(PeripheralManager.openCashDrawer(sm))
        PeripheralManager.openCashDrawerIfConfigured(50_000.0, sm)
        sm.supportCashDrawer = true
        // Drawer support is on, but a zero amount still sends nothing.
        PeripheralManager.openCashDrawerIfConfigured(0.0, sm) // bukan pembayaran tunai
        assertTrue(tanpaJob("KASIR"))

        // Job pembuka laci ke printer struk (isinya apa yang dikirim PeripheralManager).
        assertTrue(PeripheralManager.openCashDrawer(sm))
        assertTrue(tunggu("KASIR").isNotEmpty())
        kosongkan("KASIR")
        PeripheralManager.openCashDrawerIfConfigured(50_000.0, sm)
        assertTrue(tunggu("KASIR").isNotEmpty())

        kosongkan("KASIR")
        sm.cashDrawerOpenWithoutPrint = false
        // With cashDrawerOpenWithoutPrint off this sends nothing, and an empty printer name makes
        // openCashDrawer return false.
        PeripheralManager.openCashDrawerIfConfigured(50_000.0, sm)
        sm.printerName = ""
        assertFalse(PeripheralManager.openCashDrawer(sm))
        assertTrue(tanpaJob("KASIR"))
        // SessionManager is shared, so drawer support is switched back off for other tests.
        sm.supportCashDrawer = false
    }

    @Test
    fun `pole display menerima teks 2 x 20 lewat port serial`() {
        PasanganPty().use { pty ->
            val sm = sesi
            sm.supportPoleDisplay = true
            sm.poleDisplayComPort = pty.com
            sm.applyCurrentPerusahaan(PerusahaanModel(id = "P1", naPer = "TOKO SERBA ADA MAKMUR JAYA"))
            val sapa = "SELAMAT DATANG\nTOKO SERBA ADA MAKMU"
            // The company name is cut to its first 20 characters on the second line.
            assertTrue(sapa in pty.kirimSampai(sapa) { PeripheralManager.showWelcome(sm) })

            val total = "TOTAL BELANJA ANDA H\nRp 1.234.567 TERIMA "
            // Each line is cut to its first 20 characters, so the first line's trailing spaces
            // fall past column 20.
            val layar = pty.kirimSampai(total) { PeripheralManager.showOnPole(sm, "TOTAL BELANJA ANDA HARI INI   \nRp 1.234.567 TERIMA KASIH") }
            assertTrue(total in layar, "layar: $layar")
            for (l in layar) assertTrue(l.split('\n').let { b -> b.size <= 2 && b.all { it.length <= 20 } }, "2 x 20: $l")

            sm.supportPoleDisplay = false
            // Three attempts 700 ms apart give any write time to arrive before checking that
            // nothing was received.
            repeat(3) { PeripheralManager.showOnPole(sm, "TIDAK TAMPIL"); Thread.sleep(700) }
            assertFalse(pty.diterima().contains("TIDAK TAMPIL"))
        }
    }

    @Test
    fun `nada peringatan kasir 1250 Hz lalu 950 Hz sampai ke jalur suara`() {
        val wav = File(AntreanPrinter.rumah, "nada-kasir.wav").apply { delete() }
        // Both properties must be set before bunyiPeringatanKasir opens a line, so its sound goes
        // to this file.
        System.setProperty("keikopos.wav.out", wav.path)
        System.setProperty("javax.sound.sampled.SourceDataLine", "snr.keikopos.stubs.suara.WavMixerProvider#KeikoPOS WAV")
        bunyiPeringatanKasir()
        val akhir = System.currentTimeMillis() + 10_000
        while (!wav.exists() && System.currentTimeMillis() < akhir) Thread.sleep(50)

        val ais = AudioSystem.getAudioInputStream(wav)
        assertEquals(44_100f, ais.format.sampleRate)
        val b = ais.readAllBytes()
        // Samples are 16-bit little-endian: the low byte is masked, the high byte shifted, then
        // narrowed to Short to keep the sign.
        val x = DoubleArray(b.size / 2) { ((b[2 * it].toInt() and 0xFF) or (b[2 * it + 1].toInt() shl 8)).toShort().toDouble() }
        // Tiap jendela 10 ms: diam, 1250 Hz, atau 950 Hz (Goertzel).
        val n = 441
        val urutan = (0 until x.size / n).map { w ->
            val tinggi = goertzel(x, w * n, n, 1250.0)
            val rendah = goertzel(x, w * n, n, 950.0)
            when {
                // A window is silent when both powers are below 1e9; otherwise one tone must be
                // more than 20 times stronger than the other.
                maxOf(tinggi, rendah) < 1e9 -> '.'
                tinggi > 20 * rendah -> 'T'
                rendah > 20 * tinggi -> 'R'
                else -> '?'
            }
        }.joinToString("")
        // 110 ms tinggi, 60 ms jeda, 170 ms rendah (jendela di batas boleh apa saja).
        assertTrue(Regex("^T{10}.?\\.{5}.?R{16}.?$").matches(urutan), "urutan nada: $urutan")
    }

    /**
     * Runs the Goertzel recurrence over n samples from dari and returns s1² + s2² − c·s1·s2, the
     * squared magnitude at hz.
     */
    private fun goertzel(x: DoubleArray, dari: Int, n: Int, hz: Double): Double {
        val c = 2 * cos(2 * PI * hz / 44_100)
        var s1 = 0.0
        var s2 = 0.0
        for (i in dari until dari + n) {
            val s = x[i] + c * s1 - s2
            s2 = s1
            s1 = s
        }
        return s1 * s1 + s2 * s2 - c * s1 * s2
    }
}
