package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Data perusahaan/toko milik tenant. */
@Serializable
data class PerusahaanModel(
    val id: String,
    val naPer: String = "",
    val npwp: String? = null,
    val deskripsi: String? = null,
    val alamat: String? = null,
    val tlp: String? = null,
    val promo: String? = null,
    val pkp: Boolean = false,
    val ppnVal: Double? = null,
    val pointKonversi: Double? = null,
    val resetFaktur: Boolean = false,
    val rowVersion: Long = 0L,
    val tipeUsaha: String? = null
)
