package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Pengguna (kasir/operator) milik satu tenant. */
@Serializable
data class UsersModel(
    val id: String,
    val userId: String,
    val userName: String = "",
    val password: String = "",
    val level: String = "",
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0
)
