package snr.keikopos.global

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

/** Tanda angka gaya Indonesia: titik pemisah ribuan, koma desimal. */
private val simbolIndonesia = DecimalFormatSymbols().apply {
    groupingSeparator = '.'
    decimalSeparator = ','
    minusSign = '-'
}

private fun formatIndonesia(value: Double, maksDesimal: Int): String {
    // NaN and infinity would make BigDecimal.valueOf throw, so they print as "0".
    if (value.isNaN() || value.isInfinite()) return "0"
    // A negative digit count is treated as 0, which gives whole numbers.
    val digit = maksDesimal.coerceAtLeast(0)
    // Dibulatkan setengah ke atas lewat BigDecimal supaya 0,5 tidak jatuh ke genap (bulat bank).
    val bulat = BigDecimal.valueOf(value).setScale(digit, RoundingMode.HALF_UP)
    // Optional '#' digits drop trailing zeros, so with digit 2 the value 1.5 prints as "1,5", not
    // "1,50".
    val pola = if (digit == 0) "#,##0" else "#,##0." + "#".repeat(digit)
    return DecimalFormat(pola, simbolIndonesia).apply { roundingMode = RoundingMode.HALF_UP }.format(bulat)
}

/** Nominal uang tanpa desimal, ribuan dengan titik: 112000.0 → "112.000". */
fun formatCurrency(value: Double): String = formatIndonesia(value, 0)

/** Angka dengan paling banyak [digits] desimal (nol di belakang dibuang): 1.5 → "1,5", 1250.0 → "1.250". */
fun formatDecimal(value: Double, digits: Int = 2): String = formatIndonesia(value, digits)

/** Pemisah ribuan gaya Indonesia untuk harga dan point, tanpa desimal: 112000.0 → "112.000". */
fun formatThousandSeparator(value: Double): String = formatIndonesia(value, 0)
