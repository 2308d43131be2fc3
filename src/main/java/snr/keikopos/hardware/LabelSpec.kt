package snr.keikopos.hardware

/**
 * Spesifikasi 1 label cetak (preset maupun custom): ukuran mm, ukuran px,
 * dan letak item via [LabelLayoutSettings].
 */
data class LabelSpec(
    /** Kunci ukuran untuk disimpan di preferensi: nama preset, atau "custom_{w}x{h}_c{col}". */
    val sizeKey: String,
    /** Label ukuran tampil di dropdown, mis. "50 × 30 mm (Medium)". */
    val label: String,
    /** Lebar total 1 label (mm). */
    val widthMm: Int,
    /** Tinggi label (mm). */
    val heightMm: Int,
    /** Jumlah label berjejer dalam 1 baris (1/2/3). */
    val columnsPerRow: Int = 1,
    /** Lebar gambar 1 label (px). */
    val widthPx: Int,
    /** Tinggi gambar label (px). */
    val heightPx: Int,
    /** Pengaturan tata letak per-item. */
    val layout: LabelLayoutSettings
) {
    /**
     * Width of a whole strip, e.g. 264 px × 3 columns = 792 px for a triple row.
     */
    val totalWidthPx get() = widthPx * columnsPerRow
    val totalWidthMm get() = widthMm * columnsPerRow

    /**
     * sizeKey for presets is the preset label itself, so it matches LabelSize.fromLabel.
     */
    companion object {
        /** Bangun dari preset [LabelSize]. */
        fun from(size: LabelSize, layout: LabelLayoutSettings = LabelLayoutSettings.defaultFor(size)) =
            LabelSpec(size.label, size.label, size.widthMm, size.heightMm, size.columnsPerRow, size.widthPx, size.heightPx, layout)

        /**
         * Format must stay in step with the regex in parseCustomKey, e.g. 50, 30, 2 gives
         * "custom_50x30_c2".
         */
        fun customKey(widthMm: Int, heightMm: Int, columnsPerRow: Int) =
            "custom_${widthMm}x${heightMm}_c$columnsPerRow"

        /**
         * Bangun label custom dari ukuran mm sewenang-wenang. Lebar dibatasi 10–80 mm,
         * tinggi 10–60 mm, dan jumlah kolom 1–3.
         */
        fun custom(widthMm: Int, heightMm: Int, columnsPerRow: Int = 1, layout: LabelLayoutSettings = LabelLayoutSettings()): LabelSpec {
            // Out-of-range input is clamped, not rejected, so 100 × 5 mm becomes 80 × 10 mm and
            // the key reflects the clamped values.
            val w = widthMm.coerceIn(10, 80)
            val h = heightMm.coerceIn(10, 60)
            val c = columnsPerRow.coerceIn(1, 3)
            // 8 px per mm.
            return LabelSpec(customKey(w, h, c), "$w × $h mm (Custom)", w, h, c, w * 8, h * 8, layout)
        }

        /** Parse kunci "custom_{w}x{h}_c{col}" → Triple(w, h, col), atau null bila bukan format custom. */
        fun parseCustomKey(key: String): Triple<Int, Int, Int>? {
            // find matches anywhere in the string, and values are returned unclamped; a digit run
            // too long for Int makes toInt throw.
            val m = Regex("""custom_(\d+)x(\d+)_c(\d+)""").find(key) ?: return null
            return Triple(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
        }
    }
}
