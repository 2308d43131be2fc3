/*
 * Checks that pasangPenangkapCrash records an uncaught exception from another thread as exactly
 * one CRASH row in the local app_error_log table. That row holds the exception class, message,
 * stack detail, context and the AppErrorLog tenant current at the time. The test also checks that
 * the default handler installed beforehand still receives the exception.
 */
package snr.keikopos.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.db.UjiDb
import snr.keikopos.shared.repository.AppErrorLog

/** Exception tak tertangani tercatat di database lokal lewat pasangPenangkapCrash(). */
class CrashReporterTest {
    /**
     * Reads every log row, oldest first, as six strings in the query's column order, so index 5 is
     * the tenant.
     */
    private fun catatan(db: snr.keikopos.db.KeikoDatabase) = db.pakaiKoneksi { c ->
        c.createStatement().executeQuery("SELECT jenis, sumber, pesan, detail, konteks, tenant FROM app_error_log ORDER BY id").use { rs ->
            buildList { while (rs.next()) add((1..6).map { rs.getString(it) }) }
        }
    }

    @Test
    fun exceptionTakTertanganiTercatatDiDatabaseLokal() {
        val db = UjiDb.buka()
        val lama = Thread.getDefaultUncaughtExceptionHandler()
        var diteruskan: Throwable? = null
        // Set before pasangPenangkapCrash so that the crash being passed on to the previous
        // handler can be observed.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> diteruskan = e }
        try {
            AppErrorLog.tenant = "owner@toko.id"
            pasangPenangkapCrash()
            // join returns only after the dying thread has run its uncaught handler, so the row
            // exists before it is read.
            Thread { throw IllegalStateException("rusak") }.apply { start(); join() }
        } finally {
            // Restored in finally so later tests in the same JVM keep the original handler and no
            // tenant.
            Thread.setDefaultUncaughtExceptionHandler(lama)
            AppErrorLog.tenant = null
        }
        val (jenis, sumber, pesan, detail, konteks) = catatan(db).single()
        assertEquals(listOf("CRASH", "java.lang.IllegalStateException", "rusak"), listOf(jenis, sumber, pesan))
        assertTrue(detail!!.contains("CrashReporterTest") && konteks!!.contains("CrashReporterTest"))
        assertEquals("owner@toko.id", catatan(db).single()[5])
        // Handler lama tetap menerima crash yang sama.
        assertEquals("rusak", diteruskan?.message)
    }
}
