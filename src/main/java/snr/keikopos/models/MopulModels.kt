package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Riwayat transaksi PPOB prabayar (pulsa, token PLN, voucher). */
@Serializable
data class MopulPrepaidModel(
    val code: String? = null,
    val sn: String? = null,
    val tujuan: String? = null,
    val tglTrx: String? = null,
    val refId: String? = null
)

/** Riwayat pembayaran tagihan PPOB pascabayar. */
@Serializable
data class MopulPostpaidModel(
    val code: String? = null,
    val hp: String? = null,
    val trName: String? = null,
    val period: String? = null,
    val nominal: Double? = null,
    val denda: Double? = null,
    val noref: String? = null,
    val tglBayar: String? = null,
    val admin: Double? = null,
    val price: Double? = null
)
