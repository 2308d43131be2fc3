/*
 * Sends receipts and slips through ReceiptService to the KASIR queue and checks the ESC/POS text
 * or raster bytes that arrive. layanan builds a service from fresh settings with a 58 mm printer,
 * so text lines are 32 columns wide, and it collects toast messages. nota supplies a single
 * purchase of 2 DUS. Each test empties the queue, prints, then reads the job with tunggu and turns
 * it into text with teks.
 */
package snr.keikopos.hardware

import javax.print.PrintServiceLookup
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import snr.keikopos.hardware.AntreanPrinter.kosongkan
import snr.keikopos.hardware.AntreanPrinter.tanpaJob
import snr.keikopos.hardware.AntreanPrinter.teks
import snr.keikopos.hardware.AntreanPrinter.tunggu
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptFormat
import snr.keikopos.models.ReceiptItem

/** Struk dan slip sampai ke antrean CUPS tiruan KASIR (stubs/printers-setup.sh). */
class CetakStrukTest {
    /**
     * Shared by every service this test instance builds; the no-printer test counts how many
     * messages land here.
     */
    private val toast = mutableListOf<String>()

    /**
     * Pairs passed in lain are added after the base settings, so on a duplicate key they win,
     * because Map plus keeps the right-hand value.
     */
    private fun layanan(printer: String = "KASIR", vararg lain: Pair<String, String>) = ReceiptService(
        appSettingService = AntreanPrinter.pengaturanBaru(
            mapOf("PrinterType" to printer, "store_name" to "TOKO UJI", "printer_width" to "58") + lain
        ),
        showToast = { toast += it }
    )

    /**
     * 2 DUS at 120.000 with konversi 12 is the base purchase that every receipt format prints.
     */
    private fun nota(format: ReceiptFormat) = ReceiptData(
        format = format, noTrx = "J2612120001", customerNama = "BUDI",
        items = listOf(ReceiptItem(1, "B1", "INDOMIE GORENG", harga = 120_000.0, konversi = 12.0, qty = 2.0, satuan = "DUS", subTotal = 240_000.0)),
        subtotal = 240_000.0, grandTotal = 240_000.0, cash = 250_000.0, kembali = 10_000.0, user = "KASIR1",
        storeName = "TOKO UJI", dateTimeStr = "12-12-2026 10:00"
    )

    /**
     * Right-aligns nilai so it ends at column lebar: kanan("KEMBALI", "10.000", 32) pads the label
     * to 26 characters and appends the 6-character value.
     */
    private fun kanan(label: String, nilai: String, lebar: Int) = label.padEnd(lebar - nilai.length) + nilai

    @Test
    fun `struk POS teks sampai ke printer dengan baris ESC-POS yang benar`() {
        kosongkan("KASIR")
        layanan().printReceipt(nota(ReceiptFormat.POS))
        val s = teks(tunggu("KASIR"))
        assertTrue(s.startsWith("\u001b@\u001bp\u0000@@"), "reset lalu pulsa laci")
        assertContains(s, "\u001bE\u0001TOKO UJI\n")
        assertContains(s, "NO. TRX: J2612120001\nMEMBER : BUDI\n")
        // 2 DUS @120.000 (konversi 12) tercetak kembali dalam satuan beli.
        assertContains(s, "INDOMIE GORENG\n" + kanan("  2 DUS x 120.000", "240.000", 32) + "\n")
        assertContains(s, kanan("GRAND TOTAL", "240.000", 32) + "\n")
        assertContains(s, kanan("KEMBALI", "10.000", 32) + "\n")
        assertContains(s, "Terima Kasih Atas Kunjungan Anda\n")
    }

    @Test
    fun `struk raster dikirim sebagai GS v 0 mentah`() {
        kosongkan("KASIR")
        layanan().printSalesReceipt(
            noTrx = "J2612120002", customerNama = "UMUM",
            cartItems = listOf(JualDetailModel(namaBarang = "GULA", harga = 10_000.0, qty = 24.0, konversi = 12.0, satuan = "DUS", subTotal = 240_000.0)),
            subtotal = 240_000.0, discAkhir = 0.0, grandTotal = 240_000.0, cash = 240_000.0, card = 0.0, kembali = 0.0,
            supportRaw = false
        )
        val b = tunggu("KASIR")
        // Scans for the GS v 0 header; stopping at b.size − 8 keeps the eight header bytes in
        // range.
        val i = (0 until b.size - 8).first { b[it] == 0x1D.toByte() && b[it + 1] == 'v'.code.toByte() && b[it + 2] == '0'.code.toByte() }
        // Width in bytes and height in dots are little-endian 16-bit values at offsets 4–5 and
        // 6–7; and 0xFF undoes the sign extension of Byte.
        val lebarByte = (b[i + 4].toInt() and 0xFF) + 256 * (b[i + 5].toInt() and 0xFF)
        val tinggi = (b[i + 6].toInt() and 0xFF) + 256 * (b[i + 7].toInt() and 0xFF)
        assertEquals(48, lebarByte, "58 mm = 384 titik")
        // A height over 100 dots, with enough bytes left after the header, shows that a full image
        // follows.
        assertTrue(tinggi > 100 && b.size >= i + 8 + lebarByte * tinggi)
        val gambar = b.copyOfRange(i + 8, i + 8 + lebarByte * tinggi)
        // Data that is all zero or all nonzero would mean a blank or a solid image.
        assertTrue(gambar.any { it == 0.toByte() } && gambar.any { it != 0.toByte() }, "gambar tidak kosong")
        // Baris barang memakai satuan beli: 24 pcs @10.000 (konversi 12) tergambar sama dengan 2 DUS @120.000.
        fun raster(qty: Double, harga: Double, konversi: Double) = ReceiptImageGenerator.generateRasterData(
            "TOKO", "", "", "", "J1", "UMUM",
            listOf(JualDetailModel(namaBarang = "GULA", harga = harga, qty = qty, konversi = konversi, satuan = "DUS", subTotal = 240_000.0)),
            240_000.0, 0.0, 240_000.0, 240_000.0, 0.0, 0.0, "KASIR1", false, "12-12-2026 10:00", 58,
        )
        // Both calls describe the same purchase: 24 / 12 = 2 units at 10.000 × 12 = 120.000. The
        // rendered bytes must therefore match exactly.
        assertContentEquals(raster(2.0, 120_000.0, 1.0), raster(24.0, 10_000.0, 12.0))
    }

    @Test
    fun `format MEDIUM dan WARTEL memakai lebar kolomnya`() {
        kosongkan("KASIR")
        layanan().printReceipt(nota(ReceiptFormat.MEDIUM))
        val medium = teks(tunggu("KASIR"))
        // MEDIUM uses 84-column separator lines.
        assertContains(medium, "\n" + "=".repeat(84) + "\n")
        assertContains(medium, "NOTA     : J2612120001")
        assertContains(medium, "TGL CETAK : 12-12-2026 10:00  Cetak Oleh: KASIR1\n")
        assertContains(medium, " 1  INDOMIE GORENG")
        assertContains(medium, "Penerima    Pengirim    Gudang      Hormat Kami\n")

        // Barang timbangan 1,25 kg, nama pelanggan beraksen, PPN: TOTAL = yang dibayar (totalBayar).
        kosongkan("KASIR")
        layanan().printReceipt(nota(ReceiptFormat.MEDIUM).copy(
            customerNama = "JOSÉ", items = listOf(ReceiptItem(1, "B2", "GULA PASIR", harga = 16_000.0, qty = 1.25, satuan = "KG", subTotal = 20_000.0)),
            grandTotal = 20_000.0, ppnAmount = 2_200.0, totalBayar = 22_200.0, cash = 25_000.0, kembali = 2_800.0,
        ))
        val b = tunggu("KASIR")
        val timbang = teks(b)
        assertContains(timbang, "KPD. YTH : JOSÉ")
        // É is sent as the single byte 0xC9, so this text is encoded one byte per character and
        // not in UTF-8.
        assertEquals(1, b.count { it == 0xC9.toByte() }, "É satu byte")
        // The name is padded to 34 columns, and the weighed quantity is printed with a comma
        // decimal and its unit.
        assertContains(timbang, "GULA PASIR".padEnd(34) + "   1,25 KG  ")
        // The bold total shows totalBayar 22.200 (grandTotal 20.000 plus PPN 2.200), not
        // grandTotal, right-aligned in 84 columns.
        assertContains(timbang, "\u001bE\u0001" + "TOTAL 22.200".padStart(84) + "\n")

        kosongkan("KASIR")
        layanan().printReceipt(nota(ReceiptFormat.WARTEL))
        val wartel = teks(tunggu("KASIR"))
        // WARTEL uses 54 columns: the store name in bold, then the customer name between two
        // dashed rules.
        assertContains(wartel, "\u001bE\u0001TOKO UJI\n\u001bE\u0000" + "-".repeat(54) + "\nBUDI\n" + "-".repeat(54) + "\n")
        assertContains(wartel, "\n" + "=".repeat(54) + "\n")
        assertContains(wartel, "1 Items\n")
    }

    @Test
    fun `slip PLN voucher pascabayar hitung kas dan etiket sampai ke printer`() {
        // Autocut is turned on so each slip ends with the cut sequence checked below.
        val s = layanan(lain = arrayOf("PrinterSupportAutocut" to "true"))

        kosongkan("KASIR")
        s.printPlnPrepaidReceipt(MopulPrepaidModel(code = "PLN20", sn = "1234-5678-9012/ANI/R1/900/13,5", tujuan = "5123456789"))
        val pln = teks(tunggu("KASIR"))
        assertContains(pln, "BUKTI PEMBELIAN PLN PRABAYAR\n")
        // sn is split on '/': token, name, tariff and power joined back as R1/900, then kWh 13,5.
        assertContains(pln, "id PEL: 5123456789\nKWH   : 13,5\nTARIF : R1/900\nNAMA  : ANI\n")
        assertContains(pln, "TOKEN : \n\u001b! 1234-5678-9012\u001b!\u0000\n")
        // The prepaid slip is expected to end with ESC i, and the postpaid slip below with ESC m.
        assertTrue(pln.endsWith("\u001bi"), "potong kertas")

        kosongkan("KASIR")
        s.printVoucherReceipt(MopulPrepaidModel(code = "GARENA50", sn = "ABCD-EFGH", refId = "R77"), namaProduk = "Garena 50")
        val v = teks(tunggu("KASIR"))
        assertContains(v, "PRODUK : Garena 50\n")
        assertContains(v, "KODE VOUCHER :\n\u001b! \u001bE\u0001ABCD-EFGH")
        assertContains(v, "NO. REF  : R77\n")

        kosongkan("KASIR")
        s.printPostpaidReceipt(MopulPostpaidModel(code = "PLNPOSTPAID", hp = "5300001", trName = "ANI", period = "202612", nominal = 150_000.0, admin = 2_500.0, price = 152_500.0, noref = "NR1"))
        val post = teks(tunggu("KASIR"))
        // Amounts use dot thousands separators, so 150000.0 prints as 150.000.
        assertContains(post, "id.PEL  : 5300001\nNAMA    : ANI\nPERIODE : 202612\nTAGIHAN : 150.000\n")
        assertContains(post, "PLN MENYATAKAN\n")
        assertContains(post, "TOTAL BAYAR : 152.500\n")
        assertTrue(post.endsWith("\u001bm"))

        kosongkan("KASIR")
        s.printHitungKas("K1", "SITI", listOf(Triple("100.000", "2", "200.000"), Triple("50.000", "0", "0")), "200.000")
        val kas = teks(tunggu("KASIR"))
        assertContains(kas, "PERHITUNGAN KAS KASIR\n")
        // Each denomination line is 32 columns: the 17-character left part, 8 spaces, then the
        // 7-character subtotal.
        assertContains(kas, "100.000 X    2 = " + " ".repeat(32 - 17 - 7) + "200.000\n")
        assertFalse("50.000 X" in kas, "pecahan kosong dilewati")
        assertContains(kas, "\u001ba2TOTAL : 200.000\n")

        kosongkan("KASIR")
        assertTrue(s.printEtiket("3x1 sesudah makan\n" + "A".repeat(40)))
        val et = teks(tunggu("KASIR"))
        assertContains(et, "ETIKET RESEP\n")
        // Text wraps at 32 columns, so the 40-character line splits into 32 and 8, and the
        // existing line break is kept.
        assertContains(et, "3x1 sesudah makan\n" + "A".repeat(32) + "\n" + "A".repeat(8) + "\n")
    }

    @Test
    fun `tanpa printer tidak ada yang dicetak dan kasir diberi tahu`() {
        kosongkan("KASIR")
        val s = layanan(printer = "")
        s.printReceipt(nota(ReceiptFormat.POS))
        s.printReceipt(nota(ReceiptFormat.MEDIUM))
        s.printPlnPrepaidReceipt(MopulPrepaidModel(sn = "1/2/3/4/5"))
        s.printHitungKas("K1", "SITI", emptyList(), "0")
        // The printer name "none" is also treated as no printer, so printEtiket returns false.
        assertFalse(layanan(printer = "none").printEtiket("x"))
        // Across the five calls only two toasts are expected, both with the same message.
        assertEquals(List(2) { "Pencetakan dibatalkan: Printer belum dipilih" }, toast)
        assertTrue(tanpaJob("KASIR"))
    }

    @Test
    fun `nama printer yang tidak dikenal jatuh ke printer pertama yang terlihat Java`() {
        // Uses whatever service Java lists first, so the queue checked depends on the printers set
        // up on the machine.
        val pertama = PrintServiceLookup.lookupPrintServices(null, null).first().name
        kosongkan(pertama)
        layanan(printer = "PRINTER-HILANG").printEtiket("obat")
        assertContains(teks(tunggu(pertama)), "ETIKET RESEP")
    }

    @Test
    fun `byte mentah ditolak spooler lalu dicetak ulang lewat driver`() {
        // Job kosong ditolak lpr ("No file in print request"): printReceipt beralih ke Printable
        // (jalur driver Java2D), yang sampai ke printer sebagai PostScript.
        kosongkan("KASIR")
        // Calls PrinterManager directly with empty content to trigger the spooler rejection.
        getPrinterManager().printReceipt("KASIR", "")
        assertTrue(teks(tunggu("KASIR")).startsWith("%!PS"))
    }
}
