package snr.keikopos.hardware

import java.awt.Toolkit
import java.util.concurrent.atomic.AtomicBoolean

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine

import kotlin.math.PI
import kotlin.math.sin

/** true selama worker peringatan masih memutar nada — menjaga agar hanya satu nada
 *  diputar pada satu waktu. */
private val sedangBerbunyi = AtomicBoolean(false)

private const val SAMPLE_RATE = 44_100f

/**
 * Never blocks the caller: playback and any fallback beep run on a separate daemon thread.
 */
fun bunyiPeringatanKasir() {
    // Kalau nada sebelumnya belum selesai, panggilan ini dibuang saja.
    if (!sedangBerbunyi.compareAndSet(false, true)) return
    Thread {
        try {
            putarNadaPeringatan()
        } catch (t: Throwable) {
            // Audio gagal — fallback ke bip sistem, lalu cukup dicatat ke log.
            println("[BunyiKasir] nada peringatan gagal: $t")
            runCatching { Toolkit.getDefaultToolkit().beep() }
                .onFailure { println("[BunyiKasir] beep sistem juga gagal: $it") }
        } finally {
            // Reset in finally so that a failed sound still allows the next call to play.
            sedangBerbunyi.set(false)
        }
    }.apply {
        isDaemon = true // jangan tahan aplikasi keluar
        name = "bunyi-peringatan-kasir"
    }.start()
}

/** Dua nada: tinggi singkat, jeda, lalu lebih rendah dan lebih panjang. */
private fun putarNadaPeringatan() {
    val naik = nada(freqHz = 1250.0, ms = 110)
    // 60 ms of silence is 44100 × 60 / 1000 = 2646 zero samples.
    val jeda = ShortArray(((SAMPLE_RATE * 60) / 1000).toInt())
    val turun = nada(freqHz = 950.0, ms = 170)
    // Total length is 4851 + 2646 + 7497 = 14994 samples, about 340 ms.
    val pcm = naik + jeda + turun

    // The format is 44.1 kHz, 16-bit, mono, signed and little-endian, and nadaSamplesToBytes must
    // write this same layout.
    val format = AudioFormat(SAMPLE_RATE, 16, 1, true, false)
    val line = AudioSystem.getLine(DataLine.Info(SourceDataLine::class.java, format)) as SourceDataLine
    try {
        // 16-bit mono takes 2 bytes per sample, so the buffer holds the whole tone.
        line.open(format, pcm.size * 2)
        line.start()
        line.write(nadaSamplesToBytes(pcm), 0, pcm.size * 2)
        line.drain() // tunggu sampai sampel terakhir betul-betul diputar sebelum close
    } finally {
        try {
            // Errors from stop or close are swallowed so they cannot replace an exception thrown
            // by the playback above.
            line.stop()
            line.close()
        } catch (e: Exception) {
        }
    }
}

/** Ramp masuk/keluar mencegah bunyi klik di batas nada. */
private const val RAMP_SAMPLES = 220 // ~5ms @ SAMPLE_RATE ini

private fun nada(freqHz: Double, ms: Int): ShortArray {
    // For example, 110 ms gives 4851 samples. It is at least 1 so the array is never empty.
    val n = (SAMPLE_RATE * ms / 1000.0).toInt().coerceAtLeast(1)
    val rampN = RAMP_SAMPLES.coerceAtLeast(1)
    // 0.35 × 32767 ≈ 11468, so sin × amp × envelope never reaches the Short limits.
    val amp = 0.35 * 32767 // ~-9 dBFS, di bawah clipping digital
    return ShortArray(n) { i ->
        val teta = 2 * PI * freqHz * i / SAMPLE_RATE
        val envelope = when {
            // With rampN = 220, sample 0 is silent and sample 110 plays at half amplitude.
            i < rampN -> i.toDouble() / rampN
            // Fades out over the last rampN samples, mirroring the fade-in.
            i >= n - rampN -> (n - i).toDouble() / rampN
            else -> 1.0
        }.coerceIn(0.0, 1.0)
        (sin(teta) * amp * envelope).toInt().coerceIn(-32767, 32767).toShort()
    }
}

internal fun nadaSamplesToBytes(samples: ShortArray): ByteArray {
    val bytes = ByteArray(samples.size * 2)
    samples.forEachIndexed { i, s ->
        val v = s.toInt()
        // Low byte first, matching the little-endian AudioFormat (bigEndian = false).
        bytes[i * 2] = (v and 0xFF).toByte()
        // shr keeps the sign, so the mask keeps only the high byte: -2 (0xFFFE) becomes the bytes
        // 0xFE, 0xFF.
        bytes[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
    }
    return bytes
}
