package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Transaksi offline yang menunggu dikirim ke server.
 * [status]: "pending", "syncing", "synced" atau "failed"; [attempts] jumlah percobaan kirim.
 */
@Serializable
data class OfflineTransaction(
    val id: String,
    val payload: String = "",
    val status: String = "pending",
    val serverId: String? = null,
    val attempts: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
