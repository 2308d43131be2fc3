package snr.keikopos.data

/**
 * Status global Stok Awal/Opening Stock.
 */
object StokAwalStatus {
    const val TERBUKA = "TERBUKA"
    const val TERKUNCI = "TERKUNCI"

    // Selain TERKUNCI (termasuk null), semua nilai dianggap TERBUKA.
    fun normalisasi(nilai: String?): String =
        if (nilai?.trim()?.uppercase() == TERKUNCI) TERKUNCI else TERBUKA

    /**
     * Only TERKUNCI blocks edits; null, blank or unknown values count as editable.
     */
    fun bisaDiubah(nilai: String?): Boolean = normalisasi(nilai) == TERBUKA

    /**
     * Matching is case- and space-insensitive, so " terkunci " gives "Terkunci".
     */
    fun label(nilai: String?): String = when (normalisasi(nilai)) {
        TERKUNCI -> "Terkunci"
        else -> "Terbuka"
    }
}
