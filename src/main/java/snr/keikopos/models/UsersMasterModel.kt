package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Akun pemilik (tenant): paket langganan [type] dan masa berlaku [expired]. */
@Serializable
data class UsersMasterModel(
    val id: String? = null,
    val email: String? = null,
    val nama: String? = null,
    val type: String? = null,
    val expired: String? = null,
    val registered: String? = null
)
