package snr.keikopos.hardware

/**
 * Each entry's px values must equal mm × 8 per label, e.g. 40 × 30 mm gives 320 × 240 px.
 */
enum class LabelSize(
    val label: String,
    /** Lebar total 1 label (mm). */
    val widthMm: Int,
    /** Tinggi label (mm). */
    val heightMm: Int,
    /** Berapa label berjejer dalam 1 baris potongan (1 = single, 2 = double, 3 = triple). */
    val columnsPerRow: Int = 1,
    /** Lebar gambar 1 label (px), 8 px per mm. */
    val widthPx: Int,
    /** Tinggi gambar label (px), 8 px per mm. */
    val heightPx: Int,
    /** Jumlah karakter maks. nama per label (dipangkas bila lebih panjang). */
    val maxNameChars: Int = 20,
    val nameFontSize: Int = 18,
    val codeFontSize: Int = 14,
    val priceFontSize: Int = 22,
    val storeFontSize: Int = 10
) {
    // 33 × 15 mm — 1 label.
    SMALL_33x15(
        "33 × 15 mm (Kecil)", 33, 15, 1, 264, 120,
        maxNameChars = 24, nameFontSize = 14, codeFontSize = 12, priceFontSize = 18, storeFontSize = 11
    ),
    // 33 × 15 mm — 2 label dalam 1 baris (lebar total 66 mm).
    SMALL_33x15_DOUBLE(
        "33 × 15 mm (Double)", 33, 15, 2, 264, 120,
        maxNameChars = 24, nameFontSize = 14, codeFontSize = 12, priceFontSize = 18, storeFontSize = 11
    ),
    // 33 × 15 mm — 3 label dalam 1 baris (lebar total 99 mm).
    SMALL_33x15_TRIPLE(
        "33 × 15 mm (Triple)", 33, 15, 3, 264, 120,
        maxNameChars = 24, nameFontSize = 14, codeFontSize = 12, priceFontSize = 18, storeFontSize = 11
    ),
    // 40 × 30 mm — Ritel (default).
    RETAIL_40x30(
        "40 × 30 mm (Ritel)", 40, 30, 1, 320, 240,
        maxNameChars = 18, nameFontSize = 16, codeFontSize = 12, priceFontSize = 20, storeFontSize = 9
    ),
    // 50 × 20 mm — Stok.
    STOCK_50x20(
        "50 × 20 mm (Stok)", 50, 20, 1, 400, 160,
        maxNameChars = 20, nameFontSize = 16, codeFontSize = 12, priceFontSize = 18, storeFontSize = 9
    ),
    // 50 × 30 mm — Medium.
    MEDIUM_50x30(
        "50 × 30 mm (Medium)", 50, 30, 1, 400, 240,
        maxNameChars = 22, nameFontSize = 18, codeFontSize = 14, priceFontSize = 22, storeFontSize = 10
    ),
    // 60 × 40 mm — Besar.
    LARGE_60x40(
        "60 × 40 mm (Besar)", 60, 40, 1, 480, 320,
        maxNameChars = 28, nameFontSize = 20, codeFontSize = 16, priceFontSize = 26, storeFontSize = 11
    );

    /** Lebar total strip cetak (px) = lebar 1 label × jumlah label per baris. */
    val totalWidthPx get() = widthPx * columnsPerRow
    /** Lebar total strip cetak (mm) = lebar 1 label × jumlah label per baris. */
    val totalWidthMm get() = widthMm * columnsPerRow

    /**
     * The label strings double as stored keys, so editing a label text changes lookup results in
     * fromLabel.
     */
    companion object {
        val DEFAULT = RETAIL_40x30
        /**
         * Never returns null: unknown or empty text falls back to DEFAULT.
         */
        fun fromLabel(label: String): LabelSize {
            // Older 33 × 19 and 30 × 15 names are checked before the entries search and are folded
            // onto the 33 × 15 presets, keeping column count.
            return when (label) {
                // Nama ukuran lain yang dipetakan ke preset 33 × 15 mm.
                "33 × 19 mm (Triple)" -> SMALL_33x15_TRIPLE
                "33 × 19 mm (Kecil)" -> SMALL_33x15
                "33 × 19 mm (Double)" -> SMALL_33x15_DOUBLE
                "30 × 15 mm (Mini)" -> SMALL_33x15
                else -> entries.firstOrNull { it.label == label } ?: DEFAULT
            }
        }
        /** Cari preset yang ukuran fisiknya (mm) persis cocok, atau null bila tidak ada. */
        fun fromMm(widthMm: Int, heightMm: Int): LabelSize? =
            entries.firstOrNull { it.widthMm == widthMm && it.heightMm == heightMm }
    }
}
