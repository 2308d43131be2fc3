package snr.keikopos.data

/**
 * Simpan prefix nomor baru untuk supplier.
 *
 * @param prefix Prefix nomor supplier.
 */
suspend fun simpanSupplierAsync1(prefix: String) {
    // Any failure is only printed, so the caller cannot tell whether the supplier prefix was
    // saved.
    try {
        PrefixNomorSetting.simpanSupplier(prefix)
    } catch (e: Exception) {
        println("[PrefixNomorSetting] simpan prefix supplier gagal: ${e.message}")
    }
}
