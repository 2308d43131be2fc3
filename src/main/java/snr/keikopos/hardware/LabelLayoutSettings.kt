package snr.keikopos.hardware

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Atur tata letak label per elemen.
 */
@Serializable
data class LabelLayoutSettings(
    val showStore: Boolean = true,
    val storeFontSize: Int = 11,
    /** Geser vertikal toko. */
    val storeYOffset: Int = 0,
    val showName: Boolean = true,
    val nameFontSize: Int = 14,
    /** Geser vertikal nama. */
    val nameYOffset: Int = 0,
    val showBarcode: Boolean = true,
    /** Persen dari tinggi label. */
    val barcodeHeightPct: Int = 42,
    /** Geser vertikal barcode. */
    val barcodeYOffset: Int = 0,
    val showCode: Boolean = true,
    val codeFontSize: Int = 12,
    val showPrice: Boolean = true,
    val priceFontSize: Int = 18,
    /** Ruang bawah label. */
    val bottomGap: Int = 10,
    /** Teks kode ditaruh di bawah harga. */
    val kodeDiBawahHarga: Boolean = false,
    /** Nama toko diisi otomatis dari setting toko. */
    val autoToko: Boolean = false,
    /** Nama toko ditaruh di baris pertama label. */
    val baris1Toko: Boolean = false,
    /** Jumlah desimal harga yang boleh tampil. */
    val priceDecimals: Int = 0,
    /** Pakai harga promo bila ada. */
    val preferPromoPrice: Boolean = false,
) {
    companion object {
        /**
         * Nilai awal per ukuran label; ukuran 33 x 15 mm memakai tata letak ringkas.
         */
        fun defaultFor(size: LabelSize): LabelLayoutSettings {
            // Only an exact 33 x 15 mm match counts as small; 33 x 20 mm gets the larger barcode
            // and smaller bottom gap.
            val kecil = size.widthMm == 33 && size.heightMm == 15
            // Font sizes always come from the label size; only the barcode and gap values depend
            // on the small flag.
            return LabelLayoutSettings(
                            storeFontSize = size.storeFontSize,
                            nameFontSize = size.nameFontSize,
                codeFontSize = size.codeFontSize,
                priceFontSize = size.priceFontSize,
                barcodeHeightPct = if (kecil) 42 else 45,
                barcodeYOffset = if (kecil) 4 else 0,
                bottomGap = if (kecil) 10 else 4,
                            )
        }

        /**
         * Nilai awal untuk ukuran kustom berdasarkan tinggi label.
         */
        fun defaultForCustom(heightMm: Int): LabelLayoutSettings =
            when {
                // Limits are inclusive: 20 mm uses the constructor defaults, 35 mm the middle set,
                // and 36 mm the largest.
                heightMm <= 20 -> LabelLayoutSettings()
                heightMm <= 35 -> LabelLayoutSettings(
                                        storeFontSize = 12,
                    nameFontSize = 16,
                    codeFontSize = 14,
                    priceFontSize = 22,
                    barcodeHeightPct = 45,
                    bottomGap = 4,
                                    )
                else -> LabelLayoutSettings(
                                        storeFontSize = 13,
                    nameFontSize = 20,
                    codeFontSize = 16,
                    priceFontSize = 26,
                    barcodeHeightPct = 45,
                    bottomGap = 4,
                                    )
            }

        /**
         * Any decode failure, such as an empty string, malformed JSON or an unknown key (default
         * Json rejects these), returns the plain defaults, not the defaults for the label size.
         */
        fun decode(raw: String): LabelLayoutSettings {
            return runCatching { Json.decodeFromString<LabelLayoutSettings>(raw) }
                .getOrElse { LabelLayoutSettings() }
        }

        /**
         * Default Json leaves out fields equal to their defaults, and decode fills them back in,
         * so the round trip keeps every value.
         */
        fun encode(layout: LabelLayoutSettings): String =
            Json.encodeToString(layout)
    }
}
