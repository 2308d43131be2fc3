package snr.keikopos.shared.repository

import java.util.concurrent.atomic.AtomicLong

private val versiTerakhir = AtomicLong(0L)

/**
 * Versi baris (rowVersion) untuk simpan lokal: waktu sekarang dalam epoch-ms, tetapi selalu
 * lebih besar dari [versiLama] dan dari versi yang terakhir dibagikan proses ini, sehingga
 * versi baris selalu naik walau jam mundur atau dua simpan jatuh di milidetik yang sama.
 */
fun versiSimpanOperator(versiLama: Long?): Long {
    // A null old version acts as 0, so the floor is 1.
    val lantai = versiLama ?: 0L
    // updateAndGet retries under contention, so concurrent callers get distinct rising values. For
    // clock 1000, last 1000 and old 1200, the result is 1201.
    return versiTerakhir.updateAndGet { terakhir ->
        maxOf(System.currentTimeMillis(), terakhir + 1, lantai + 1)
    }
}
