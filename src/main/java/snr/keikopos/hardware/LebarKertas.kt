package snr.keikopos.hardware

/** Lebar kertas thermal printer */
object LebarKertas {
    const val KOLOM_58 = 32   // karakter per baris kertas 58mm
    const val KOLOM_76 = 40   // karakter per baris kertas 76mm

    /**
     * Anything under 76 mm, including 0 or negative, uses the 58 mm column count.
     */
    fun kolomUntuk(mm: Int) = if (mm >= 76) KOLOM_76 else KOLOM_58
}
