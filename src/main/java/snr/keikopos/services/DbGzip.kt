/*
 * Gzip-compresses and decompresses whole byte arrays in memory, so dekompres(kompres(x)) returns
 * x.
 */
package snr.keikopos.services

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

// 1 MB buffer for gzip input and stream copying.
private const val IO_BUFFER = 1 shl 20

object DbGzip {

    /**
     * Closing the gzip stream through use writes its trailer before toByteArray reads the output;
     * size/4 is only an initial capacity.
     */
    fun kompres(data: ByteArray): ByteArray = ByteArrayOutputStream(data.size / 4).also { out ->
        GZIPOutputStream(out).use { gz -> gz.write(data) }
    }.toByteArray()

    fun dekompres(data: ByteArray): ByteArray = GZIPInputStream(ByteArrayInputStream(data), IO_BUFFER).use { gz ->
        val out = ByteArrayOutputStream(data.size * 4)
        gz.copyTo(out, IO_BUFFER)
        out.toByteArray()
    }
}
