package snr.keikopos.models

/** Format cetak nota. */
enum class ReceiptFormat { POS, MEDIUM, WARTEL }

/** Satu baris barang pada nota; [harga] dan [qty] dalam satuan beli. */
data class ReceiptItem(
    val no: Int,
    val kodeBarang: String,
    val namaBarang: String,
    val harga: Double,
    val konversi: Double = 1.0,
    val qty: Double,
    val satuan: String = "",
    val subTotal: Double,
    val subDiscount: Double = 0.0,
    val bkp: Boolean = true,
    val lokasi: String? = null
)

/** Seluruh isi satu nota penjualan untuk ReceiptService.printReceipt. */
data class ReceiptData(
    val format: ReceiptFormat = ReceiptFormat.POS,
    val noTrx: String,
    val customerNama: String = "",
    val customerAlamat: String? = null,
    val customerKtp: String? = null,
    val customerNpwp: String? = null,
    val items: List<ReceiptItem>,
    val subtotal: Double,
    val discAkhir: Double = 0.0,
    val discTotal: Double = 0.0,
    val nonBkpTotal: Double = 0.0,
    val totalBayar: Double = 0.0,
    val grandTotal: Double,
    val cash: Double = 0.0,
    val card: Double = 0.0,
    val kembali: Double = 0.0,
    val user: String = "",
    val isReprint: Boolean = false,
    val isKredit: Boolean = false,
    val isPkp: Boolean = false,
    val dpp: Double = 0.0,
    val ppnRate: Double = 0.0,
    val ppnAmount: Double = 0.0,
    val pajakDaerah: Double = 0.0,
    val service: Double = 0.0,
    val berat: String? = null,
    val pointSebelumnya: Double? = null,
    val pointDidapat: Double = 0.0,
    val pointDipakai: Double = 0.0,
    val storeName: String = "",
    val storeAddress: String = "",
    val storePhone: String = "",
    val storeNpwp: String = "",
    val dateTimeStr: String = "",
    val jTempo: String? = null,
    val promoText: String? = null
)
