package snr.keikopos.util

/**
 * Validasi format email:
 *  - wajib ada tepat satu '@' dengan lokal-part dan domain keduanya tidak kosong;
 *  - lokal-part hanya huruf/angka/. _ % + -;
 *  - domain terdiri dari label huruf/angka/- yang dipisah titik, minimal dua label
 *    (jadi pakai domain.com dst, "gmail" tanpa titik ditolak), label terakhir
 *    (ekstensi) minimal dua huruf;
 *  - tidak boleh ada spasi di mana pun.
 */
fun emailValid(mentah: String): Boolean {
    val email = mentah.trim()
    if (email.isEmpty()) return false
    if (email.any { it.isWhitespace() }) return false

    // Split keeps empty pieces, so "a@@b" gives three parts and "@b" gives an empty local part,
    // both rejected.
    val bagian = email.split("@")
    if (bagian.size != 2) return false

    val lokal = bagian[0]
    val domain = bagian[1]
    if (lokal.isEmpty() || domain.isEmpty()) return false
    if (!Regex("[A-Za-z0-9._%+\\-]+").matches(lokal)) return false

    val label = domain.split(".")
    if (label.size < 2) return false
    if (label.any { it.isEmpty() }) return false
    // Each label must start and end with a letter or digit; hyphens are allowed only inside, so
    // "-abc" and "abc-" fail.
    if (label.any { !Regex("[A-Za-z0-9]([A-Za-z0-9\\-]*[A-Za-z0-9])?").matches(it) }) {
        return false
    }
    val ekstensi = label.last()
    return Regex("[A-Za-z]{2,}").matches(ekstensi)
}

/**
 * Nomor HP Indonesia: harus diawali 08 atau +62/62. Semua karakter selain angka dan '+'
 * (spasi, strip, titik, kurung, dst) dibuang lebih dulu — orang memang sering menulis
 * "0812-3456-7890". Setelah awalan +62/62 dibuang, sisanya minimal 10 karakter.
 */
fun nomorHpValid(phone: String): Boolean {
    val bersih = phone.replace(Regex("[^0-9+]"), "")
    // A '+' anywhere but the very start survives cleaning; this check only looks at the prefix.
    if (!Regex("^(\\+?62|08).*").matches(bersih)) return false
    // Only a leading +62 or 62 is stripped, so a number starting 08 keeps its 0: "0812-3456-7890"
    // cleans to twelve digits and passes, while "+62812345678" leaves nine and fails.
    val lokal = bersih.replace(Regex("^(\\+?62)"), "")
    return lokal.length >= 10
}

/**
 * Pesan versi user-friendly kalau emailValid() menolak — menyebut salahnya ketik
 * (dan cara bener).
 */
fun pesanEmailTidakValid(mentah: String): String {
    val email = mentah.trim()
    return when {
        email.isEmpty() -> "Email belum diisi — contoh: nama@gmail.com"
        email.any { it.isWhitespace() } ->
            "Email tidak boleh mengandung spasi — contoh: nama@gmail.com"
        // Semicolons get the same comma message, since both usually come from mistyping the dot.
        email.contains(",") || email.contains(";") ->
            "Sepertinya salah ketik: tanda koma (,) tidak boleh ada di email. Pemisah domain " +
                "memakai TITIK — contoh: nama@gmail.com"
        email.contains("..") ->
            "Email tidak boleh memuat titik ganda (..) — contoh: nama@gmail.com"
        else -> {
            // With no '@' this yields an empty domain, but the count check below answers first.
            val domain = email.substringAfter("@", "")
            val jumlahAt = email.count { it == '@' }
            when {
                jumlahAt == 0 -> "Email harus memuat tanda @ — contoh: nama@gmail.com"
                jumlahAt > 1 ->
                    "Email hanya boleh memuat satu tanda @ — contoh: nama@gmail.com"
                domain.isEmpty() ->
                    "Bagian setelah @ belum diisi — contoh: nama@gmail.com"
                !domain.contains('.') ->
                    "Domain email belum lengkap — contoh: nama@gmail.com (bukan nama@gmail)"
                domain.endsWith(".") ->
                    "Email tidak boleh diakhiri titik — contoh: nama@gmail.com"
                else -> "Format email belum benar — contoh: nama@gmail.com"
            }
        }
    }
}
