package snr.keikopos.services

/**
 * Force sync: catatan ringkas hasil sebuah aksi.
 */
data class ForceSyncReport(
    val action: String,
    val success: Boolean,
    val message: String,         // pesan ringkas
    val summary: String,         // rincian hasil
    val errors: List<Triple<String, Int, String>> = emptyList(),
    val timestamp: Long = System.currentTimeMillis()
)
