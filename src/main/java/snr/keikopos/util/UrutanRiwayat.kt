package snr.keikopos.util

// ─── Pengurut Riwayat ─────────────────────────────────────────────────────────
//
// Titik bersama untuk memilih komparator riwayat menurut kunci kolom dan arah
// urut; komparator per kolom dibuat dengan pembanding di bawah.

/**
 * Urut [list] menurut komparator di [pembanding] yang dipetakan dari [kunci];
 * [naik] = true naik, false balik (turun). Kunci di luar daftar = urutan asli.
 */
fun <T> urutkanRiwayat(
    list: List<T>,
    kunci: String,
    naik: Boolean,
    pembanding: Map<String, Comparator<T>>,
): List<T> {
    // An unknown key returns the input list itself, unsorted, and ignores naik.
    val cmp = pembanding[kunci] ?: return list
    val hasil = list.sortedWith(cmp)
    // Reversing the whole result also reverses the order of equal elements, so descending order is
    // not a stable sort.
    return if (naik) hasil else hasil.reversed()
}

/** Pembanding kolom teks tanpa membedakan huruf besar/kecil, null→"". */
fun <T> pembandingTeksRiwayat(ambil: (T) -> String?): Comparator<T> =
    Comparator { a, b -> ambil(a).orEmpty().compareTo(ambil(b).orEmpty(), ignoreCase = true) }

/** Pembanding kolom angka, null→0. */
fun <T> pembandingAngkaRiwayat(ambil: (T) -> Double?): Comparator<T> =
    compareBy { ambil(it) ?: 0.0 }

/**
 * Pembanding kolom tanggal-waktu: perbandingan teks biasa, null→"".
 */
fun <T> pembandingTanggalRiwayat(ambil: (T) -> String?): Comparator<T> =
    compareBy { ambil(it).orEmpty() }
