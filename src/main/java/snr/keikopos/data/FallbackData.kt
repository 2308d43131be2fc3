/*
 * Holds a serializable snapshot of login email and password with an optional user, lists of users,
 * companies and access rights, an optional token, an operation mode string and a saved timestamp.
 */
package snr.keikopos.data

import kotlinx.serialization.Serializable
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.models.UsersModel

/**
 * Only email and password are required when decoding, and every other field falls back to its
 * default, such as "STAND_ALONE" mode and a savedAt of 0.
 */
@Serializable
data class FallbackData(
    val email: String,
    val password: String,
    val user: UsersMasterModel? = null,
    val users: List<UsersModel> = emptyList(),
    val perusahaan: List<PerusahaanModel> = emptyList(),
    val hakAkses: List<HakAksesModel> = emptyList(),
    val token: String? = null,
    val operationMode: String = "STAND_ALONE",
    val savedAt: Long = 0L
)
