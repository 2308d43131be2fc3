package snr.keikopos.hardware

import kotlin.experimental.inv

/**
 * Mengubah output raster GS v 0 (portable) jadi byte stream TSPL/TSC.
 * Setiap raster unit jadi satu job
 * `SIZE ... GAP ... CLS BITMAP ... PRINT 1,1`.
 *
 * Input: raw ESC/POS raster. Kalau input bukan raster GS v 0,
 * kembalikan apa adanya.
 */
object TsplLabelBuilder {

    private const val GS_V0 = 0x1D.toByte()
    private const val RASTER_CMD = 0x76.toByte()
    private const val RASTER_MODE = 0x30.toByte()

    fun build(rasterData: ByteArray, spec: LabelSpec, gapMm: Double): ByteArray {
        val out = ByteArrayWriter()
        val crlf = "\r\n".encodeToByteArray()
        var pos = 0
        var unit = 0
        // Each complete GS v 0 unit becomes one SIZE/GAP/CLS/BITMAP/PRINT job; the first malformed
        // or truncated unit ends parsing.
        while (pos + 8 <= rasterData.size) {
            if (rasterData[pos] != GS_V0 || rasterData[pos + 1] != RASTER_CMD || rasterData[pos + 2] != RASTER_MODE) break
            val widthInBytes = (rasterData[pos + 4].toInt() and 0xFF) or ((rasterData[pos + 5].toInt() and 0xFF) shl 8)
            val height = (rasterData[pos + 6].toInt() and 0xFF) or ((rasterData[pos + 7].toInt() and 0xFF) shl 8)
            val dataLen = widthInBytes * height
            if (dataLen <= 0 || pos + 8 + dataLen > rasterData.size) break

            // BITMAP TSPL: bit 1 = tanpa titik, kebalikan GS v 0 (bit 1 = titik)
            val data = ByteArray(dataLen) { rasterData[pos + 8 + it].inv() }
            pos += 8 + dataLen
            unit++

            val sizeCmd = "SIZE ${spec.totalWidthMm} mm,${spec.heightMm} mm"
            val gapCmd = "GAP ${formatGap(gapMm)} mm,0 mm"
            // The BITMAP mode is 0 (overwrite), and the raw bytes follow the comma with no length
            // prefix, so the printer reads exactly widthInBytes × height bytes.
            val bitmapCmd = "BITMAP 0,0,$widthInBytes,$height,0,"

            out.write(sizeCmd.encodeToByteArray()); out.write(crlf)
            out.write(gapCmd.encodeToByteArray()); out.write(crlf)
            out.write("CLS".encodeToByteArray()); out.write(crlf)
            // data bitmap biner mentah langsung setelah perintah BITMAP
            out.write(bitmapCmd.encodeToByteArray())
            out.write(data)
            // The CRLF after the binary data ends the BITMAP command; it must not be dropped.
            out.write(crlf)
            out.write("PRINT 1,1".encodeToByteArray()); out.write(crlf)
        }

        // Input with no valid raster unit is returned byte for byte, so text jobs still print.
        if (unit == 0) return rasterData
        return out.toByteArray()
    }

    private fun formatGap(mm: Double): String {
        // dibatasi 0..100; bilangan bulat ditulis tanpa desimal
        val v = mm.coerceIn(0.0, 100.0)
        // For example, 2.0 becomes "2" and 2.5 stays "2.5".
        return if (v % 1.0 == 0.0) v.toInt().toString() else v.toString()
    }

    private class ByteArrayWriter(initial: Int = 8192) {
        private var buf = ByteArray(initial)
        private var size = 0
        fun write(bytes: ByteArray) {
            if (size + bytes.size > buf.size) {
                var newCap = buf.size
                while (newCap < size + bytes.size) newCap *= 2
                buf = buf.copyOf(newCap)
            }
            bytes.copyInto(buf, size)
            size += bytes.size
        }
        fun toByteArray(): ByteArray = buf.copyOf(size)
    }
}
