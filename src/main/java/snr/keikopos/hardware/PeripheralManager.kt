package snr.keikopos.hardware

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

import snr.keikopos.data.SessionManager
import snr.keikopos.shared.repository.AppErrorLog

/**
 * Fasad untuk peripheral yang ikut dari printer struk:
 *  - Cash drawer (dibuka lewat printer struk)
 *  - Pole display (display 2×20 karakter lewat port serial COM)
 *
 * Manager ini membaca konfigurasi (supportCashDrawer/supportPoleDisplay) dari
 * [SessionManager] lalu mendelegasikan pengiriman ke PrinterManager atau port serial.
 */
object PeripheralManager {

    /**
     * Buka laci kasir (cash drawer) di luar alur cetak struk, dengan mengirim
     * data kosong lewat [PrinterManager.printReceipt].
     *
     * Return true kalau perintah terkirim; false kalau tidak dikonfigurasi
     * (supportCashDrawer mati / printerName kosong) atau gagal.
     */
    fun openCashDrawer(sessionManager: SessionManager): Boolean {
        return try {
            if (!sessionManager.supportCashDrawer) return false
            val printerName = sessionManager.printerName
            if (printerName.isBlank()) return false
            getPrinterManager().printReceipt(printerName, "")
            true
        } catch (e: Exception) {
            val ket = "PeripheralManager: gagal membuka drawer manual: ${e.message}"
            println(ket)
            AppErrorLog.lapor(
                jenis = "CETAK", sumber = "openCashDrawer", pesan = ket,
                detail = e::class.simpleName
            )
            false
        }
    }

    /**
     * Buka laci kasir otomatis untuk pembayaran tunai, bila cash drawer didukung
     * dan diatur terbuka tanpa cetak.
     */
    fun openCashDrawerIfConfigured(tunai: Double, sessionManager: SessionManager) {
        try {
            if (!sessionManager.supportCashDrawer) return
            if (!sessionManager.cashDrawerOpenWithoutPrint) return
            if (tunai <= 0.0) return  // hanya dipicu event tunai
            val printerName = sessionManager.printerName
            if (printerName.isBlank()) return
            // Data kosong: hanya membuka laci, tanpa teks struk.
            val data = ""
            getPrinterManager().printReceipt(printerName, data)
        } catch (e: Exception) {
            val ket = "PeripheralManager: gagal membuka drawer: ${e.message}"
            println(ket)
            AppErrorLog.lapor(
                jenis = "CETAK", sumber = "openCashDrawerIfConfigured", pesan = ket,
                detail = e::class.simpleName
            )
        }
    }

    /**
     * Tampilkan sapaan "SELAMAT DATANG" beserta nama perusahaan aktif di pole display.
     */
    fun showWelcome(sessionManager: SessionManager) {
        val naPer = sessionManager.currentPerusahaan?.naPer ?: ""
        showOnPole(sessionManager, PoleFormat.selamatDatang(naPer))
    }

    /**
     * Tulis teks bebas ke pole display. Teks dimasukkan ke antrean dan dikirim
     * async oleh worker; tidak melakukan apa pun bila pole display tidak
     * didukung atau port COM kosong.
     */
    fun showOnPole(sessionManager: SessionManager, text: String) {
        try {
            if (!sessionManager.supportPoleDisplay) return
            val com = sessionManager.poleDisplayComPort
            if (com.isBlank()) return
            antreanPole.trySend(com to text)
        } catch (e: Throwable) {
            // Menangkap Throwable (bukan cuma Exception) supaya LinkageError/
            // UnsatisfiedLinkError juga ke-log.
            val ket = "PeripheralManager: gagal menulis ke pole display: $e"
            println(ket)
            AppErrorLog.lapor(
                jenis = "CETAK", sumber = "showOnPole", pesan = ket,
                detail = e::class.simpleName
            )
        }
    }

    // Conflated: bila worker masih sibuk, hanya teks terbaru yang disimpan untuk dikirim.
    private val antreanPole: Channel<Pair<String, String>> = Channel(Channel.CONFLATED)

    // Scope sendiri untuk worker pole display, terlepas dari scope pemanggil.
    private val scopePeriferal = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        scopePeriferal.launch {
            for ((com, teks) in antreanPole) {
                try {
                    writeToPolePort(com, teks)
                } catch (e: Throwable) {
                    // Catch-all supaya worker tetap hidup setelah error.
                    val ket = "PeripheralManager: worker pole gagal: $e"
                    println(ket)
                }
            }
        }
    }
}
