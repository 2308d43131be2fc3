package snr.keikopos.hardware

/**
 * Mengubah output raster GS v 0 (portable) jadi byte stream SBPL:
 * header ESC A + ukuran + gap + Q.
 * Format: `STX ESC <command> ETX` per perintah SBPL.
 *
 * Input: raw ESC/POS raster. Kalau input bukan raster GS v 0
 * (misal sudah ESC/POS teks), kembalikan apa adanya.
 */
object SbplLabelBuilder {

    private const val STX = 0x02.toByte()
    private const val ETX = 0x03.toByte()
    private const val ESC = 0x1B.toByte()

    private const val GS_V0 = 0x1D.toByte()
    private const val RASTER_CMD = 0x76.toByte()
    private const val RASTER_MODE = 0x30.toByte()

    const val DOTS_PER_MM = 8 // 203 dpi

    fun build(rasterData: ByteArray, spec: LabelSpec, gapMm: Double): ByteArray {
        val out = ByteArrayWriter()
        var pos = 0
        var unit = 0
        // Label size comes from the spec, not the bitmap, so an image larger than the label is not
        // scaled.
        val lebarDot = (spec.totalWidthMm * DOTS_PER_MM).coerceAtLeast(1)
        val tinggiDot = (spec.heightMm * DOTS_PER_MM).coerceAtLeast(1)

        // Several GS v 0 units may follow one another; each complete unit becomes one SBPL job,
        // and parsing stops at the first unit that is not one.
        while (pos + 8 <= rasterData.size) {
            // parse raster unit: GS v 0 m xL xH yL yH <data>
            if (rasterData[pos] != GS_V0 || rasterData[pos + 1] != RASTER_CMD || rasterData[pos + 2] != RASTER_MODE) break
            val widthInBytes = (rasterData[pos + 4].toInt() and 0xFF) or ((rasterData[pos + 5].toInt() and 0xFF) shl 8)
            val height = (rasterData[pos + 6].toInt() and 0xFF) or ((rasterData[pos + 7].toInt() and 0xFF) shl 8)
            val dataLen = widthInBytes * height
            // A truncated or zero-size unit stops the loop; units already converted are still
            // returned.
            if (dataLen <= 0 || pos + 8 + dataLen > rasterData.size) break

            val data = rasterData.copyOfRange(pos + 8, pos + 8 + dataLen)
            pos += 8 + dataLen
            unit++

            // mulai satu job SBPL per raster unit
            writeCmd(out, "A")

            // A1: ukuran label — tinggi lalu lebar, dalam dot
            writeCmd(out, "A1" + fourDigit(tinggiDot) + fourDigit(lebarDot))

            // gap sensor
            if (gapMm > 0.0) {
                writeCmd(out, "IG1") // gap sensor
            } else {
                writeCmd(out, "IG0") // continuous
            }

            // Q1: issue quantity — print 1 label
            writeCmd(out, "Q1")

            // kirim bitmap data sebagai hex
            writeRasterAsHex(out, data, widthInBytes, height)

            // akhiri job
            writeCmd(out, "Z")
        }

        // Returning the input unchanged lets non-raster data, such as ESC/POS text, pass through.
        if (unit == 0) return rasterData // bukan raster, kembalikan apa adanya
        return out.toByteArray()
    }

    private fun writeCmd(out: ByteArrayWriter, cmd: String) {
        // STX ESC <cmd> ETX
        out.write(byteArrayOf(STX, ESC))
        out.write(cmd.encodeToByteArray())
        out.write(byteArrayOf(ETX))
    }

    private fun writeRasterAsHex(out: ByteArrayWriter, data: ByteArray, widthInBytes: Int, height: Int) {
        val lebarDot = widthInBytes * 8
        val tinggiDot = height

        // dimensi canvas dibulatkan ke kelipatan 8 (blok 8x8)
        val blokH = (lebarDot + 7) / 8
        val blokV = (tinggiDot + 7) / 8
        val lebarBaru = blokH * 8
        val tinggiBaru = blokV * 8

        // Rows are copied at the same byte stride, because lebarBaru / 8 equals widthInBytes; the
        // extra rows up to the multiple of 8 stay zero.
        val canvas = ByteArray(blokH * 8 * tinggiBaru)
        for (y in 0 until tinggiDot) {
            val src = y * widthInBytes
            val dst = y * (lebarBaru / 8)
            for (xb in 0 until widthInBytes) {
                if (src + xb < data.size) canvas[dst + xb] = data[src + xb]
            }
        }

        // header: GH <blokH> <blokV> (blok = 8x8)
        val header = "GH" + threeDigit(blokH) + threeDigit(blokV)
        writeCmd(out, header)

        // data: tiap byte jadi dua digit hex, urut y lalu x per baris byte
        val sb = StringBuilder()
        for (y in 0 until tinggiBaru) {
            for (xb in 0 until (lebarBaru / 8)) {
                val idx = y * lebarBaru / 8 + xb
                val b = if (idx < canvas.size) canvas[idx].toInt() and 0xFF else 0
                // Hex doubles the size: a 48 x 800 byte image becomes 76800 characters.
                sb.append("%02X".format(b))
            }
        }
        out.write(sb.toString().encodeToByteArray())
        out.write(byteArrayOf(ETX))
    }

    private fun fourDigit(v: Int): String = v.coerceIn(0, 9999).toString().padStart(4, '0')
    private fun threeDigit(v: Int): String = v.coerceIn(0, 999).toString().padStart(3, '0')

    private class ByteArrayWriter(initial: Int = 8192) {
        private var buf = ByteArray(initial)
        private var size = 0
        fun write(bytes: ByteArray) {
            if (size + bytes.size > buf.size) {
                var newCap = buf.size
                // Capacity doubles until the write fits, so appends are amortized O(1); initial
                // must be positive or the loop never ends.
                while (newCap < size + bytes.size) newCap *= 2
                buf = buf.copyOf(newCap)
            }
            bytes.copyInto(buf, size)
            size += bytes.size
        }
        fun toByteArray(): ByteArray = buf.copyOf(size)
    }
}
