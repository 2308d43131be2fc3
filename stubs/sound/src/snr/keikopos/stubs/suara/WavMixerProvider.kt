/*
 * Stand-in for: the cashier PC's sound card. These machines have none, so Java Sound finds no
 * line. This MixerProvider (registered by stubs/sound/META-INF/services) offers one mixer with a
 * SourceDataLine that keeps every PCM byte written to it and, on close, writes them as a WAV file
 * to the path in system property `keikopos.wav.out` (default /tmp/keikopos-suara.wav).
 * On the class path only with the stubs (the pom adds stubs/sound to the TEST sources/resources).
 * To pick it before a real card: -Djavax.sound.sampled.SourceDataLine=snr.keikopos.stubs.suara.WavMixerProvider
 */
package snr.keikopos.stubs.suara

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.spi.MixerProvider

class WavMixerProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(WavMixer.INFO)
    override fun getMixer(info: Mixer.Info?): Mixer {
        require(info == null || info == WavMixer.INFO) { "mixer tidak dikenal: $info" }
        return WavMixer
    }
}

/** Berkas WAV tujuan, dibaca saat baris ditutup. */
fun berkasWav(): File = File(System.getProperty("keikopos.wav.out", "/tmp/keikopos-suara.wav"))

object WavMixer : Mixer {
    val INFO = object : Mixer.Info("KeikoPOS WAV", "KeikoPOS stubs", "Kartu suara tiruan: PCM ke berkas WAV", "1") {}

    // PCM 16 bit mono little-endian (yang diputar bunyiPeringatanKasir), laju berapa saja.
    private val infoBaris = DataLine.Info(
        SourceDataLine::class.java,
        arrayOf(AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED.toFloat(), 16, 1, 2, AudioSystem.NOT_SPECIFIED.toFloat(), false)),
        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED
    )

    override fun getMixerInfo(): Mixer.Info = INFO
    override fun getSourceLineInfo(): Array<Line.Info> = arrayOf(infoBaris)
    override fun getTargetLineInfo(): Array<Line.Info> = emptyArray()
    override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> =
        if (isLineSupported(info)) arrayOf(infoBaris) else emptyArray()
    override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> = emptyArray()
    // Yang diminta cocok bila format-formatnya didukung baris ini (arah yang sama dengan JDK).
    override fun isLineSupported(info: Line.Info): Boolean = info.matches(infoBaris)
    override fun getLine(info: Line.Info): Line {
        if (!isLineSupported(info)) throw IllegalArgumentException("baris tidak didukung: $info")
        return WavSourceDataLine(infoBaris)
    }
    override fun getMaxLines(info: Line.Info): Int = if (isLineSupported(info)) AudioSystem.NOT_SPECIFIED else 0
    // Reports no open lines, whereas the Mixer contract lists the source lines currently open.
    override fun getSourceLines(): Array<Line> = emptyArray()
    override fun getTargetLines(): Array<Line> = emptyArray()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = throw IllegalArgumentException("tidak didukung")
    override fun unsynchronize(lines: Array<out Line>?) = throw IllegalArgumentException("tidak didukung")
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean) = false
    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    override fun open() {}
    override fun close() {}
    override fun isOpen(): Boolean = true
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?): Boolean = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("tanpa kontrol")
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
}

/** Baris keluaran: menampung PCM, lalu menulisnya sebagai WAV saat ditutup. */
class WavSourceDataLine(private val info: DataLine.Info) : SourceDataLine {
    private var format: AudioFormat? = null
    private var ukuranBuffer = 0
    private var terbuka = false
    private var jalan = false
    private val pcm = ByteArrayOutputStream()

    @Synchronized override fun open(format: AudioFormat, bufferSize: Int) {
        if (terbuka) throw LineUnavailableException("baris sudah terbuka")
        this.format = format
        ukuranBuffer = if (bufferSize > 0) bufferSize else format.frameSize * format.sampleRate.toInt()
        pcm.reset()
        terbuka = true
    }
    override fun open(format: AudioFormat) = open(format, AudioSystem.NOT_SPECIFIED)
    override fun open() = open(AudioFormat(44_100f, 16, 1, true, false))

    /**
     * Never blocks and needs no start(), since every byte is kept in memory; a sound-card
     * SourceDataLine blocks until all bytes fit its buffer.
     */
    @Synchronized override fun write(b: ByteArray, off: Int, len: Int): Int {
        val f = format ?: throw IllegalStateException("baris belum dibuka")
        require(len % f.frameSize == 0) { "panjang $len bukan kelipatan frame ${f.frameSize}" }
        pcm.write(b, off, len)
        return len
    }

    /**
     * Returns at once; a Java Sound SourceDataLine blocks here until queued data has played out.
     */
    override fun drain() {}
    override fun flush() {}
    override fun start() { jalan = true }
    override fun stop() { jalan = false }
    override fun isRunning(): Boolean = jalan
    override fun isActive(): Boolean = jalan
    override fun getFormat(): AudioFormat = format ?: AudioFormat(44_100f, 16, 1, true, false)
    override fun getBufferSize(): Int = ukuranBuffer
    /**
     * Always reports the full buffer size as free, unlike a real line, which reports the space
     * left.
     */
    override fun available(): Int = ukuranBuffer
    override fun getFramePosition(): Int = longFramePosition.toInt()
    /**
     * Counts frames written rather than frames played as on a real line.
     */
    @Synchronized override fun getLongFramePosition(): Long = format?.let { pcm.size().toLong() / it.frameSize } ?: 0L
    override fun getMicrosecondPosition(): Long = format?.let { (longFramePosition * 1_000_000L / it.frameRate).toLong() } ?: 0L
    override fun getLevel(): Float = AudioSystem.NOT_SPECIFIED.toFloat()
    override fun getLineInfo(): Line.Info = info

    @Synchronized override fun close() {
        if (!terbuka) return
        terbuka = false
        jalan = false
        val f = format ?: return
        val data = pcm.toByteArray()
        val tujuan = berkasWav()
        tujuan.absoluteFile.parentFile?.mkdirs()
        val sementara = File(tujuan.path + ".part")
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(data), f, (data.size / f.frameSize).toLong()), AudioFileFormat.Type.WAVE, sementara)
        // Diganti utuh sekaligus, supaya pembaca tidak melihat berkas setengah jadi.
        sementara.renameTo(tujuan)
    }
    override fun isOpen(): Boolean = terbuka
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?): Boolean = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("tanpa kontrol")
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
}
