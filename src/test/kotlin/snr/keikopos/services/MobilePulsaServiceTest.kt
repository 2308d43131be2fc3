/*
 * Runs MobilePulsaService and PpobPriceSyncScheduler against a Python PPOB process started for
 * each test, plus the embedded local server for transaction history. Setup copies the price list
 * fixture into a temp file that the process serves and stores the process address in the PPOB
 * setting. It also puts credentials and upsell values on the shared session; teardown kills the
 * process and puts those settings back. Stored price lists are read straight from the
 * mopul_pricelist tables, and the second test checks that failed syncs leave them as they were.
 */
package snr.keikopos.services

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.parallel.ResourceLock

import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper

/**
 * Daftar harga PPOB dari stand-in penyedia (stubs/ppob/ppob_stub.py, port bebas) ke tabel
 * lokal, dan riwayat transaksi PPOB dari server lokal embedded (port 8080).
 */
@Tag("port8080")
@ResourceLock(UjiServerLokal.PORT_8080)
class MobilePulsaServiceTest {
    /**
     * A getter, so every access goes through SessionManager.instance at that moment.
     */
    private val sm get() = SessionManager.instance
    private val svc = MobilePulsaService()
    private val data = Files.createTempFile("ppob-data", ".json").toFile()
    /**
     * Saved in mulai before being overwritten and restored in selesai, in pulsa, data, other
     * order.
     */
    private lateinit var upsellLama: List<String>
    private lateinit var stub: Process

    @BeforeTest
    fun mulai() {
        UjiServerLokal.siapkan(UjiServerLokal.emailBaru())
        upsellLama = listOf(sm.pulsaUpsell, sm.dataUpsell, sm.otherUpsell)
        File("stubs/ppob/pricelist.json").copyTo(data, overwrite = true)
        stub = ProcessBuilder(
            "python3", File("stubs/ppob/ppob_stub.py").absolutePath,
            "--port", "0", "--phone", "0811", "--api-key", "kunci", "--data", data.path,
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // The process writes its address as the first stdout line; everything after the last colon
        // is taken as the port.
        val port = stub.inputStream.bufferedReader().readLine().substringAfterLast(':')
        AppSettingService().setAlamatPpob("127.0.0.1:$port")
        sm.iakPhone = "0811"
        sm.iakApiKey = "kunci"
        sm.pulsaUpsell = "1000"
        sm.dataUpsell = "1500"
        sm.otherUpsell = "25"
    }

    @AfterTest
    fun selesai() {
        stub.destroy()
        // Waits up to 5 s so the process has ended before the temp data file is deleted.
        stub.waitFor(5, TimeUnit.SECONDS)
        data.delete()
        AppSettingService().removeItem("ppob_server_alamat")
        sm.iakPhone = null
        sm.iakApiKey = null
        sm.pulsaUpsell = upsellLama[0]
        sm.dataUpsell = upsellLama[1]
        sm.otherUpsell = upsellLama[2]
        UjiServerLokal.pulihkan()
    }

    /**
     * Runs sql through pakaiKoneksi and maps each row with baris; if two rows share a key, the
     * later one wins.
     */
    private fun <K, V> baca(sql: String, baris: (java.sql.ResultSet) -> Pair<K, V>): Map<K, V> =
        DatabaseHelper.database.pakaiKoneksi { c ->
            c.prepareStatement(sql).use { st ->
                st.executeQuery().use { rs -> buildMap { while (rs.next()) baris(rs).let { put(it.first, it.second) } } }
            }
        }

    private fun prabayar() = baca("SELECT code, harga FROM mopul_pricelist") { it.getString(1) to it.getDouble(2) }
    private fun pascabayar() = baca("SELECT code, type FROM mopul_pricelist_postpaid") { it.getString(1) to it.getString(2) }

    @Test
    fun daftarHargaPenyediaDenganUpsellDanRiwayatDariServer() = runBlocking {
        assertEquals(7, svc.syncPrepaidPricelistFromIak(sm))
        val harga = prabayar()
        // malaysia dan esiminternational tidak disimpan; tipe "Pulsa" memakai upsell pulsa.
        assertEquals(setOf("TSEL10", "ISAT25", "TSELD2GB", "PLN20", "ETOLL50", "GAME60", "WIFI5"), harga.keys)
        assertEquals(11_150.0, harga["TSEL10"])
        assertEquals(25_900.0, harga["ISAT25"])
        assertEquals(19_500.0, harga["TSELD2GB"])
        assertEquals(5_025.0, harga["WIFI5"])
        assertEquals(3, svc.syncPostpaidPricelistFromIak(sm))
        assertEquals(mapOf("PLNPOSTPAID" to "pln", "BPJS" to "bpjs", "PDAMKOTA" to "pdam"), pascabayar())

        // Scheduler lewat repository switcher sesi, dengan upsell sesi saat itu.
        sm.pulsaUpsell = "3000"
        // 10 matches the 7 prepaid plus 3 postpaid rows synced above, this time with the session's
        // current upsell.
        assertEquals(10, PpobPriceSyncScheduler.syncSekarang())
        // Raising pulsa upsell from 1000 to 3000 lifts TSEL10 by exactly 2000, from 11,150 to
        // 13,150.
        assertEquals(13_150.0, prabayar()["TSEL10"])
        assertEquals(3, pascabayar().size)

        // History tables are created if missing and given rows for U1 and U2, so the history calls
        // below must filter by uid.
        DatabaseHelper.database.pakaiKoneksi { c ->
            c.createStatement().use { st ->
                st.executeUpdate("CREATE TABLE IF NOT EXISTS mopul_prepaid (uid TEXT, code TEXT, sn TEXT, tujuan TEXT, tglTrx TEXT, refId TEXT)")
                st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS mopul_postpaid (uid TEXT, code TEXT, hp TEXT, trName TEXT, period TEXT, " +
                        "nominal REAL, denda REAL, noref TEXT, tglBayar TEXT, admin REAL, price REAL)",
                )
                st.executeUpdate("INSERT INTO mopul_prepaid VALUES ('U1', 'TSEL10', 'SN1', '0812', '2026-01-02', 'R1'), ('U2', 'PLN20', 'SN2', '1234', '2026-01-03', 'R2')")
                st.executeUpdate("INSERT INTO mopul_postpaid VALUES ('U1', 'BPJS', '0812', 'Budi', '2026-01', 150000, 0, 'N1', '2026-01-05', 2500, 152500)")
            }
        }
        ServerManager.startServer()
        // Only U1's rows should come back: refId R1 for prepaid and price 152,500 for postpaid.
        assertEquals(listOf("R1"), svc.getPrepaidHistory("U1").map { it.refId })
        assertEquals(listOf(152_500.0), svc.getPostpaidHistory("U1").map { it.price })
    }

    @Test
    fun jawabanKosongKredensialSalahDanTanpaAlamatMembiarkanDaftarTersimpan() = runBlocking {
        svc.syncPrepaidPricelistFromIak(sm)
        svc.syncPostpaidPricelistFromIak(sm)
        // A first sync gives a baseline pair of both tables to compare each failed case against.
        val awal = prabayar() to pascabayar()

        // Empty lists make both syncs return 0 without clearing what is stored.
        data.writeText("""{"prepaid": [], "postpaid": []}""")
        assertEquals(0, svc.syncPrepaidPricelistFromIak(sm))
        assertEquals(0, svc.syncPostpaidPricelistFromIak(sm))
        assertEquals(awal, prabayar() to pascabayar())

        // A valid new entry with the wrong API key also yields 0, through the service and the
        // scheduler alike.
        data.writeText("""{"prepaid": [{"pulsa_code": "BARU", "pulsa_price": 1000, "pulsa_type": "pulsa"}], "postpaid": [{"code": "BARU"}]}""")
        sm.iakApiKey = "salah"
        assertEquals(0, svc.syncPrepaidPricelistFromIak(sm))
        assertEquals(0, svc.syncPostpaidPricelistFromIak(sm))
        assertEquals(0, PpobPriceSyncScheduler.syncSekarang())
        assertEquals(awal, prabayar() to pascabayar())

        // Tanpa alamat penyedia PPOB tidak tersedia.
        sm.iakApiKey = "kunci"
        // Without the address setting, the scheduler returns 0 while a direct sync throws
        // IllegalStateException.
        AppSettingService().removeItem("ppob_server_alamat")
        assertEquals(0, PpobPriceSyncScheduler.syncSekarang())
        assertFailsWith<IllegalStateException> { svc.syncPrepaidPricelistFromIak(sm) }
        assertEquals(awal, prabayar() to pascabayar())
    }
}
