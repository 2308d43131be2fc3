package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Akun pemilik (tenant): paket langganan [type] dan masa berlaku [expired]. */
@Serializable
data class UsersMasterModel(
    val type: String? = null,
    val expired: String? = null
)
