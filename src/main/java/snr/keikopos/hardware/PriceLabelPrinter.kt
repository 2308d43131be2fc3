package snr.keikopos.hardware

import snr.keikopos.data.AppSettingService

/**
 * Jalur CETAK label harga (ESC/POS) ke printer label.
 * Lebar kertas diambil dari AppSettingService.priceLabelPaperMm.
 */
class PriceLabelPrinter(
    private val appSettingService: AppSettingService = AppSettingService(),
    private val printerManager: PrinterManager = getPrinterManager(),
) {

    /** Printer label harga yang akan dipakai: khusus label bila diatur, kalau tidak default. */
    fun printerLabelHarga(): String {
        val khusus = appSettingService.getPriceLabelPrinter()
        // A blank label-specific printer falls back to the default printer; if neither is set the
        // result is blank, which cetak rejects.
        return khusus.ifBlank { appSettingService.getPrinterName() }
    }

    /** Lebar teks (kolom) untuk kertas label. */
    fun kolomKertas(): Int = LebarKertas.kolomUntuk(appSettingService.getPriceLabelPaperMm())

    /**
     * Cetak sekumpulan label (satu raw-job ESC/POS), ditata sesuai pengaturan layout.
     * Mengembalikan true jika berhasil; [lastError] berisi alasan gagal (tampilkan ke user).
     */
    fun cetak(
        items: List<PriceLabelItem>,
        storeName: String? = null,
    ): Boolean {
        // Cleared first so a stale reason from an earlier failed print never survives a successful
        // one.
        lastError = null
        if (items.isEmpty()) { lastError = "Tidak ada label untuk dicetak"; return false }
        val nama = printerLabelHarga()
        if (nama.isBlank()) {
            lastError = "Printer label harga belum diatur (atur di Pengaturan → Printer)"; return false
        }
        // Matching ignores surrounding spaces and case, but the name sent to the printer is the
        // system's own spelling from the list.
        val target = printerManager.getAvailablePrinters().firstOrNull { it.trim().equals(nama.trim(), ignoreCase = true) }
        if (target == null) {
            // An empty list is reported separately, since then no configured name could ever
            // match.
            val printers = printerManager.getAvailablePrinters()
            lastError = "Printer '$nama' tidak ditemukan di Windows" +
                (if (printers.isEmpty())
                    " — Java tidak melihat printer apa pun (aplikasi berjalan di sesi/pengguna berbeda dari yang memasang printer?)"
                else " — yang terlihat Java: ${printers.joinToString(", ").take(200)}")
            println("PriceLabelPrinter: $lastError")
            return false
        }
        // An explicit store name overrides the setting, even when it is an empty string.
        val toko = storeName ?: appSettingService.getStoreName()
        val kolom = kolomKertas()
        val layout = appSettingService.getPriceLabelLayout()
        val bytes = buildLabelHargaEscPosBatch(items, toko, kolom, layout)
        // Guards against sending an empty raw job, which would report success with nothing
        // printed.
        if (bytes.isEmpty()) { lastError = "Isi label kosong"; return false }
        if (printerManager.printRawChecked(target, bytes)) return true
        // Implementations that keep no error detail leave lastPrintError null, so a generic
        // placeholder is shown.
        val detail = printerManager.getLastPrintError() ?: "tanpa keterangan"
        lastError = "Printer '$target' menolak byte ESC/POS — $detail. Pastikan printer dikonfigurasi " +
            "sebagai printer teks/ESC-POS (bukan driver grafis)."
        println("PriceLabelPrinter: $lastError")
        return false
    }

    /** Alasan terakhir cetak gagal (null kalau berhasil). */
    var lastError: String? = null
        private set

    /**
     * Pratinjau teks label. Memakai lebar kolom yang SAMA dengan [cetak], ditata left/center.
     */
    fun pratinjau(items: List<PriceLabelItem>, storeName: String? = null): List<String> {
        // Uses the same column width, layout and store name rules as cetak so the preview lines
        // match the printed text.
        val kolom = kolomKertas()
        val layout = appSettingService.getPriceLabelLayout()
        val toko = storeName ?: appSettingService.getStoreName()
        return items.map { item ->
            val t = susunLabelHarga(item.nama, item.harga, item.kode, toko, kolom, layout)
            // Blank fields are dropped rather than kept as empty lines.
            val baris = buildList {
                if (t.storeName.isNotBlank()) add(t.storeName)
                if (t.namaBaris1.isNotBlank()) add(t.namaBaris1)
                if (t.namaBaris2.isNotBlank()) add(t.namaBaris2)
                if (t.harga.isNotBlank()) add(t.harga)
                if (t.kode.isNotBlank()) add(t.kode)
            }
            baris.joinToString("\n") { ln -> padRata(ln, kolom, layout.align) }
        }
    }
}

/** Rata kiri, atau rata tengah dengan spasi di depan dalam lebar [kolom]. */
private fun padRata(teks: String, kolom: Int, align: LabelAlign): String = when (align) {
    LabelAlign.KIRI -> teks
    LabelAlign.TENGAH -> {
        // Odd leftover space goes to the right: 5 characters in 32 columns gets 13 leading spaces;
        // text wider than the column gets none.
        val kiri = ((kolom - teks.length) / 2).coerceAtLeast(0)
        " ".repeat(kiri) + teks
    }
}
