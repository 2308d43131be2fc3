package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Hak akses satu level pengguna; [permissions] berisi daftar izin. */
@Serializable
data class HakAksesModel(
    val id: String,
    val level: String,
    val permissions: String = "",
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0
)
