package snr.keikopos.data

/**
 * Simpan prefix nomor baru untuk customer.
 *
 * @param prefix Prefix nomor customer.
 */
suspend fun simpanCustomerAsync1(prefix: String) {
    // Any failure is only printed, so the caller cannot tell whether the customer prefix was
    // saved.
    try {
        PrefixNomorSetting.simpanCustomer(prefix)
    } catch (e: Exception) {
        println("[PrefixNomorSetting] simpan prefix customer gagal: ${e.message}")
    }
}
