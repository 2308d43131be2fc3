package snr.keikopos.hardware

/**
 * Lebar kolom (karakter) struk untuk lebar kertas [mm]: 42 untuk >= 80mm, 40 untuk >= 76mm,
 * selain itu 32.
 */
fun kolomStruk(mm: Int): Int = when {
    // Checks run from the widest down, so 80 mm gives 42, 76 mm gives 40, and 58 mm gives 32.
    mm >= 80 -> 42
    // Anything below 76, including 0 or negative widths, falls through to KOLOM_58.
    mm >= 76 -> LebarKertas.KOLOM_76
    else -> LebarKertas.KOLOM_58
}
