package snr.keikopos.shared.network

import kotlinx.serialization.Serializable

/** Satu produk prabayar dari daftar harga penyedia PPOB (IAK); nama field = nama di JSON penyedia. */
@Serializable
data class IAKProduct(
    val pulsa_code: String? = null,
    val pulsa_op: String? = null,
    val pulsa_nama: String? = null,
    val pulsa_nominal: String? = null,
    val pulsa_deskripsi: String? = null,
    /** Harga modal dari penyedia. */
    val pulsa_price: Double? = null,
    val pulsa_type: String? = null,
    val masaaktif: String? = null,
)

/** Satu produk pascabayar dari daftar penyedia PPOB (IAK). */
@Serializable
data class IAKPostpaidProduct(
    val code: String? = null,
    val name: String? = null,
    val type: String? = null,
)
