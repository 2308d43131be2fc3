package snr.keikopos.services

/** Hasil satu operasi sinkron untuk UI dan laporan Force Sync. */
data class SyncResult(val success: Boolean, val message: String)
