package snr.keikopos.hardware

import snr.keikopos.global.formatThousandSeparator

/**
 * Logika susun teks label harga.
 */

/** Huruf per baris efektif untuk teks skala [size] pada label selebar [kolom] karakter. */
internal fun kolomEfektif(kolom: Int, size: LabelFontSize): Int =
    if (size == LabelFontSize.DOBEL_LEBAR_TINGGI) maxOf(1, kolom / 2) else kolom

/** Format harga label dengan awalan "Rp". Harga <0 jadi "". */
internal fun formatHargaLabel(harga: Double): String =
    if (harga < 0) "" else "Rp" + formatThousandSeparator(harga)

/**
 * Pecah nama komoditas jadi maksimum dua baris untuk label selebar [maksPerBaris].
 *
 *  - Nama pendek → satu baris, baris 2 kosong.
 *  - Nama panjang → bungkus di batas kata antara baris 1 dan baris 2.
 *  - Kata tunggal sangat panjang → baris 2 berisi ".." agar terlihat terpotong.
 */
internal fun pecahNama(nama: String, maksPerBaris: Int): Pair<String, String> {
    // Whitespace runs are collapsed, so split(" ") never produces empty words.
    val bersih = nama.trim().replace(Regex("\\s+"), " ")
    if (bersih.isEmpty()) return "" to ""
    // Both lines are empty when the width is zero or less.
    if (maksPerBaris <= 0) return "" to ""
    if (bersih.length <= maksPerBaris) return bersih to ""

    val kata = bersih.split(" ")
    if (kata.size == 1) {
        // Tidak ada batas kata — potong dengan tail "..".
        return if (maksPerBaris <= 2) {
            // Widths of 1–2 leave no room for "..", so the name is cut hard.
            bersih.take(maksPerBaris) to ""
        } else {
            bersih.take(maksPerBaris - 2) to ".."
        }
    }

    var baris1 = ""
    var i = 0
    // Words are added to line 1 greedily until the next word would pass the width.
    while (i < kata.size) {
        val gabung = if (baris1.isEmpty()) kata[i] else "$baris1 ${kata[i]}"
        if (gabung.length > maksPerBaris) break
        baris1 = gabung
        i++
    }
    if (baris1.isEmpty()) {
        // Satu kata pertama sudah melebihi baris.
        return if (maksPerBaris <= 2) {
            kata[0].take(maksPerBaris) to ""
        } else {
            kata[0].take(maksPerBaris - 2) to ".."
        }
    }

    // Example: width 10 and "Beras Pandan Wangi Super". Line 1 is "Beras", because "Beras Pandan"
    // is 12 characters. Line 2, "Pandan Wangi Super" (18), becomes "Pandan W..".
    var baris2 = kata.drop(i).joinToString(" ")
    if (baris2.length > maksPerBaris) {
        baris2 = if (maksPerBaris <= 2) {
            baris2.take(maksPerBaris)
        } else {
            // trimEnd keeps ".." from following a space.
            baris2.take(maksPerBaris - 2).trimEnd() + ".."
        }
    }
    return baris1 to baris2
}

fun susunLabelHarga(
    nama: String,
    harga: Double,
    kode: String,
    storeName: String,
    kolom: Int,
    layout: PriceLabelLayoutSettings
): PriceLabelText {
    // This uses the same width and split rules as buildLabelHargaEscPos. A hidden field becomes
    // "", and a negative price also gives "".
    val kolomNama = kolomEfektif(kolom, layout.nameSize)
    val (namaB1, namaB2) = pecahNama(nama, kolomNama)
    return PriceLabelText(
        storeName = if (layout.showStore) potongKeLebar(storeName, kolom) else "",
        namaBaris1 = if (layout.showName) namaB1 else "",
        namaBaris2 = if (layout.showName) namaB2 else "",
        harga = if (layout.showPrice) formatHargaLabel(harga) else "",
        kode = if (layout.showCode) potongKeLebar(kode, kolom) else ""
    )
}
