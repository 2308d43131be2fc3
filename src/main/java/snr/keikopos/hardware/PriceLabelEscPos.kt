package snr.keikopos.hardware

import java.io.ByteArrayOutputStream

/**
 * Bangun bytes ESC/POS untuk cetak label harga.
 *
 *  - Ukuran font via [EscPosText.ukuran]
 *  - Tebal via ESC E
 *  - Batch diakhiri potong kertas GS V 0
 *
 * Urutan baris per label: Toko → Nama → Harga → Kode.
 * Nama dibungkus 1–2 baris, toko/kode terpotong sesuai lebar.
 *
 * Urutan label dalam batch: sesuai [items].
 */

private const val ESC = 0x1B
private const val GS = 0x1D
private const val LF = 0x0A
private const val JARAK_ANTAR_LABEL = 2

/**
 * Text is trimmed first. A width of zero or less yields "". Text that already fits is returned
 * without any marker.
 */
fun potongKeLebar(teks: String, kolom: Int): String {
    val bersih = teks.trim()
    if (kolom <= 0) return ""
    if (bersih.length <= kolom) return bersih
    // With 1–2 columns there is no room for "..", so the text is cut hard.
    if (kolom <= 2) return bersih.take(kolom)
    val potongan = bersih.take(kolom)
    // Example: kolom 10 and "Kopi Susu Gula Aren". The first 10 characters are "Kopi Susu ", whose
    // last space is at index 9. Since 9 >= 5, the result is "Kopi Susu".
    val spasi = potongan.lastIndexOf(' ')
    // Hindari tail "..": putus di spasi terakhir kalau masih wajar.
    if (spasi >= kolom / 2) return potongan.take(spasi).trimEnd()
    // Used when no space falls in the right half. Example: kolom 8 and "Indomie123" gives
    // "Indoma..". The ".." marker keeps the result within kolom.
    return potongan.take(kolom - 2) + ".."
}

fun buildLabelHargaEscPos(
    nama: String,
    harga: Double,
    kode: String,
    storeName: String,
    kolom: Int = LebarKertas.KOLOM_58,
    layout: PriceLabelLayoutSettings = PriceLabelLayoutSettings()
): ByteArray {
    val out = ByteArrayOutputStream()
    // Alignment bytes are sent again after every reset, because each reset clears the alignment
    // set before it.
    val rata = rataUntuk(layout.align)

    // Toko (kecil, informatif)
    if (layout.showStore && storeName.isNotBlank()) {
        out.write(EscPosText.reset())
        out.write(rata)
        // In ISO-8859-1, characters outside that charset are encoded as '?', one byte each.
        out.write(potongKeLebar(storeName, kolom).toByteArray(Charsets.ISO_8859_1))
        out.write(LF)
    }

    // Nama (tebal, dibungkus otomatis → maks 2 baris; font sesuai ukuran label).
    if (layout.showName) {
        // Saat nama dobel-lebar, maksimal huruf per baris dibagi setengah.
        val kolomNama = kolomEfektif(kolom, layout.nameSize)
        // At the default width of 32, double-width names get 16 columns per line. The print path
        // and susunLabelHarga use the same split.
        val (namaB1, namaB2) = pecahNama(nama, kolomNama)
        if (namaB1.isNotBlank()) {
            out.write(EscPosText.reset())
            out.write(rata)
            out.write(tebal(true))
            out.write(ukuranUntuk(layout.nameSize))
            out.write(potongKeLebar(namaB1, kolomNama).toByteArray(Charsets.ISO_8859_1))
            out.write(LF)
            // The second name line has no reset or size command of its own. It keeps the bold and
            // size set for the first line.
            if (namaB2.isNotBlank()) {
                out.write(potongKeLebar(namaB2, kolomNama).toByteArray(Charsets.ISO_8859_1))
                out.write(LF)
            }
            out.write(tebal(false))
        }
    }

    // Harga (tebal; font mengikuti ukuran label, turun 1 level jika kepanjangan).
    if (layout.showPrice) {
        val teksHarga = formatHargaLabel(harga)
        if (teksHarga.isNotBlank()) {
            // The price is never truncated. Double width is only dropped to double height when the
            // text is longer than kolom/2. For example, with kolom 32, a 17-character price prints
            // at double height only.
            val ukuranHarga =
                if (layout.priceSize == LabelFontSize.DOBEL_LEBAR_TINGGI &&
                    teksHarga.length > kolomEfektif(kolom, LabelFontSize.DOBEL_LEBAR_TINGGI)
                ) {
                    // 2 × lebar tak muat kolom → turun ke dobel-tinggi saja.
                    LabelFontSize.DOBEL_TINGGI
                } else {
                    layout.priceSize
                }
            out.write(EscPosText.reset())
            out.write(rata)
            out.write(tebal(true))
            out.write(ukuranUntuk(ukuranHarga))
            out.write(teksHarga.toByteArray(Charsets.ISO_8859_1))
            out.write(LF)
            out.write(tebal(false))
            // This reset returns the size to normal before the code line.
            out.write(EscPosText.reset())
        }
    }

    // Kode / barcode (kecil, opsional)
    if (layout.showCode && kode.isNotBlank()) {
        out.write(EscPosText.reset())
        out.write(rata)
        out.write(potongKeLebar(kode, kolom).toByteArray(Charsets.ISO_8859_1))
        out.write(LF)
    }

    out.write(EscPosText.reset())
    return out.toByteArray()
}

private fun tebal(aktif: Boolean): ByteArray =
    byteArrayOf(ESC.toByte(), 'E'.code.toByte(), if (aktif) 1 else 0)

private fun ukuranUntuk(size: LabelFontSize): ByteArray = when (size) {
    LabelFontSize.NORMAL -> EscPosText.ukuran()
    LabelFontSize.DOBEL_TINGGI -> EscPosText.ukuran(dobelTinggi = true)
    LabelFontSize.DOBEL_LEBAR_TINGGI -> EscPosText.ukuran(dobelTinggi = true, dobelLebar = true)
}

// 1 = tengah, 0 = kiri.
private fun rataUntuk(align: LabelAlign): ByteArray =
    EscPosText.rata(if (align == LabelAlign.TENGAH) 1 else 0)

/** Urutan label dalam batch mengikuti [items]. */
fun buildLabelHargaEscPosBatch(
    items: List<PriceLabelItem>,
    storeName: String,
    kolom: Int = LebarKertas.KOLOM_58,
    layout: PriceLabelLayoutSettings = PriceLabelLayoutSettings()
): ByteArray {
    // An empty list yields no bytes, so no paper-cut command is sent.
    if (items.isEmpty()) return ByteArray(0)
    // qty → jumlah label per barang (minimal 1), berurutan sesuai [items].
    val label = items.flatMap { item -> List(item.qty.coerceAtLeast(1)) { item } }
    val out = ByteArrayOutputStream()
    label.forEachIndexed { i, item ->
        out.write(
            buildLabelHargaEscPos(
                nama = item.nama,
                harga = item.harga,
                kode = item.kode,
                storeName = storeName,
                kolom = kolom,
                layout = layout
            )
        )
        // Spasi antar-label (selain setelah label terakhir).
        if (i < label.lastIndex) {
            // Two line feeds go between labels only, and none after the last label, so the cut
            // follows the last label directly.
            out.write(ByteArray(JARAK_ANTAR_LABEL) { LF.toByte() })
        }
    }
    // Potong kertas di akhir batch (GS V 0).
    out.write(byteArrayOf(GS.toByte(), 'V'.code.toByte(), 0))
    return out.toByteArray()
}
