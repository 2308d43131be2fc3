package snr.keikopos.util

// ─── Cooldown KIRIM-ULANG OTP ─────────────────────────────────────────────────
//
// Tombol KIRIM ULANG pakai cooldown lokal, lengkap dengan hitung mundur di
// labelnya, supaya kasir tidak bisa mengirim request berulang-ulang.

/** Jeda kirim-ulang OTP (detik). */
const val COOLDOWN_KIRIM_OTP_DETIK = 60

/** Label tombol KIRIM ULANG saat siap dikirim. */
const val LABEL_KIRIM_ULANG_SIAP = "KIRIM ULANG KODE"

/**
 * Label tombol KIRIM ULANG untuk sisa hitung-mundur [sisaDetik] (detik).
 */
fun labelKirimUlang(sisaDetik: Int): String = "KIRIM ULANG ($sisaDetik)"

/**
 * Label tombol KIRIM ULANG — format hitung-mundur ([labelKirimUlang]) selama
 * masih ada sisa, selain itu label siap-kirim ([LABEL_KIRIM_ULANG_SIAP]).
 */
fun labelTombolKirimUlang(sisaDetik: Int): String =
    if (sisaDetik > 0) labelKirimUlang(sisaDetik) else LABEL_KIRIM_ULANG_SIAP

/**
 * Sisa hitung-mundur yang diterapkan di klien setelah request kirim OTP —
 * mengikuti hint [retryAfterDetik] dari server kalau bernilai positif, selain
 * itu (null, 0 atau negatif) jatuh ke [COOLDOWN_KIRIM_OTP_DETIK].
 */
fun sisaJedaDariServer(retryAfterDetik: Int?): Int =
    retryAfterDetik?.takeIf { it > 0 } ?: COOLDOWN_KIRIM_OTP_DETIK
