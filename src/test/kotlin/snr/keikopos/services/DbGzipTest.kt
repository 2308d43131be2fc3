/*
 * Checks that DbGzip output starts with the gzip signature bytes, is smaller than this input, and
 * decompresses back byte for byte, also for an empty array.
 */
package snr.keikopos.services

import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DbGzipTest {
    @Test
    fun kompresLaluDekompresKembaliUtuh() {
        // Index-seeded random bytes at every seventh position keep the data repeatable yet
        // compressible.
        val data = ByteArray(3_000_000) { i -> if (i % 7 == 0) Random(i).nextInt().toByte() else (i % 50).toByte() }
        val gz = DbGzip.kompres(data)
        assertEquals(0x1f, gz[0].toInt() and 0xff)
        assertEquals(0x8b, gz[1].toInt() and 0xff)
        assertTrue(gz.size < data.size)
        assertContentEquals(data, DbGzip.dekompres(gz))
        assertContentEquals(ByteArray(0), DbGzip.dekompres(DbGzip.kompres(ByteArray(0))))
    }
}
