package snr.keikopos.hardware

/**
 * Format teks pole display pelanggan: layar karakter 2×20, maka panjang baris
 * di-cap 20 karakter (kelebihan dipotong ujung).
 */
object PoleFormat {
    const val KOLOM = 20

    /**
     * Buang spasi di akhir lalu batasi ke [KOLOM] karakter.
     */
    fun cap(teks: String) = teks.trimEnd().take(KOLOM)

    /** Dua baris, masing-masing di-cap 20 karakter, dipisah "\n". */
    fun duaBaris(line1: String, line2: String) = "${cap(line1)}\n${cap(line2)}"

    /**
     * Baris item: nama di baris 1, qty/harga/subtotal di baris 2 rata kanan;
     * kalau kepanjangan, tampilkan 20 karakter terakhirnya.
     */
    fun item(nama: String, qty: String, harga: String, subtotal: String): String {
        val baris1 = cap(nama)
        val denganSubtotal = "$qty$harga=$subtotal"
        val baris2 = if (denganSubtotal.length <= KOLOM) {
            denganSubtotal.padStart(KOLOM)
        } else {
            denganSubtotal.takeLast(KOLOM)
        }
        return "$baris1\n$baris2"
    }

    /** Status transaksi: judul + detail. */
    fun status(judul: String, detail: String): String = duaBaris(judul, detail)

    /** Label + nomor. */
    fun nomor(label: String, nomor: String): String = duaBaris(label, nomor)

    /**
     * Sapaan "SELAMAT DATANG" di baris 1 dan nama perusahaan di baris 2,
     * diletakkan kira-kira di tengah.
     */
    fun selamatDatang(namaPerusahaan: String): String {
        val baris1 = cap("SELAMAT DATANG")
        val n = cap(namaPerusahaan)
        val baris2 = if (n.isEmpty()) n else " ".repeat(maxOf(0, (KOLOM - n.length) / 2)) + n
        return "$baris1\n$baris2"
    }
}
