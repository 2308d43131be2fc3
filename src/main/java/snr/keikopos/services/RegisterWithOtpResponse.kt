package snr.keikopos.services

import kotlinx.serialization.Serializable
import snr.keikopos.models.UsersMasterModel

/**
 * Hasil registrasi setelah verifikasi OTP.
 * [user] boleh null dan default-nya null.
 */
@Serializable
data class RegisterWithOtpResponse(
    val success: Boolean,
    val message: String,
    val user: UsersMasterModel? = null
)
