package snr.keikopos.shared.repository

/**
 * Minta sinkron latar segera satu putaran (mis. setelah setting toko ditulis).
 * BackgroundSyncManager memasang [penerima] saat start; sebelum itu permintaan diabaikan.
 */
object SyncKick {
    @Volatile
    var penerima: (() -> Unit)? = null

    fun minta() {
        // The receiver is read once into p, so a concurrent reset cannot null it between the check
        // and the call.
        val p = penerima ?: return
        try {
            p()
        } catch (e: Exception) {
            println("[SyncKick] permintaan sync gagal: ${e.message}")
        }
    }
}
