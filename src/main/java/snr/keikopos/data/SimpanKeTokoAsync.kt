package snr.keikopos.data

/**
 * Forwards the value to TampilkanStokSetting.tulisDanPush and suspends until that call finishes.
 */
suspend fun simpanKeTokoAsync(nilai: Boolean) {
    TampilkanStokSetting.tulisDanPush(nilai)
}
