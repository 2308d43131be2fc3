package snr.keikopos.db.entities

/** User tenant (tabel `users`). */
data class UserEntity(
    val id: String,
    val userId: String?,
    val userName: String?,
    val password: String?,
    val level: String?,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val synced: Int = 0,
)
