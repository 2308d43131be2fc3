package snr.keikopos.shared.repository

/** Kemajuan sinkron untuk overlay: [done] dari [total] langkah; tanpa argumen = belum ada. */
data class SyncProgress(
    val label: String = "",
    val done: Int = 0,
    val total: Int = 0
)
