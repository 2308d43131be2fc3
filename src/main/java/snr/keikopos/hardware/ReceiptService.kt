/*
 * Builds printer jobs for sales notes, credit notes, prescription labels, PLN and voucher
 * purchases, postpaid bill payments and cashier cash counts, then sends them to the printer named
 * in AppSettingService. printReceipt routes a ReceiptData by its format: MEDIUM and WARTEL get
 * their own column layouts, and POS is turned into JualDetailModel rows and passed to
 * printSalesReceipt. Every public print method reads the printer name first and stops when it is
 * blank or "none". Each one then builds a single ESC/POS string in a StringBuilder, starting with
 * a printer reset, and hands it to PrinterManager. Two padding helpers align label/value lines to
 * the column count, and finishReceipt adds the configured line feeds and an optional cut command.
 */
package snr.keikopos.hardware

import kotlin.math.abs
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.PointKonversiSetting
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptFormat
import snr.keikopos.models.ReceiptItem

class ReceiptService(
    private val printerManager: PrinterManager = getPrinterManager(),
    private val appSettingService: AppSettingService = AppSettingService(),
    private val showToast: ((String) -> Unit)? = null
) {
    fun printSalesReceipt(
        noTrx: String,
        customerNama: String,
        cartItems: List<JualDetailModel>,
        subtotal: Double,
        discAkhir: Double,
        grandTotal: Double,
        cash: Double,
        card: Double,
        kembali: Double,
        user: String = "",
            isReprint: Boolean = false,
            isKredit: Boolean = false,
            // true = cetak teks ESC/POS, false = cetak raster (gambar)
            supportRaw: Boolean = true,
            // ─── Pajak PKP ───
            dpp: Double = 0.0,
            ppnRate: Double = 0.0,
            ppnAmount: Double = 0.0,
            pajakDaerah: Double = 0.0,
            service: Double = 0.0,
            // ─── Berat total (untuk barang timbangan) ──────────
            berat: String? = null,
            // ─── Loyalty point ─────────────────────────────────
            pointSebelumnya: Double? = null,
            pointDidapat: Double = 0.0,
            pointDipakai: Double = 0.0
        ) {
        // The printer name is checked before any other setting is read, so nothing is built when
        // no printer is chosen.
        val printerName = appSettingService.getPrinterName()
        
        // Jika nama printer kosong atau "none", batalkan cetak
        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) {
            return
        }

        // Dapatkan waktu sekarang yang diformat "DD-MM-YYYY HH:mm"
        val tz = TimeZone.currentSystemDefault()
        // The time is read once per call from the system default time zone and used by both the
        // raster and text paths.
        val now = Clock.System.now().toLocalDateTime(tz)
        // Each field is zero-padded to two digits except the year. For example, day 5, month 3,
        // hour 9 and minute 7 give "05-03-YYYY 09:07".
        val nowStr = "${now.day.toString().padStart(2, '0')}-${now.month.number.toString().padStart(2, '0')}-${now.year} ${now.hour.toString().padStart(2, '0')}:${now.minute.toString().padStart(2, '0')}"

        // supportRaw false sends a bitmap built by ReceiptImageGenerator. The raster call gets the
        // store details, totals and the three PPN values; the local tax, service, weight,
        // credit-title and loyalty-point lines are printed only by the text path below.
        if (!supportRaw) {
            val rasterData = ReceiptImageGenerator.generateRasterData(
                storeName = appSettingService.getStoreName(),
                address = appSettingService.getStoreAddress(),
                phone = appSettingService.getStorePhone(),
                npwp = appSettingService.getStoreNpwp(),
                noTrx = noTrx,
                customerNama = customerNama,
                cartItems = cartItems,
                subtotal = subtotal,
                discAkhir = discAkhir,
                grandTotal = grandTotal,
                cash = cash,
                card = card,
                kembali = kembali,
                user = user,
                isReprint = isReprint,
                dateTimeStr = nowStr,
                widthMm = appSettingService.getPrinterWidth(),
                dpp = dpp,
                ppnRate = ppnRate,
                ppnAmount = ppnAmount
            )
            // Raster bytes go through printRaw, while every text receipt in this class goes
            // through printReceipt.
            printerManager.printRaw(printerName, rasterData)
        } else {
            // Cetak teks ESC/POS
            val lebarKertas = appSettingService.getPrinterWidth()
            // lebarStruk is the column count that the separators, the right-aligned amounts and
            // the item-name wrapping all rely on.
            val lebarStruk = kolomStruk(lebarKertas)

            val sb = StringBuilder()
            // ESC @ resets the printer, so print modes left over from an earlier job do not leak
            // into this receipt.
            sb.append("\u001b@")

            // Pulsa pembuka laci kas
            sb.append("\u001bp\u0000@@")
            // ESC a selects alignment, so the store header is centered until the left-align
            // command after the header lines.
            sb.append("\u001ba1")
            // The store name uses an enlarged, bold mode, and both are switched off right after
            // the name.
            sb.append("\u001b! ").append("\u001bE\u0001")
            sb.append(appSettingService.getStoreName()).append("\n")
            sb.append("\u001b!\u0000").append("\u001bE\u0000")

            // Address, phone and NPWP lines are each printed only when their setting is not blank.
            if (appSettingService.getStoreAddress().isNotBlank()) {
                sb.append("\u001b!\u0001").append(appSettingService.getStoreAddress()).append("\n")
            }
            if (appSettingService.getStorePhone().isNotBlank()) {
                sb.append("\u001b!\u0001").append(appSettingService.getStorePhone()).append("\n")
            }
            if (appSettingService.getStoreNpwp().isNotBlank()) {
                sb.append("\u001b!\u0001").append("NPWP: ${appSettingService.getStoreNpwp()}").append("\n")
            }

            sb.append("\u001ba0").append("\u001b!\u0000")
            sb.append("-".repeat(lebarStruk)).append("\n")

            // The credit-note title comes from settings; a blank setting falls back to the fixed
            // default title.
            if (isKredit) {
                sb.append("\u001bE\u0001").append(appSettingService.getKreditNotaTitle().ifBlank { "NOTA PENJUALAN KREDIT" }).append("\u001bE\u0000").append("\n")
            }

            sb.append("NO. TRX: $noTrx").append("\n")
            sb.append("MEMBER : $customerNama").append("\n")
            sb.append("-".repeat(lebarStruk)).append("\n")

            // Each cart item prints as a name line, a quantity × price line with its subtotal on
            // the right, and an optional discount line.
            for (item in cartItems) {
                val itemName = item.namaBarang ?: ""
                // Names longer than the width are cut into at most two lines, and anything past
                // twice the width is dropped. For example, with a width of 32 a 70-character name
                // prints as 32 + 32 characters and loses the last 6.
                if (itemName.length > lebarStruk) {
                    // Jika terlalu panjang, potong jadi maksimal dua baris
                    sb.append(itemName.take(lebarStruk)).append("\n")
                    if (itemName.length > lebarStruk) {
                        // substring(lebarStruk).take(lebarStruk) caps the second line at the
                        // width.
                        sb.append(itemName.substring(lebarStruk).take(lebarStruk)).append("\n")
                    }
                } else {
                    sb.append(itemName).append("\n")
                }

                // Format satuan (selalu angka)
                val tampilNota = qtyDanHargaBarisNota(
                    qtySatuanDasar = item.qty ?: 0.0,
                    konversi = item.konversi,
                    hargaPerSatuanDasar = item.harga ?: 0.0,
                )
                // The displayed qty and price come from qtyDanHargaBarisNota, which is given the
                // base-unit quantity, konversi and base-unit price; null qty and price become 0.0.
                val qtyStr = formatDecimal(tampilNota.qty) + " " + (item.satuan ?: "")
                val hrgStr = formatCurrency(tampilNota.harga)
                // The right-hand amount is item.subTotal as stored; it is not recomputed from the
                // displayed qty × price.
                val subStr = formatCurrency(item.subTotal ?: 0.0)

                val leftStr = "  $qtyStr x $hrgStr"
                // The spaces push the subtotal to the right edge. There is always at least one
                // space, so a line wider than the width runs on instead of being clipped. For
                // example, width 32, a 20-character left part and "150.000" give 5 spaces.
                val spaceNeeded = lebarStruk - leftStr.length - subStr.length
                val spaces = " ".repeat(maxOf(1, spaceNeeded))
                sb.append(leftStr).append(spaces).append(subStr).append("\n")

                // The discount line appears only for a positive subDiscount and is indented deeper
                // than the qty line.
                if ((item.subDiscount ?: 0.0) > 0) {
                    val discStr = "(-${formatCurrency(item.subDiscount ?: 0.0)})"
                    val discLeft = "    Potongan"
                    val discSpaces = " ".repeat(maxOf(1, lebarStruk - discLeft.length - discStr.length))
                    sb.append(discLeft).append(discSpaces).append(discStr).append("\n")
                }
            }

            sb.append("-".repeat(lebarStruk)).append("\n")

            // Subtotal selalu tampil
            appendSummaryLine(sb, "SUBTOTAL", formatCurrency(subtotal), lebarStruk)

            // The end-of-bill discount is shown with a leading minus and only when it is above
            // zero.
            if (discAkhir > 0) {
                appendSummaryLine(sb, "DISC AKHIR", "-${formatCurrency(discAkhir)}", lebarStruk)
            }

            // Pajak Daerah — di atas DPP/PPN
            if (pajakDaerah > 0) {
                appendSummaryLine(sb, "PAJAK DAERAH", formatCurrency(pajakDaerah), lebarStruk)
            }

            // Service — hanya tampil jika > 0
            if (service > 0) {
                appendSummaryLine(sb, "SERVICE", formatCurrency(service), lebarStruk)
            }

            // Blok DPP + PPN — hanya PKP (ppnAmount > 0)
            if (ppnAmount > 0) {
                // DPP and PPN are printed only when ppnAmount is positive, after the local tax and
                // service lines.
                appendSummaryLine(sb, "DPP", formatCurrency(dpp), lebarStruk)
                // toInt drops any fraction of the rate, so 11.0 prints as "PPN 11%" and 11.5 also
                // prints as "PPN 11%".
                appendSummaryLine(sb, "PPN ${ppnRate.toInt()}%", formatCurrency(ppnAmount), lebarStruk)
            }

            // The total line is printed in bold. Its label becomes TOTAL BAYAR when PPN applies;
            // printReceipt passes totalBayar as grandTotal in that case.
            sb.append("\u001bE\u0001")
            if (ppnAmount > 0) {
                appendSummaryLine(sb, "TOTAL BAYAR", formatCurrency(grandTotal), lebarStruk)
            } else {
                appendSummaryLine(sb, "GRAND TOTAL", formatCurrency(grandTotal), lebarStruk)
            }
            sb.append("\u001bE\u0000")

            // TUNAI and NON TUNAI appear only for positive amounts, so a cash-only sale shows no
            // card line.
            if (cash > 0) appendSummaryLine(sb, "TUNAI", formatCurrency(cash), lebarStruk)
            if (card > 0) appendSummaryLine(sb, "NON TUNAI", formatCurrency(card), lebarStruk)

            // Change of zero or more prints as KEMBALI. A negative value means an underpayment and
            // prints as KURANG with the sign removed; for example, -5000 shows as KURANG
            // 5.000-style formatted 5000.
            if (kembali >= 0) {
                appendSummaryLine(sb, "KEMBALI", formatCurrency(kembali), lebarStruk)
            } else {
                appendSummaryLine(sb, "KURANG", formatCurrency(abs(kembali)), lebarStruk)
            }

            // Berat total (hanya jika ada barang timbangan)
            if (!berat.isNullOrBlank()) {
                // berat is non-null here because isNullOrBlank returned false.
                appendSummaryLine(sb, "BERAT", berat, lebarStruk)
            }

            // ── Point Loyalty (hanya tampil jika fitur aktif) ──────────────────
            val konversiPoint = PointKonversiSetting.muatCache(appSettingService)
            if (konversiPoint > 0.0 && (pointDidapat != 0.0 || pointDipakai != 0.0 || (pointSebelumnya ?: 0.0) > 0.0)) {
                sb.append("-".repeat(lebarStruk)).append("\n")
                // The previous balance is printed whenever it is known, including zero, once the
                // block is shown.
                pointSebelumnya?.let { prev ->
                    appendSummaryLine(sb, "POINT SEBELUMNYA", formatThousandSeparator(prev), lebarStruk)
                }
                if (pointDidapat != 0.0) {
                    appendSummaryLine(sb, "POINT DIPEROLEH", "+${formatThousandSeparator(pointDidapat)}", lebarStruk)
                }
                if (pointDipakai != 0.0) {
                    appendSummaryLine(sb, "POINT DIPAKAI", "-${formatThousandSeparator(pointDipakai)}", lebarStruk)
                }
                if (pointSebelumnya != null) {
                    // The closing balance is worked out here rather than passed in. For example,
                    // 120 previous + 15 earned − 50 used gives 85.
                    val akhir = pointSebelumnya + pointDidapat - pointDipakai
                    appendSummaryLine(sb, "POINT SAAT INI", formatThousandSeparator(akhir), lebarStruk)
                }
            }

            sb.append("-".repeat(lebarStruk)).append("\n")
            // The timestamp, user, reprint marker and thank-you text are printed centered in the
            // alternate small print mode.
            sb.append("\u001ba1").append("\u001b!\u0001")
            sb.append("${nowStr}  $user").append("\n")
            if (isReprint) sb.append("** REPRINT **").append("\n")
            sb.append("\n")
            sb.append("Terima Kasih Atas Kunjungan Anda").append("\n")
            // The POS line-feed setting controls how much paper is fed before the optional cut.
            finishReceipt(sb, appSettingService.getPosLf())
            printerManager.printReceipt(printerName, sb.toString())
        }
    }

    /**
     * Dispatcher utama: pilih format percetakan berdasarkan data.format.
     */
    fun printReceipt(data: ReceiptData) {
        // The format field picks the layout. Only POS goes through printSalesReceipt, and it
        // always uses the text path because supportRaw is left at its default of true.
        when (data.format) {
            ReceiptFormat.MEDIUM -> printMediumReceipt(data)
            ReceiptFormat.WARTEL -> printWartelReceipt(data)
            // ReceiptData items carry unit-level qty and price, while printSalesReceipt expects
            // base-unit values, so qty is multiplied and harga divided by konversi. For example, 2
            // Dus at 24.000 with konversi 12 become qty 24 at 2.000, and the line amount is
            // unchanged. uid is left blank because the row is only printed, never stored.
            ReceiptFormat.POS -> {
                // Konversi ReceiptData → JualDetailModel untuk printSalesReceipt
                printSalesReceipt(
                    noTrx = data.noTrx,
                    customerNama = data.customerNama,
                    cartItems = data.items.map { item ->
                        JualDetailModel(
                            uid = "",
                            noTrx = data.noTrx,
                            no = item.no,
                            kodeBarang = item.kodeBarang,
                            namaBarang = item.namaBarang,
                            harga = item.harga / item.konversi,
                            qty = item.qty * item.konversi,
                            satuan = item.satuan,
                            subTotal = item.subTotal,
                            subDiscount = item.subDiscount,
                            bkp = if (item.bkp) 1 else 0,
                            konversi = item.konversi,
                            lokasi = item.lokasi
                        )
                    },
                    subtotal = data.subtotal,
                    discAkhir = data.discAkhir,
                    grandTotal = if (data.ppnAmount > 0) data.totalBayar else data.grandTotal,
                    cash = data.cash,
                    card = data.card,
                    kembali = data.kembali,
                    user = data.user,
                    isReprint = data.isReprint,
                    isKredit = data.isKredit,
                    dpp = data.dpp,
                    ppnRate = data.ppnRate,
                    ppnAmount = data.ppnAmount,
                    pajakDaerah = data.pajakDaerah,
                    service = data.service,
                    berat = data.berat,
                    pointSebelumnya = data.pointSebelumnya,
                    pointDidapat = data.pointDidapat,
                    pointDipakai = data.pointDipakai,
                )
            }
        }
    }

    /**
     * Cetak struk format Medium (ESC/POS, ASCII-safe).
     *
     * Semua garis pemisah menggunakan karakter '=' dan '-'.
     * Header: info toko di kiri, info nota di kanan; lalu baris meta,
     * tabel item, ringkasan pembayaran, baris tanda tangan dan promo.
     */
    fun printMediumReceipt(data: ReceiptData) {
        // Returns without feedback when no printer is chosen, like printSalesReceipt.
        val printerName = appSettingService.getPrinterName()
        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) return

        // cpl is the characters per line, lenNama caps the shown name length, and ipp is the item
        // rows per page. All three are Medium-specific settings.
        val cpl = appSettingService.getMediumCpl()
        val lenNama = appSettingService.getMediumLenNama()
        val ipp = appSettingService.getMediumIpp()

        val sb = StringBuilder()
        sb.append("\u001b@")

        // ── Blok header: info toko (kiri) | info nota (kanan) ──
        sb.append("\u001bG\u0001") // Aktifkan mode Double-Strike

        // The left header column holds only the store fields that are not blank, so it can have
        // anywhere from zero to four rows.
        val headerLines = buildList {
            if (data.storeName.isNotBlank()) add(data.storeName)
            if (data.storeAddress.isNotBlank()) add(data.storeAddress)
            if (data.storePhone.isNotBlank()) add(data.storePhone)
            if (data.storeNpwp.isNotBlank()) add("NPWP : ${data.storeNpwp}")
        }
        // Baris meta di sebelah kanan header: NOTA / KPD. YTH / ALAMAT /
        // KTP/NPWP. Untuk nota kredit (isKredit) label baris pertama diganti
        // judul nota kredit sesuai setting [kreditNotaTitle].
        val metaRight = mutableListOf<Pair<String, String>>()
        // The first right-hand row is labelled with the credit title for credit notes and NOTA
        // otherwise; both carry the transaction number.
        if (data.isKredit) {
            val kreditNotaTitle = appSettingService.getKreditNotaTitle().ifBlank { "NOTA PENJUALAN KREDIT" }
            metaRight += kreditNotaTitle to data.noTrx
        } else {
            metaRight += "NOTA" to data.noTrx
        }
        metaRight += "KPD. YTH" to data.customerNama
        // The customer address is cut to 35 characters, and the row is skipped when it is null or
        // blank.
        data.customerAlamat?.take(35)?.takeIf { it.isNotBlank() }?.let { metaRight += "ALAMAT" to it }
        // The row appears when either ID is present, and a missing one shows as "-".
        if (data.customerKtp != null || data.customerNpwp != null) {
            metaRight += "KTP/NPWP" to "${data.customerKtp ?: "-"}/${data.customerNpwp ?: "-"}"
        }
        // Lebar label terpanjang — supaya ':' sejajar vertikal di tiap baris meta.
        val metaLabelWidth = metaRight.maxOf { it.first.length }
        // metaRight always has at least the number and customer rows, so maxOf cannot meet an
        // empty list. Labels are padded to the longest label so the colons line up.
        val metaLines = metaRight.map { (label, value) -> "${label.padEnd(metaLabelWidth)} : $value" }
        // The right column is the longest meta line plus one space, capped at half the line. For
        // example, cpl 96 and a 30-character longest line give rightMaxW 31 and leftMaxW 65.
        val rightMaxW = minOf(metaLines.maxOf { it.length } + 1, cpl / 2)  // cap: 1 spasi + konten
        val leftMaxW  = cpl - rightMaxW  // total tepat = cpl
        val headerRowCount = maxOf(headerLines.size, metaLines.size)
        for (i in 0 until headerRowCount) {
            // The left cell is cut and padded to leftMaxW − 1 and then followed by one space, so a
            // row never exceeds cpl. The right cell is only cut, not padded. Missing rows on
            // either side become empty strings.
            val lc = headerLines.getOrElse(i) { "" }.take(leftMaxW - 1).padEnd(leftMaxW - 1)
            val rc = metaLines.getOrElse(i) { "" }.take(rightMaxW)
            // The print mode and left alignment are re-sent on every header row.
            sb.append("\u001bG\u0001").append("\u001b!\u0001").append("\u001ba0")
            sb.append(lc).append(" ").append(rc).append("\n")
        }
        sb.append("-".repeat(cpl)).append("\n")

        // ── Baris meta: tanggal | jatuh tempo | user ──────────────────────
        val metaParts = mutableListOf<String>()
        // The print time and the printing user are always present, and the due date only when it
        // is set.
        metaParts.add("TGL CETAK : ${data.dateTimeStr}")
        if (!data.jTempo.isNullOrBlank()) metaParts.add("JATUH TEMPO : ${data.jTempo}")
        metaParts.add("Cetak Oleh: ${data.user}${if (data.isReprint) " (REPRINT)" else ""}")
        // Gabungkan bagian meta dalam satu baris selama muat cpl karakter
        var metaLine = ""
        // Parts are packed greedily, joined by two spaces while the line still fits cpl, and
        // otherwise the line is flushed and a new one is started with the part cut to cpl. For
        // example, with cpl 40 the 28-character date part plus "  Cetak Oleh: ADM" would reach 45
        // characters, so the user part moves to a second line.
        for (part in metaParts) {
            val candidate = if (metaLine.isBlank()) part else "$metaLine  $part"
            if (candidate.length <= cpl) {
                metaLine = candidate
            } else {
                if (metaLine.isNotBlank()) sb.append(metaLine).append("\n")
                metaLine = part.take(cpl)
            }
        }
        if (metaLine.isNotBlank()) sb.append(metaLine).append("\n")
        sb.append("-".repeat(cpl)).append("\n")

        // ── Tabel item ────────────────────────────────────────────────────
        // Kolom numerik (qty/satuan/lokasi/harga/total) dipersempit bertahap
        // bila kertas sempit, agar nama barang tetap mendapat minimal 12 karakter.
        var zonaQty = 6       // "QTY."
        var zonaSatuan = 4    // "Dus"
        var zonaLokasi = 8    // header "LOKASI"
        var zonaHarga = 11    // "112.000"
        var zonaTotal = 14    // "1.000.000.000"
        // The fixed width covers every column except the name. The 5 is the 4-character number
        // cell plus the space after the name, and the two 1s are the spaces after qty and harga.
        // With the default widths the total is 50.
        var lebarTetapItem = 5 + zonaQty + 1 + zonaSatuan + zonaLokasi + zonaHarga + 1 + zonaTotal
        // Columns shrink one character at a time in a fixed order (total to 11, then harga to 9,
        // lokasi to 5, qty to 4, satuan to 3) until the name has 12 characters or every column is
        // at its minimum width of 39. For example, cpl 58 takes total down to 11 and harga to 10,
        // leaving a fixed width of 46 and a name width of 12.
        while (lebarTetapItem + 12 > cpl) {   // pertahankan ≥12 karakter untuk nama
            when {
                zonaTotal > 11 -> zonaTotal--
                zonaHarga > 9 -> zonaHarga--
                zonaLokasi > 5 -> zonaLokasi--
                zonaQty > 4 -> zonaQty--
                zonaSatuan > 3 -> zonaSatuan--
                else -> break
            }
            lebarTetapItem = 5 + zonaQty + 1 + zonaSatuan + zonaLokasi + zonaHarga + 1 + zonaTotal
        }
        // The name column never drops below 12, even when cpl minus the fixed width is smaller.
        val lebarNama = maxOf(12, cpl - lebarTetapItem)
        // A lenNama setting outside 1..lebarNama is ignored. Names are cut to len but still padded
        // to lebarNama, so the columns stay aligned.
        val len = if (lenNama in 1..lebarNama) lenNama else lebarNama
        // The satuan column has a blank header, and the header row follows the same column order
        // and widths as the item rows.
        val kepalaSatuan = " ".repeat(zonaSatuan)
        sb.append("NO. ")
            .append("NAMA BARANG".padEnd(lebarNama)).append(" ")
            .append("QTY".padStart(zonaQty)).append(" ")
            .append(kepalaSatuan.padEnd(zonaSatuan))
            .append("LOKASI".padEnd(zonaLokasi))
            .append("HARGA".padStart(zonaHarga)).append(" ")
            .append("TOTAL".padStart(zonaTotal))
        sb.append("\n")
        sb.append("=".repeat(cpl)).append("\n")   // header separator pakai '=' bukan '-'

        var itemCount = 0
        data.items.forEach { item ->
            itemCount++
            // Barang non-BKP pada toko PKP diberi tanda "**"
            val prefix = if (!item.bkp && data.isPkp) "**" else ""
            val namaDisp = "$prefix${item.namaBarang}".take(len).padEnd(lebarNama)

            sb.append("\u001bG\u0001")
            sb.append("\u001b!\u0001")
            sb.append("\u001ba0")
            // A two-space gap follows the item number so that it fills the 4-character cell under
            // "NO. ".
            val noStr = item.no.toString().padStart(2)
            val qtyStr = formatDecimal(item.qty).padStart(zonaQty)
            // satuan and lokasi are padded and then cut to exactly their column width. The number
            // columns are only left-padded, so a value longer than its column widens the row.
            val satuanStr = item.satuan.padEnd(zonaSatuan).take(zonaSatuan)
            val lokasiStr = (item.lokasi ?: "").padEnd(zonaLokasi).take(zonaLokasi)
            val hargaStr = formatCurrency(item.harga).padStart(zonaHarga)
            val totalStr = formatCurrency(item.subTotal).padStart(zonaTotal)
            sb.append("$noStr  $namaDisp $qtyStr $satuanStr$lokasiStr$hargaStr $totalStr")
            sb.append("\n")
        }

        // ── Pad baris kosong sampai jumlah baris item per halaman ──
        // ipp is the number of item rows per page; blank lines fill the table up to it so the
        // footer lands at the same height on every note. Item lists longer than ipp get no
        // padding.
        if (itemCount < ipp) {
            // When ipp is zero or negative nothing is added.
            val blanks = ipp - itemCount
            repeat(blanks) { sb.append("\n") }
        }

        sb.append("-".repeat(cpl)).append("\n")

        // ── Footer kuitansi: ringkasan pembayaran ─────────────────────────
        sb.append("$itemCount Items").append("\n")
        // The footer amounts are right-aligned to cpl, and each optional line appears only when
        // its value is positive.
        if (data.discTotal > 0) {
            appendRightAlignedMedium(sb, cpl, "DISCOUNT+", formatCurrency(data.discTotal))
        }
        if (data.isPkp && data.nonBkpTotal > 0) {
            appendRightAlignedMedium(sb, cpl, "**NonBKP", formatCurrency(data.nonBkpTotal))
        }
        if (data.pajakDaerah > 0) {
            appendRightAlignedMedium(sb, cpl, "PAJAK DAERAH", formatCurrency(data.pajakDaerah))
        }
        if (data.service > 0) {
            appendRightAlignedMedium(sb, cpl, "SERVICE", formatCurrency(data.service))
        }
        // TOTAL dicetak tebal
        sb.append("\u001bE\u0001")
        // totalBayar is used when PPN applies and grandTotal otherwise, the same choice
        // printReceipt makes for POS.
        appendRightAlignedMedium(sb, cpl, "TOTAL", formatCurrency(if (data.ppnAmount > 0) data.totalBayar else data.grandTotal))
        sb.append("\u001bE\u0000")
        if (data.cash > 0) {
            appendRightAlignedMedium(sb, cpl, "BAYAR", formatCurrency(data.cash))
        }
        // Unlike the POS layout, this line always prints; a negative change is labelled SISA and
        // shown without its sign.
        appendRightAlignedMedium(
            sb, cpl,
            if (data.kembali >= 0) "KEMBALI" else "SISA",
            formatCurrency(abs(data.kembali))
        )
        // Baris tanda tangan di kiri; "BERAT" di sisi kanan bila ada,
        // atau di baris berikutnya bila tidak muat.
        val signatureLine = "Penerima    Pengirim    Gudang      Hormat Kami"
        // The signature line is 47 characters. With cpl 96 and "BERAT 12.5 kg" (13 characters) the
        // gap is 36 spaces on the same line. With cpl 56 the gap would be -4, so the weight moves
        // to its own right-aligned line.
        sb.append(signatureLine)
        val beratStr = data.berat
        if (!beratStr.isNullOrBlank()) {
            val beratRight = "BERAT ${data.berat}"
            val gap = cpl - signatureLine.length - beratRight.length
            if (gap >= 1) {
                sb.append(" ".repeat(gap)).append(beratRight)
            } else {
                sb.append("\n").append(" ".repeat(maxOf(0, cpl - beratRight.length))).append(beratRight)
            }
        }
        sb.append("\n")

        sb.append("-".repeat(cpl)).append("\n")

        // Promo — dari data jika ada, fallback setting lokal.
        val promo = data.promoText ?: appSettingService.getPromoText()
        // A promoText of null falls back to the local setting, whereas an empty string does not
        // fall back. Each line is trimmed, blank lines are skipped, and each line is centered but
        // not cut to cpl.
        if (promo.isNotBlank()) {
            for (baris in promo.lines()) {
                val teks = baris.trim()
                if (teks.isNotBlank()) sb.append("\u001ba1").append(teks).append("\n")
            }
        }
        sb.append("\u001ba1").append("Terima Kasih Atas Kunjungan Anda").append("\n")
        // The Medium line-feed setting controls the paper fed before the optional cut.
        finishReceipt(sb, appSettingService.getMediumLf())
        printerManager.printReceipt(printerName, sb.toString())
    }

    /**
     * Cetak struk format Wartel (ESC/POS, font kecil).
     * Layout tabel:
     * ```
     * <TOKO> (bold)
     * <alamat / telp / NPWP>
     * <nama member>
     * NAMA BARANG      QTY     HARGA      TOTAL
     * ==========================================
     * <nama> <qty> <sat> <harga> <total>
     * ------------------------------------------
     * <n> Items
     * TOTAL / BAYAR / KEMBALI
     * <no trx>,<tanggal>,<user>
     * <promo>
     * ```
     */
    fun printWartelReceipt(data: ReceiptData) {
        // Returns silently when no printer is chosen.
        val printerName = appSettingService.getPrinterName()
        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) return

        // Wartel reads its own cpl, name length and items-per-page settings, separate from those
        // of Medium.
        val cpl = appSettingService.getWartelCpl()
        val lenNama = appSettingService.getWartelLenNama()
        val ipp = appSettingService.getWartelIpp()

        // Lebar tetap kolom numerik; sisa lebar untuk nama (dibatasi lenNama)
        val zonaQty = 5
        val zonaSatuan = 4
        val zonaHarga = 9
        val zonaTotal = 11
        // The fixed numeric width is 5 + 1 + 4 + 9 + 11 = 30 characters.
        val zonaTetap = zonaQty + 1 + zonaSatuan + zonaHarga + zonaTotal
        // The name width is whatever cpl leaves after the fixed columns, clamped to between 1 and
        // lenNama; coerceAtLeast keeps the upper bound valid when lenNama is 0 or less. Any
        // leftover width becomes a left indent. For example, cpl 64 and lenNama 20 give a name
        // width of 20 and a 14-space indent, while cpl 40 gives a name width of 10 and no indent.
        val lebarNama = (cpl - zonaTetap).coerceIn(1, lenNama.coerceAtLeast(1))
        // Spasi di kiri tabel bila kolom nama lebih sempit dari ruang tersedia
        val indent = " ".repeat(maxOf(0, cpl - (lebarNama + zonaTetap)))

        val sb = StringBuilder()
        sb.append("\u001b@")

        // The store name is bold, and the same print-mode command is sent again before the table
        // header and before each item row.
        sb.append("\u001ba0").append("\u001b!\u0004").append("\u001bE\u0001")
        // Every header line is cut to cpl so it cannot wrap.
        sb.append(data.storeName.take(cpl)).append("\n")
        sb.append("\u001bE\u0000")
        if (data.storeAddress.isNotBlank()) sb.append(data.storeAddress.take(cpl)).append("\n")
        if (data.storePhone.isNotBlank()) sb.append(data.storePhone.take(cpl)).append("\n")
        if (data.storeNpwp.isNotBlank()) sb.append("NPWP : ${data.storeNpwp}".take(cpl)).append("\n")
        sb.append("-".repeat(cpl)).append("\n")
        if (data.isKredit) {
            val kreditNotaTitle = appSettingService.getKreditNotaTitle().ifBlank { "NOTA PENJUALAN KREDIT" }
            sb.append("\u001bE\u0001").append(kreditNotaTitle.take(cpl)).append("\u001bE\u0000").append("\n")
        }
        sb.append(data.customerNama.take(cpl)).append("\n")
        sb.append("-".repeat(cpl)).append("\n")

        // ── Tabel item ────────────────────────────────────────────────────
        sb.append("\u001ba0").append("\u001b!\u0004")
        sb.append(indent)
        // The header label is padded and cut to exactly lebarNama, so it lines up with the item
        // names below.
        sb.append("NAMA BARANG".padEnd(lebarNama).take(lebarNama))
            .append("QTY".padStart(zonaQty)).append(" ")
            .append(" ".repeat(zonaSatuan))
            .append("HARGA".padStart(zonaHarga))
            .append("TOTAL".padStart(zonaTotal)).append("\n")
        sb.append("=".repeat(cpl)).append("\n")

        var itemCount = 0
        data.items.forEach { item ->
            itemCount++
            val prefix = if (!item.bkp && data.isPkp) "**" else ""
            val namaRaw = "$prefix${item.namaBarang}"
            // Names are either padded or cut to exactly lebarNama, including any "**" prefix.
            val namaDisp = if (namaRaw.length <= lebarNama) namaRaw.padEnd(lebarNama) else namaRaw.take(lebarNama)
            sb.append("\u001ba0").append("\u001b!\u0004")
            sb.append(indent)
            // Each row starts with the same indent as the header, so the table stays right-aligned
            // when the name column is narrower than the space available.
            sb.append(namaDisp)
                .append(formatDecimal(item.qty, 2).padStart(zonaQty)).append(" ")
                .append(item.satuan.padEnd(zonaSatuan).take(zonaSatuan))
                .append(formatCurrency(item.harga).padStart(zonaHarga))
                .append(formatCurrency(item.subTotal).padStart(zonaTotal)).append("\n")
        }

        // Pad baris kosong sampai jumlah baris item per halaman (pola format Medium)
        if (itemCount < ipp) {
            // Pads the table to ipp rows in the same way as the Medium layout.
            repeat(ipp - itemCount) { sb.append("\n") }
        }

        // Footer: ringkasan pembayaran
        sb.append("-".repeat(cpl)).append("\n")
        // The item count is the number of rows printed, not the sum of the quantities.
        sb.append("$itemCount Items").append("\n")
        if (data.discTotal > 0) {
            appendRightAlignedMedium(sb, cpl, "DISCOUNT+", formatCurrency(data.discTotal))
        }
        if (data.isPkp && data.nonBkpTotal > 0) {
            appendRightAlignedMedium(sb, cpl, "**NonBKP", formatCurrency(data.nonBkpTotal))
        }
        if (data.pajakDaerah > 0) {
            appendRightAlignedMedium(sb, cpl, "PAJAK DAERAH", formatCurrency(data.pajakDaerah))
        }
        if (data.service > 0) {
            appendRightAlignedMedium(sb, cpl, "SERVICE", formatCurrency(data.service))
        }
        sb.append("\u001bE\u0001")
        appendRightAlignedMedium(sb, cpl, "TOTAL", formatCurrency(if (data.ppnAmount > 0) data.totalBayar else data.grandTotal))
        sb.append("\u001bE\u0000")
        if (data.cash > 0) appendRightAlignedMedium(sb, cpl, "BAYAR", formatCurrency(data.cash))
        appendRightAlignedMedium(sb, cpl,
            if (data.kembali >= 0) "KEMBALI" else "SISA", formatCurrency(abs(data.kembali)))
        // The weight is printed as one more right-aligned footer line, and only when it is present
        // and not blank.
        data.berat?.takeIf { it.isNotBlank() }?.let { appendRightAlignedMedium(sb, cpl, "BERAT", it) }

        // The transaction number, date, user and an optional REPRINT marker are joined with commas
        // on one line cut to cpl.
        sb.append("-".repeat(cpl)).append("\n")
        // Kode nota / tanggal / kasir — di bawah, info transaksi
        sb.append("${data.noTrx},${data.dateTimeStr},${data.user}${if (data.isReprint) ",REPRINT" else ""}"
            .take(cpl)).append("\n")

        // Promo — dari data jika ada, fallback setting lokal.
        sb.append("-".repeat(cpl)).append("\n")
        // Same promo fallback as Medium, but here each line is left-aligned and cut to cpl.
        val promo = data.promoText ?: appSettingService.getPromoText()
        if (promo.isNotBlank()) {
            for (baris in promo.lines()) {
                val teks = baris.trim()
                if (teks.isNotBlank()) sb.append("\u001ba0").append(teks.take(cpl)).append("\n")
            }
        }
        // Uses the Wartel line-feed setting.
        finishReceipt(sb, appSettingService.getWartelLf())

        printerManager.printReceipt(printerName, sb.toString())
    }

    /** Helper: align total ke kanan format label:nilai untuk struk medium. */
    private fun appendRightAlignedMedium(sb: StringBuilder, cpl: Int, label: String, nilai: String) {
        // Also used by the Wartel layout. The line is label, one space, then value, pushed right
        // with at least one leading space. For example, cpl 40 and "TOTAL 150.000" (13 characters)
        // give 27 spaces.
        val line = "$label $nilai"
        val spaces = maxOf(1, cpl - line.length)
        sb.append(" ".repeat(spaces)).append(line).append("\n")
    }

    /**
     * Produces the same "DD-MM-YYYY HH:mm" text as the timestamp built inside printSalesReceipt
     * and printHitungKas.
     */
    fun getCurrentDateTimeStr(): String {
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now().toLocalDateTime(tz)
        return "${now.day.toString().padStart(2, '0')}-${now.month.number.toString().padStart(2, '0')}-${now.year} " +
               "${now.hour.toString().padStart(2, '0')}:${now.minute.toString().padStart(2, '0')}"
    }

    /**
     * Cetak etiket teks (mis. etiket resep apotek) ke printer struk yang
     * tersimpan. Baris yang lebih panjang dari lebar struk dipecah.
     *
     * @return true bila terkirim (printer tersimpan ada), false bila tidak
     *   ada printer tersimpan.
     */
    fun printEtiket(etiketText: String): Boolean {
        // This is the only print method that tells its caller whether anything was sent; false
        // means no printer is chosen.
        val printerName = appSettingService.getPrinterName()
        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) return false
        val width = appSettingService.getPrinterWidth()
        // The label width comes from the same paper-width setting as the POS receipt.
        val cpl = kolomStruk(width)
        val sb = StringBuilder()
        sb.append("\u001b@")
        sb.append("\u001ba1").append("\u001bE\u0001")
        sb.append("ETIKET RESEP").append("\n")
        sb.append("\u001bE\u0000").append("\u001ba0")
        sb.append("=".repeat(cpl)).append("\n")
        // Trailing spaces are removed before measuring, but leading ones are kept. Lines longer
        // than cpl are split into cpl-sized pieces with no word breaking; for example, with cpl 32
        // a 70-character line prints as 32, 32 and 6 characters. Empty lines stay as blank lines.
        etiketText.lines().forEach { baris ->
            val trimmed = baris.trimEnd()
            if (trimmed.length > cpl) {
                var sisa = trimmed
                while (sisa.length > cpl) {
                    sb.append(sisa.take(cpl)).append("\n")
                    sisa = sisa.substring(cpl)
                }
                sb.append(sisa).append("\n")
            } else {
                sb.append(trimmed).append("\n")
            }
        }
        sb.append("=".repeat(cpl)).append("\n")
        // Uses the label-specific line-feed setting.
        finishReceipt(sb, appSettingService.getEtiketLf())
        printerManager.printReceipt(printerName, sb.toString())
        return true
    }

    /**
     * The feed count is clamped to 0..8, so a setting of 12 feeds 8 lines and -1 feeds none. The
     * cut command is added only when the printer is set to support auto-cut. The default of 1 is
     * what the postpaid receipt uses.
     */
    private fun finishReceipt(sb: StringBuilder, extraLf: Int = 1) {
        sb.append("\n".repeat(extraLf.coerceIn(0, 8)))
        if (appSettingService.isPrinterSupportAutocut()) {
            sb.append("\u001bm")
        }
    }

    /**
     * The label goes left and the value right, with at least one space between them. For example,
     * width 32 with "SUBTOTAL" (8) and "150.000" (7) gives 17 spaces.
     */
    private fun appendSummaryLine(sb: StringBuilder, label: String, value: String, lebarStruk: Int) {
        val spaceNeeded = lebarStruk - label.length - value.length
        val spaces = " ".repeat(maxOf(1, spaceNeeded))
        sb.append(label).append(spaces).append(value).append("\n")
    }

    /**
     * Mencetak Bukti Token Listrik PLN Prepaid.
     * Format SN: TOKEN/NAMA/TARIF/DAYA/KWH
     */
    fun printPlnPrepaidReceipt(item: MopulPrepaidModel) {
        // Unlike the sales receipts, this method reports the cancellation through showToast when a
        // callback is given.
        val printerName = appSettingService.getPrinterName()
        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) {
            showToast?.invoke("Pencetakan dibatalkan: Printer belum dipilih")
            return
        }

        val width = appSettingService.getPrinterWidth()
        val cpl = kolomStruk(width)
        val sb = StringBuilder()
        sb.append("\u001b@")

        sb.append("\u001ba1")
        sb.append("\u001bG\u0001").append("\u001bE\u0001")
        sb.append(appSettingService.getStoreName()).append("\n")
        sb.append("\u001bG\u0000").append("\u001bE\u0000")

        if (appSettingService.getStoreAddress().isNotBlank()) {
            // Paper 76 or wider keeps the normal print mode for the store details, and narrower
            // paper switches to the alternate small mode; the same rule is repeated for each line.
            sb.append(if (width >= 76) "\u001b!\u0000" else "\u001b!\u0001").append(appSettingService.getStoreAddress()).append("\n")
        }
        if (appSettingService.getStorePhone().isNotBlank()) {
            sb.append(if (width >= 76) "\u001b!\u0000" else "\u001b!\u0001").append(appSettingService.getStorePhone()).append("\n")
        }
        if (appSettingService.getStoreNpwp().isNotBlank()) {
            sb.append(if (width >= 76) "\u001b!\u0000" else "\u001b!\u0001").append("NPWP : ").append(appSettingService.getStoreNpwp()).append("\n")
        }
        
        sb.append("\u001ba0").append("\u001b!\u0000")
        sb.append("=".repeat(cpl)).append("\n") 

        sb.append("\u001ba1").append("\u001b!\u0001")
        sb.append("BUKTI PEMBELIAN PLN PRABAYAR").append("\n")
        sb.append("\u001ba0").append("\u001b!\u0000")
        sb.append("-".repeat(cpl)).append("\n")

        // The serial is split on "/" into token, name, tariff, power and kWh. A null serial or
        // missing fields leave empty strings, and fields after the fifth are ignored. For example,
        // a serial with only three parts prints empty power and kWh values.
        val snParts = item.sn?.split("/") ?: emptyList()
        val token = snParts.getOrNull(0) ?: ""
        val nama = snParts.getOrNull(1) ?: ""
        val tarif = snParts.getOrNull(2) ?: ""
        val daya = snParts.getOrNull(3) ?: ""
        val kwh = snParts.getOrNull(4) ?: ""

        sb.append("id PEL: ").append(item.tujuan).append("\n")
        sb.append("KWH   : ").append(kwh).append("\n")
        sb.append("TARIF : ").append(tarif).append("/").append(daya).append("\n")
        sb.append("NAMA  : ").append(nama).append("\n")
        
        sb.append("TOKEN : ").append("\n")
        // The token is printed in the same enlarged mode as the sales-receipt store name, and the
        // mode is reset right after it.
        sb.append("\u001b! ").append(token).append("\u001b!\u0000").append("\n")

        sb.append("\u001ba1")
        sb.append("Informasi : 123 atau PLN Terdekat").append("\n")
        
        sb.append("\n").append("\n").append("\n").append("\n")
        sb.append("\n".repeat(4))
        // With auto-cut the cut command follows the feeds; without it, four more line feeds are
        // added instead. This receipt does not use finishReceipt or any line-feed setting.
        sb.append(if (appSettingService.isPrinterSupportAutocut()) "\u001bi" else "\n".repeat(4))

        printerManager.printReceipt(printerName, sb.toString())
    }

    /**
     * Mencetak Bukti Pembelian Voucher Pulsa/Game/E-Wallet.
     * SN dicetak sebagai KODE VOUCHER.
     */
    fun printVoucherReceipt(item: MopulPrepaidModel, namaProduk: String? = null) {
        // Returns after the optional toast when no printer is chosen.
        val printerName = appSettingService.getPrinterName()
        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) {
            showToast?.invoke("Pencetakan dibatalkan: Printer belum dipilih")
            return
        }

        val width = appSettingService.getPrinterWidth()
        val cpl = kolomStruk(width)
        val sb = StringBuilder()
        sb.append("\u001b@")

        sb.append("\u001ba1")
        sb.append("\u001bG\u0001").append("\u001bE\u0001")
        sb.append(appSettingService.getStoreName()).append("\n")
        sb.append("\u001bG\u0000").append("\u001bE\u0000")

        if (appSettingService.getStoreAddress().isNotBlank()) {
            sb.append(if (width >= 76) "\u001b!\u0000" else "\u001b!\u0001").append(appSettingService.getStoreAddress()).append("\n")
        }
        if (appSettingService.getStorePhone().isNotBlank()) {
            sb.append(if (width >= 76) "\u001b!\u0000" else "\u001b!\u0001").append(appSettingService.getStorePhone()).append("\n")
        }
        if (appSettingService.getStoreNpwp().isNotBlank()) {
            sb.append(if (width >= 76) "\u001b!\u0000" else "\u001b!\u0001").append("NPWP : ").append(appSettingService.getStoreNpwp()).append("\n")
        }
        
        sb.append("\u001ba0").append("\u001b!\u0000")
        sb.append("=".repeat(cpl)).append("\n") 

        sb.append("\u001ba1").append("\u001b!\u0001")
        sb.append("BUKTI PEMBELIAN VOUCHER").append("\n")
        sb.append("\u001ba0").append("\u001b!\u0000")
        sb.append("-".repeat(cpl)).append("\n")

        // The product name is namaProduk when it is not blank, otherwise item.code when that is
        // not blank, otherwise "-".
        val produk = namaProduk?.takeIf { it.isNotBlank() } ?: item.code?.takeIf { it.isNotBlank() } ?: "-"

        sb.append("PRODUK : ").append(produk).append("\n")
        // The destination line is printed only when it is present and not blank.
        if (!item.tujuan.isNullOrBlank()) {
            sb.append("TUJUAN : ").append(item.tujuan).append("\n")
        }
        
        sb.append("KODE VOUCHER :").append("\n")
        // The voucher code is enlarged and bold; a null serial prints as "-". Both modes are
        // turned off at the end of the line.
        sb.append("\u001b! ").append("\u001bE\u0001").append(item.sn ?: "-").append("\u001b!\u0000").append("\u001bE\u0000").append("\n")
        
        sb.append("\u001ba1")
        sb.append("Kode ini digunakan sendiri oleh pelanggan").append("\n")
        sb.append("Berlaku sesuai ketentuan produk").append("\n")

        // The date and reference lines are optional, and they print centered because the center
        // alignment set above is still active.
        if (!item.tglTrx.isNullOrBlank()) {
            sb.append("TGL. TRX : ").append(item.tglTrx).append("\n")
        }
        if (!item.refId.isNullOrBlank()) {
            sb.append("NO. REF  : ").append(item.refId).append("\n")
        }

        sb.append("\u001ba1")
        sb.append("Terima kasih").append("\n")

        sb.append("\n".repeat(4))
        // Uses the same fixed feeds and cut choice as the PLN prepaid receipt.
        sb.append(if (appSettingService.isPrinterSupportAutocut()) "\u001bi" else "\n".repeat(4))

        printerManager.printReceipt(printerName, sb.toString())
    }

    /**
     * Mencetak Bukti Pembayaran Postpaid (PLNPOSTPAID, BPJS, dll)
     */
    fun printPostpaidReceipt(item: MopulPostpaidModel) {
        // Returns after the optional toast when no printer is chosen.
        val printerName = appSettingService.getPrinterName()
        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) {
            showToast?.invoke("Pencetakan dibatalkan: Printer belum dipilih")
            return
        }

        val width = appSettingService.getPrinterWidth()
        val cpl = kolomStruk(width)
        val sb = StringBuilder()
        sb.append("\u001b@")

        sb.append("\u001ba1")
        sb.append("\u001bG\u0001").append("\u001bE\u0001")
        sb.append(appSettingService.getStoreName()).append("\n")
        sb.append("\u001bG\u0000").append("\u001bE\u0000")

        if (appSettingService.getStoreAddress().isNotBlank()) {
            sb.append(if (width >= 76) "\u001b!\u0000" else "\u001b!\u0001").append(appSettingService.getStoreAddress()).append("\n")
        }
        if (appSettingService.getStorePhone().isNotBlank()) {
            sb.append(if (width >= 76) "\u001b!\u0000" else "\u001b!\u0001").append(appSettingService.getStorePhone()).append("\n")
        }
        
        sb.append("\u001ba0").append("\u001b!\u0000")
        sb.append("=".repeat(cpl)).append("\n") 

        // Header inquiry
        sb.append("\u001ba1")
        // A null code leaves the title as just "INQUIRY ".
        sb.append("INQUIRY ${item.code.orEmpty()}").append("\n")
        
        sb.append("\u001ba0").append("-".repeat(cpl)).append("\n")

        // The product code is compared in upper case, so "bpjs" and "BPJS" match the same branch.
        // A null code falls through to the generic branches.
        val codeUpper = item.code?.uppercase()
        val labelId = when (codeUpper) {
            "PLNPOSTPAID" -> "id.PEL  : "
            "BPJS" -> "NO.VA   : "
            else -> "id      : "
        }

        // The identifier label depends on the product code, but the value is always item.hp.
        sb.append(labelId).append(item.hp).append("\n")
        sb.append("NAMA    : ").append(item.trName).append("\n")
        sb.append("PERIODE : ").append(item.period).append("\n")
        sb.append("TAGIHAN : ").append(formatCurrency(item.nominal ?: 0.0)).append("\n")
        sb.append("DENDA   : ").append(formatCurrency(item.denda ?: 0.0)).append("\n")
        sb.append("NO.REF  : ").append(item.noref).append("\n").append("\n")

        // The statement of a valid payment is printed only for the two known codes; other codes
        // skip straight to the payment lines.
        if (codeUpper == "PLNPOSTPAID") {
            sb.append("\u001ba1")
            sb.append("PLN MENYATAKAN").append("\n")
            sb.append("STRUK INI SEBAGAI BUKTI PEMBAYARAN YANG SAH").append("\n").append("\n")
        } else if (codeUpper == "BPJS") {
            sb.append("\u001ba1")
            sb.append("BPJS KESEHATAN MENYATAKAN").append("\n")
            sb.append("STRUK INI SEBAGAI BUKTI PEMBAYARAN YANG SAH").append("\n").append("\n")
        }

        sb.append("\u001ba0")
        sb.append("TGL. BAYAR  : ").append(item.tglBayar).append("\n")
        sb.append("ADMIN       : ").append(formatCurrency(item.admin ?: 0.0)).append("\n")
        // The total is taken from item.price as given; it is not derived from the bill, fine and
        // admin printed above.
        sb.append("TOTAL BAYAR : ").append(formatCurrency(item.price ?: 0.0)).append("\n").append("\n")

        when (codeUpper) {
            "PLNPOSTPAID" -> sb.append("\u001ba1").append("Informasi : 123 atau PLN Terdekat").append("\n")
            "BPJS" -> sb.append("\u001ba1").append("Rincian tagihan : www.bpjs-kesehatan.go.id").append("\n")
        }

        // Gunakan finishReceipt standar untuk hasil yang konsisten
        sb.append("\n").append("\n") 
        // Two explicit line feeds plus finishReceipt's default single feed come before the
        // optional cut.
        finishReceipt(sb)

        printerManager.printReceipt(printerName, sb.toString())
    }

    /**
     * Cetak struk perhitungan kas untuk kasir.
     * Mengikuti pola printSalesReceipt() di atas.
     */
    fun printHitungKas(
            userId: String,
            userName: String,
            denominations: List<Triple<String, String, String>>,
            grandTotal: String
    ) {
        // Returns after the optional toast when no printer is chosen.
        val printerName = appSettingService.getPrinterName()

        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) {
            showToast?.invoke("Pencetakan dibatalkan: Printer belum dipilih")
            return
        }

        val width = appSettingService.getPrinterWidth()
        // Column count from the paper width, the same source as the POS receipt.
        val cpl = kolomStruk(width)

        val sb = StringBuilder()
        sb.append("\u001b@")

        // Header
        sb.append("\u001ba1")
        sb.append("\u001bE\u0001")
        sb.append("PERHITUNGAN KAS KASIR").append("\n")
        sb.append("\u001bE\u0000")
        sb.append("=".repeat(cpl)).append("\n")

        // Info kasir
        sb.append("\u001ba0")
        // userId and userName are printed as given, with no truncation to cpl.
        sb.append("id Kasir : " + userId).append("\n")
        sb.append("Nama     : " + userName).append("\n")
        // The timestamp uses the same format as the sales receipt.
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now().toLocalDateTime(tz)
        val nowStr = "${now.day.toString().padStart(2, '0')}-${now.month.number.toString().padStart(2, '0')}-${now.year} ${now.hour.toString().padStart(2, '0')}:${now.minute.toString().padStart(2, '0')}"
        sb.append("Tanggal  : " + nowStr).append("\n")
        sb.append("-".repeat(cpl)).append("\n")

        // Detail — hanya pecahan yang jumlahnya terisi dan bukan "0"
        for ((label, amount, subtotal) in denominations) {
            // Each Triple is label, count and subtotal, all as pre-formatted strings. Only an
            // empty count or the exact text "0" is skipped, so "00" would still print.
            if (amount.length > 0 && amount != "0") {
                // The count is padded to 4 and the subtotal pushed right, with the 3 reserving
                // room for " = ". For example, cpl 32, label "100.000", count "   2" and subtotal
                // "200.000" give 32 − 14 − 7 − 3 = 8 spaces. Unlike the other helpers, the padding
                // can shrink to zero.
                val kiri = "$label X " + amount.padStart(4)
                val spasi = maxOf(0, cpl - kiri.length - subtotal.length - 3)
                sb.append(kiri).append(" = ").append(" ".repeat(spasi)).append(subtotal).append("\n")
            }
        }

        sb.append("-".repeat(cpl)).append("\n")
        // The total line is right-aligned and printed exactly as the caller formatted it.
        sb.append("\u001ba2")
        sb.append("TOTAL : " + grandTotal).append("\n")

        sb.append("\n").append("\n").append("\n").append("\n")
        
        // After the four fixed feeds, auto-cut printers get four more feeds and the cut command,
        // and other printers get six feeds.
        val autocut = appSettingService.isPrinterSupportAutocut()
        if (autocut) {
            sb.append("\n".repeat(4))
            sb.append("\u001bi")
        } else {
            sb.append("\n".repeat(6))
        }

        printerManager.printReceipt(printerName, sb.toString())
    }
}
