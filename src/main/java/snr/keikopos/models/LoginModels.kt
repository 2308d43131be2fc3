/*
 * Request and response bodies for login, registry seeding, OTP registration, company creation and
 * activation lookup, all encoded and decoded with kotlinx.serialization.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * The local server compares password with the stored fallback login for the same trimmed email,
 * case-insensitively.
 */
@Serializable
data class LoginRequest(val email: String, val password: String)

/** Jawaban login-master: sesi beserta data awal tenant. */
@Serializable
data class LoginBootstrapResponse(
    val success: Boolean,
    val message: String = "",
    val token: String? = null,
    val user: UsersMasterModel? = null,
    val users: List<UsersModel> = emptyList(),
    val perusahaan: List<PerusahaanModel> = emptyList(),
    val hakAkses: List<HakAksesModel> = emptyList()
)

/**
 * licenseToken may be left out; it is passed with email to RegistryService.seed.
 */
@Serializable
data class RegistrySeedRequest(val email: String, val licenseToken: String? = null)

@Serializable
data class RegisterWithOtpRequest(
    val email: String,
    val password: String,
    val nama: String,
    val type: String,
    val otp: String,
    val permissionList: List<String>? = null
)

@Serializable
data class CreatePerusahaanRequest(
    val id: String,
    val nama: String,
    val slogan: String,
    val alamat: String,
    val tlp: String,
    val pkp: Boolean
)

/**
 * With every field defaulted, a reply that has no fields still decodes, with ok set to false.
 */
@Serializable
data class ActivationLookupResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val softwareName: String? = null
)
