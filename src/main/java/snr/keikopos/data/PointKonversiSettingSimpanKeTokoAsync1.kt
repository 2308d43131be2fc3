package snr.keikopos.data

/**
 * Simpan nilai konversi poin (tulis lalu push).
 *
 * @param nilai Nilai konversi poin.
 */
suspend fun simpanKeTokoAsync1(nilai: Double) {
    // Exceptions from the write or push are not caught here, so they reach the caller's coroutine.
    PointKonversiSetting.tulisDanPush(nilai)
}
