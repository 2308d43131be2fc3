package snr.keikopos.services

import kotlinx.serialization.Serializable

/** Jawaban sederhana layanan: berhasil atau tidak, beserta pesannya. */
@Serializable
data class SimpleApiResponse(val success: Boolean, val message: String = "")
