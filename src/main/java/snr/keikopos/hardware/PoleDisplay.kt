package snr.keikopos.hardware

import com.fazecast.jSerialComm.SerialPort

/**
 * Kirim teks polos ke pole display lewat port serial `comPort` (jSerialComm).
 * Layar dibersihkan dulu, lalu tiap baris dipotong maksimal 20 karakter.
 */
@Synchronized
fun writeToPolePort(comPort: String, text: String) {
    // A blank port name returns before any serial port is touched.
    if (comPort.isBlank()) return
    var port: SerialPort? = null
    try {
        port = SerialPort.getCommPort(comPort).apply {
            setBaudRate(9600)
            setNumDataBits(8)
            setParity(SerialPort.NO_PARITY)
            setNumStopBits(SerialPort.ONE_STOP_BIT)
            // Baca 100 ms (semi-blocking), tulis 1 detik (blocking).
            setComPortTimeouts(
                SerialPort.TIMEOUT_WRITE_BLOCKING or SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
                100, 1000
            )
        }
        port.openPort()
        // Open state is checked through isOpen; this early return still runs the closePort in
        // finally.
        if (!port.isOpen) {
            println("PoleDisplay[$comPort]: port tidak bisa dibuka (periksa kabel / nomor COM)")
            return
        }
        // Jeda singkat setelah port dibuka sebelum menulis.
        try { Thread.sleep(300) } catch (_: InterruptedException) {}
        // Bersihkan layar (form feed) lalu tulis; tiap baris maks 20 karakter.
        val lines = text.split('\n').map { it.trimEnd().take(PoleFormat.KOLOM) }
        // Non-ASCII text turns into several UTF-8 bytes, so payload.size can exceed the character
        // count.
        val payload = ("\u000C" + lines.joinToString("\n")).toByteArray(Charsets.UTF_8)
        val written = port.writeBytes(payload, payload.size)
        // A partial write still counts as sent; the log shows written and total bytes.
        if (written > 0) {
            println("PoleDisplay[$comPort] -> ${text.take(48).replace('\n', ' ')} (${written}/${payload.size} bytes)")
        } else {
            println("PoleDisplay[$comPort]: tidak ada byte terkirim (write gagal)")
        }
    } catch (e: Throwable) {
        // Menangkap Throwable (bukan cuma Exception) supaya LinkageError/
        // UnsatisfiedLinkError native library ikut ke-catch.
        println("PoleDisplay[$comPort]: gagal menulis: $e")
    } finally {
        // port stays null if getCommPort threw, so ?. skips closing a port that was never created.
        try { port?.closePort() } catch (_: Exception) {}
    }
}
