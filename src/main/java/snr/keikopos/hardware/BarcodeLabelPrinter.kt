package snr.keikopos.hardware

import snr.keikopos.data.AppSettingService
import snr.keikopos.global.formatThousandSeparator

/**
 * Barcode Label Printer - untuk cetak stiker barcode.
 *
 * Mode dari pengaturan printer barcode:
 *  - DRIVER : label dirender PNG per baris lalu dicetak lewat driver printer.
 *  - SBPL   : data raster dibungkus perintah SBPL ([SbplLabelBuilder]) lalu dikirim mentah.
 *  - TSPL   : data raster dibungkus perintah TSPL ([TsplLabelBuilder]) lalu dikirim mentah.
 *  - lainnya: data raster dikirim mentah apa adanya.
 * Kalau byte mentah ditolak driver, label dicetak ulang lewat driver sebagai gambar.
 */
class BarcodeLabelPrinter(
    private val appSettingService: AppSettingService = AppSettingService(),
    private val printerManager: PrinterManager = getPrinterManager()
) {

    /** Pesan error printer terakhir (diisi saat printLabels/printLabelsFromBarang gagal). */
    var lastError: String? = null
        /**
         * Reset to null at the start of printLabels, so it only describes the most recent attempt.
         */
        private set

    /**
     * Ukuran label default (preset) - dari pengaturan printer barcode.
     * Untuk ukuran kustom pakai [getDefaultLabelSpec].
     */
    fun getDefaultLabelSize(): LabelSize {
        val savedSize = appSettingService.getBarcodeLabelSize()
        return LabelSize.fromLabel(savedSize)
    }

    /**
     * Spesifikasi label default — mendukung preset maupun ukuran kustom.
     * Layout diambil dari setting per-ukuran; kalau belum pernah diatur,
     * dipakai layout bawaan.
     */
    fun getDefaultLabelSpec(): LabelSpec {
        val saved = appSettingService.getBarcodeLabelSize()
        // A custom size key takes priority; only when it fails to parse is the saved value treated
        // as a preset label.
        LabelSpec.parseCustomKey(saved)?.let { (w, h, c) ->
            val key = LabelSpec.customKey(w, h, c)
            val layout = appSettingService.getBarcodeLayout(key) ?: LabelLayoutSettings.defaultForCustom(h)
            return LabelSpec.custom(w, h, c, layout)
        }
        val preset = LabelSize.fromLabel(saved)
        val layout = appSettingService.getBarcodeLayout(preset.label) ?: LabelLayoutSettings.defaultFor(preset)
        return LabelSpec.from(preset, layout)
    }

    /**
     * Spesifikasi untuk gambar cetak harga — layout-nya sendiri, terpisah dari
     * layout label barcode. Kalau ukurannya belum dipilih, dipakai ukuran label
     * barcode dengan layout bawaan cetak-harga.
     */
    fun getPriceLabelImageSpec(): LabelSpec {
        val saved = appSettingService.getPriceLabelImageSize()
        // A blank size means "follow the barcode label", but with the price layout instead of the
        // barcode layout.
        if (saved.isBlank()) {
            val base = getDefaultLabelSpec()
            // Custom sizes get a layout sized from the height alone; presets get one tied to the
            // preset.
            val layout = if (LabelSpec.parseCustomKey(base.sizeKey) != null)
                GondolaLabelTemplate.hargaCustom(base.heightMm)
            else
                GondolaLabelTemplate.harga(LabelSize.fromLabel(base.sizeKey))
            return base.copy(layout = layout)
        }
        LabelSpec.parseCustomKey(saved)?.let { (w, h, c) ->
            val key = LabelSpec.customKey(w, h, c)
            val layout = appSettingService.getPriceLabelImageLayout(key) ?: GondolaLabelTemplate.hargaCustom(h)
            return LabelSpec.custom(w, h, c, layout)
        }
        val preset = LabelSize.fromLabel(saved)
        val layout = appSettingService.getPriceLabelImageLayout(preset.label) ?: GondolaLabelTemplate.harga(preset)
        return LabelSpec.from(preset, layout)
    }

    /**
     * Print multiple labels ke printer barcode.
     * @param items Daftar item yang akan dicetak ((nama, kode, harga))
     * @param showPrice Tampilkan harga (global override)
     * @return true kalau berhasil terkirim
     */
    fun printLabels(
        items: List<LabelItem>,
        storeName: String = appSettingService.getStoreName(),
        showPrice: Boolean = true,
        spec: LabelSpec = getDefaultLabelSpec()
    ): Boolean {
        lastError = null
        val printerName = appSettingService.getBarcodePrinterName()
        // Without a configured printer name nothing is attempted and the call fails before any
        // rendering.
        if (printerName.isNullOrBlank()) {
            println("BarcodeLabelPrinter: Barcode printer not configured")
            lastError = "Printer barcode belum diatur"
            return false
        }

        // Cocokkan nama printer secara case-insensitive (spasi di ujung diabaikan)
        // ke daftar printer yang terlihat Java.
        val targetPrinterName = printerManager.getAvailablePrinters().firstOrNull { p ->
            p.trim().equals(printerName.trim(), ignoreCase = true)
        }
        // The printer list is fetched again here only to build the message; the detail text is
        // capped at 200 characters.
        if (targetPrinterName == null) {
            val daftar = printerManager.getAvailablePrinters()
            val detil = if (daftar.isEmpty())
                " — Java tidak melihat printer apa pun (aplikasi berjalan di sesi/pengguna berbeda dari yang memasang printer?)"
            else
                " — yang terlihat Java: ${daftar.joinToString(", ").take(200)}"
            lastError = "Printer '$printerName' tidak ditemukan di Windows$detil"
            println("BarcodeLabelPrinter: $lastError")
            return false
        }

        // A label shows its price only when both the global flag and its own flag allow it.
        val printItems = items.map { it.copy(showPrice = showPrice && it.showPrice) }
        // Isi baris terakhir sampai penuh sesuai jumlah kolom per baris.
        val labelItems = isiBarisLabelPenuh(printItems, spec.columnsPerRow)

        // Checked after padding, so an empty input list ends here with a message instead of
        // printing a blank job.
        if (labelItems.isEmpty()) {
            lastError = "Tidak ada label untuk dicetak"
            return false
        }

        val mode = appSettingService.getBarcodePrinterMode()

        // DRIVER mode skips raster generation entirely; its failure never falls back to raw bytes.
        if (mode.equals("DRIVER", ignoreCase = true)) {
            // DRIVER: render PNG per baris lalu cetak lewat driver.
            // Gagal → detail penyebab disimpan ke lastError.
            return printViaDriver(targetPrinterName, labelItems, storeName, spec)
        }

        // Generate byte raster label lalu kirim mentah.
        val rawData = BarcodeLabelGenerator.generateMultiLabel(labelItems, storeName, spec)
        // An empty raster means generation failed; nothing is sent to the printer.
        if (rawData.isEmpty()) {
            lastError = "Generate raster label gagal"
            return false
        }

        // Pilih format byte berdasarkan mode: SBPL, TSPL, atau selain itu
        // data raster apa adanya.
        val gapMm = appSettingService.getBarcodeLabelGapMm()
        // Mode comparison is case-insensitive; an unknown or blank mode sends the raster bytes
        // unwrapped.
        val finalData = when {
            mode.equals("SBPL", ignoreCase = true) ->
                SbplLabelBuilder.build(rawData, spec, gapMm)
            mode.equals("TSPL", ignoreCase = true) ->
                TsplLabelBuilder.build(rawData, spec, gapMm)
            else -> rawData
        }

        // Kalau driver menolak byte mentah, cetak ulang label sebagai gambar lewat
        // driver; penyebab penolakan ikut disertakan di detail error.
        if (printerManager.printRawChecked(targetPrinterName, finalData)) {
            // Raw printing succeeded, so lastError stays null.
            return true
        }
        // The rejection reason is read before printViaDriver runs, because that call can overwrite
        // the last print error.
        val alasanMentah = printerManager.getLastPrintError() ?: "tanpa keterangan"
        println("BarcodeLabelPrinter: byte mentah ditolak driver '$targetPrinterName' " +
            "($alasanMentah) — fallback cetak via driver")
        // The fallback uses the padded items, so the label count matches what raw printing would
        // have produced.
        return printViaDriver(targetPrinterName, labelItems, storeName, spec,
            alasanMentahGagal = alasanMentah)
    }

    /**
     * Render label sebagai PNG (per baris) lalu cetak via driver.
     *
     * @param alasanMentahGagal penyebab gagal cetak mentah (kalau fallback ini dipakai
     *   setelah byte mentah ditolak) — disertakan di detail error.
     */
    private fun printViaDriver(
        printerName: String,
        items: List<LabelItem>,
        storeName: String,
        spec: LabelSpec,
        alasanMentahGagal: String? = null
    ): Boolean {
        // One job per row; columnsPerRow is clamped to 1 so a zero or negative value cannot break
        // chunked. Example: 5 labels in 2 columns give rows of 2, 2, 1.
        for (part in items.chunked(spec.columnsPerRow.coerceAtLeast(1))) {
            val png = BarcodeLabelGenerator.renderRowPng(part, storeName, spec)
            // Page size is the full row width by the label height, in millimetres.
            if (!printerManager.printLabelViaDriver(printerName, png, spec.totalWidthMm.toDouble(), spec.heightMm.toDouble())) {
                // Sertakan penyebab konkret + keterangan printer dari driver.
                val detail = printerManager.getLastPrintError() ?: "tanpa keterangan"
                val spek = printerManager.describePrinter(printerName)
                // Stops at the first failing row; earlier rows may already have printed.
                lastError = buildString {
                    append("Cetak lewat driver '$printerName' gagal: $detail")
                    if (!alasanMentahGagal.isNullOrBlank()) {
                        append(" · byte mentah juga ditolak: $alasanMentahGagal")
                    }
                    if (spek.isNotBlank()) append(" · $spek")
                }
                return false
            }
        }
        // True for an empty item list too, since no row was sent.
        return true
    }

    /**
     * Print single item (barang) - label menampilkan nama, kode barcode, dan harga.
     */
    fun printLabelsFromBarang(
        kode: String,
        nama: String,
        harga: Double,
        showPrice: Boolean = true,
        spec: LabelSpec = getDefaultLabelSpec()
    ) {
        // A zero or negative price is never shown, even if showPrice is true.
        val hargaStr = if (showPrice && harga > 0) "Rp${formatThousandSeparator(harga)}" else ""
        val items = listOf(LabelItem(name = nama, kode = kode, price = hargaStr, showPrice = showPrice && harga > 0))
        // The result of printLabels is discarded; callers can only learn of a failure through
        // lastError.
        printLabels(items, spec = spec)
    }

    /**
     * Print barang dengan visibility harga.
     * @param items Daftar barang (nama, kode, harga, qty)
     * @return jumlah label setelah baris terakhir dipenuhi (0 kalau gagal)
     */
    fun printBarcodeItems(
        items: List<BarcodePrintItem>,
        showPrice: Boolean = true,
        spec: LabelSpec = getDefaultLabelSpec()
    ): Int {
        // qty → jumlah label per barang (minimal 1)
        val labelItems = items.flatMap { item ->
            val count = item.qty.coerceAtLeast(1)
            // A qty of zero or less still produces one label for the item.
            List(count) {
                LabelItem(
                    name = item.nama,
                    kode = item.kode,
                    price = if (showPrice && item.harga > 0) "Rp${formatThousandSeparator(item.harga)}" else "",
                    showPrice = showPrice && item.harga > 0
                )
            }
        }
        // Returns before printLabels, so lastError keeps the value from the previous call.
        if (labelItems.isEmpty()) return 0
        // The count includes padding. Example: 3 labels in 3 columns stay 3, while 4 labels in 3
        // columns become 6.
        val total = isiBarisLabelPenuh(labelItems, spec.columnsPerRow).size
        return if (printLabels(labelItems, spec = spec)) total else 0
    }

    /**
     * Print multiple items dari list.
     * @param barangList List of (kode, nama, harga) triples
     * @param showPrice Per-item override - kalau true, tampilkan harga; kalau false, sembunyikan
     */
    fun printLabelsFromBarangList(
        barangList: List<Triple<String, String, Double>>,
        showPrice: Boolean = true,
        storeName: String = appSettingService.getStoreName(),
        spec: LabelSpec = getDefaultLabelSpec()
    ) {
        // The same showPrice rule as the single-item path, applied to every triple.
        val items = barangList.map { (kode, nama, harga) ->
            LabelItem(
                name = nama,
                kode = kode,
                price = if (showPrice && harga > 0) "Rp${formatThousandSeparator(harga)}" else "",
                showPrice = showPrice && harga > 0  // Both must be true
            )
        }
        // The passed storeName is used, not the default from settings.
        printLabels(items, storeName, spec = spec)
    }

    /**
     * Check if barcode printer is configured
     */
    fun isPrinterConfigured(): Boolean {
        // Checks only that a name is saved; the printer may still be missing from the system list.
        return !appSettingService.getBarcodePrinterName().isNullOrBlank()
    }
}
