package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Baris detail penjualan; [harga] dan [qty] dalam satuan dasar, [konversi] isi per satuan beli. */
@Serializable
data class JualDetailModel(
    val uid: String = "",
    val noTrx: String? = null,
    val no: Int? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val harga: Double? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val subTotal: Double? = null,
    val subDiscount: Double? = null,
    val bkp: Int = 1,
    val konversi: Double? = null,
    val lokasi: String? = null
)
