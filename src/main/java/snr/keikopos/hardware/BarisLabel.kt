/*
 * Pads a label list so its last row fills every column, and counts rows by rounding up.
 */
package snr.keikopos.hardware

fun <T> isiBarisLabelPenuh(items: List<T>, kolom: Int): List<T> {
    if (items.isEmpty()) return items
    val k = kolom.coerceAtLeast(1)
    if (k == 1) return items
    val sisa = items.size % k
    if (sisa == 0) return items
    // For 5 items and 3 columns, sisa is 2, so the last item is repeated once.
    val tambahan = List(k - sisa) { items.last() }
    return items + tambahan
}

fun jumlahBarisLabel(jumlahLabel: Int, kolom: Int): Int {
    if (jumlahLabel <= 0) return 0
    val k = kolom.coerceAtLeast(1)
    return (jumlahLabel + k - 1) / k
}
