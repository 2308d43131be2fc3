package snr.keikopos.hardware

/**
 * Helper pembangun perintah ESC/POS mentah sebagai [ByteArray], untuk struk & laporan teks.
 */
object EscPosText {

    // ---- dasar ----
    /** ESC ! n: pilih font B, dobel tinggi, dan/atau dobel lebar. */
    fun ukuran(fontB: Boolean = false, dobelTinggi: Boolean = false, dobelLebar: Boolean = false): ByteArray {
        var n = 0
        // Bit 0 selects font B, bit 4 double height, bit 5 double width; all three gives 0x31.
        if (fontB) n = n or 0x01
        if (dobelTinggi) n = n or 0x10
        if (dobelLebar) n = n or 0x20
        return byteArrayOf(0x1B, 0x21, n.toByte())
    }

    /**
     * Ukuran teks via GS ! n: nibble tinggi = lebar - 1, nibble rendah = tinggi - 1
     * (masing-masing dibatasi 1..8).
     */
    fun ukuranGs(lebar: Int = 1, tinggi: Int = 1): ByteArray {
        val w = lebar.coerceIn(1, 8) - 1
        val t = tinggi.coerceIn(1, 8) - 1
        // Example: lebar 2, tinggi 3 gives (1 shl 4) or 2 = 0x12.
        return byteArrayOf(0x1D, 0x21, (((w shl 4) or t)).toByte())
    }

    /**
     * 0 is left, 1 centre, 2 right; other values are clamped into that range.
     */
    fun rata(n: Int): ByteArray = byteArrayOf(0x1B, 0x61, n.coerceIn(0, 2).toByte())
    fun garisBawah(aktif: Boolean): ByteArray = byteArrayOf(0x1B, 0x2D, if (aktif) 1 else 0)
    /**
     * Values above 255 are clamped so the count fits in one byte.
     */
    fun majuBaris(n: Int): ByteArray = byteArrayOf(0x1B, 0x64, n.coerceIn(0, 255).toByte())
    /** Reset gaya teks: font A + ukuran normal (ESC ! dan skala-GS 1x1) + rata kiri + tanpa garis bawah. */
    fun reset(): ByteArray = ukuran() + ukuranGs() + rata(0) + garisBawah(false)
}
