package snr.keikopos.util

// ─── Pengurut Nomor Transaksi ─────────────────────────────────────────────────
//
// Nomor transaksi dibandingkan lewat bagian setelah awalan/terminal, bukan
// dengan compareTo mentah atas nomor utuh.

/** Panjang bagian tanggal pada nomor transaksi. */
private const val PANJANG_TANGGAL = 6

/** Awalan tetap yang selalu dicoba selain id terminal. */
private val AWALAN_TETAP = listOf("KK", "KM", "JU", "SO")

/**
 * Ambil bagian nomor setelah awalan terminal.
 *
 * Dicoba dulu [terminalId] dan awalan tetap (terpanjang dulu); awalan dipakai
 * kalau sisanya diawali angka. Kalau tidak ada yang cocok, deret angka pertama
 * dilewati sepanjang [panjangTerminal], atau sepanjang hasil tebakan bila 0.
 */
fun nomorSetelahTerminal(noTrx: String?, terminalId: String = "", panjangTerminal: Int = 0): String {
    val teks = noTrx?.trim().orEmpty()
    if (teks.isEmpty()) return ""
    // Try the longest prefix first so a longer terminal id is not cut short by a shorter prefix it
    // starts with. Blank and duplicate prefixes are removed.
    val awalan = (listOf(terminalId.trim()) + AWALAN_TETAP)
        .filter { it.isNotEmpty() }
        .distinct()
        .sortedByDescending { it.length }
    for (a in awalan) {
        if (teks.startsWith(a, ignoreCase = true)) {
            val sisa = teks.substring(a.length)
            // A prefix counts only when a digit follows it, so letters that belong to the number
            // itself are never stripped.
            if (sisa.isNotEmpty() && sisa.first().isDigit()) return sisa
        }
    }
    // Tanpa awalan yang cocok: lewati bagian terminal di awal deret angka.
    val mulaiAngka = teks.indexOfFirst { it.isDigit() }
    // With no digits at all, the whole trimmed text becomes the key.
    if (mulaiAngka < 0) return teks
    val angkaAkhir = mulaiAngka + (if (panjangTerminal > 0) panjangTerminal else tebakPanjangTerminal(teks, mulaiAngka))
    // Clamp the cut point so a terminal length longer than the remaining text returns "" instead
    // of throwing.
    val awalSisa = minOf(angkaAkhir, teks.length)
    return teks.substring(awalSisa)
}

/** Tebak panjang terminal dari panjang deret angka yang dimulai di [mulaiAngka]. */
private fun tebakPanjangTerminal(teks: String, mulaiAngka: Int): Int {
    var akhir = mulaiAngka
    // Only the first unbroken run of digits counts. Anything after a non-digit is ignored.
    while (akhir < teks.length && teks[akhir].isDigit()) akhir++
    val panjangDeret = akhir - mulaiAngka
    // Deret 10 digit atau lebih: kelebihannya + 1 dianggap terminal; selain itu 1 digit.
    return if (panjangDeret >= 10) panjangDeret - 10 + 1 else 1
}

/**
 * Bandingkan dua nomor transaksi lewat bagian setelah awalan/terminal
 * ([nomorSetelahTerminal]). Kunci yang sama-sama diawali deret angka dengan panjang
 * berbeda diurutkan menurut panjang deret itu; selain itu dibandingkan tanpa membedakan huruf
 * besar/kecil, lalu nomor utuh sebagai pembeda terakhir.
 */
fun bandingNomorTransaksi(x: String?, y: String?, terminalId: String = "", panjangTerminal: Int = 0): Int {
    val kunciX = nomorSetelahTerminal(x, terminalId, panjangTerminal)
    val kunciY = nomorSetelahTerminal(y, terminalId, panjangTerminal)
    // Deret angka di depan kedua kunci beda panjang: yang lebih pendek lebih awal.
    val angkaX = kunciX.takeWhile { it.isDigit() }
    val angkaY = kunciY.takeWhile { it.isDigit() }
    if (angkaX.isNotEmpty() && angkaY.isNotEmpty() && angkaX.length != angkaY.length) {
        // Comparing lengths sorts numerically without parsing, so "999" comes before "1000". A
        // plain text compare would put "1000" first. Leading zeros count toward length. The
        // leading digits of every digit-led key take this rule, pure-digit or not, so the order
        // stays transitive when such keys are mixed.
        return angkaX.length - angkaY.length
    }
    // Keys not both led by digits, or with equal-length leading digits, are compared as text,
    // ignoring case.
    val hasil = kunciX.compareTo(kunciY, ignoreCase = true)
    if (hasil != 0) return hasil
    // Kunci sama: bandingkan nomor utuh.
    return (x ?: "").trim().compareTo((y ?: "").trim(), ignoreCase = true)
}
