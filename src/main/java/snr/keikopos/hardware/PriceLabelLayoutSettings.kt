package snr.keikopos.hardware

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * SETTING LAYOUT CETAK LABEL HARGA (global, 1 pilihan untuk semua produk).
 *
 * Disimpan sebagai JSON. Berisi:
 *  - baris mana yang dicetak (toggle)
 *  - ukuran font untuk nama & harga
 *  - ALIGN global
 *
 * [decode]/[encode] supaya konsisten; jika JSON rusak/kosong → default aman
 * (tanpa isi toko).
 */
@Serializable
data class PriceLabelLayoutSettings(
    val showStore: Boolean = false,        // default OFF
    val showName: Boolean = true,
    val showPrice: Boolean = true,
    val showCode: Boolean = true,
    val nameSize: LabelFontSize = LabelFontSize.NORMAL,
    val priceSize: LabelFontSize = LabelFontSize.DOBEL_LEBAR_TINGGI,
    val align: LabelAlign = LabelAlign.TENGAH,
) {
    companion object {
        /**
         * Any decode failure (blank string, malformed JSON, unknown keys, unknown enum names)
         * yields the all-default layout, so callers never see an exception. The default Json
         * instance rejects unknown keys, so a stored JSON with an extra field resets every
         * setting.
         */
        fun decode(raw: String): PriceLabelLayoutSettings =
            runCatching { Json.decodeFromString<PriceLabelLayoutSettings>(raw) }
                .getOrDefault(PriceLabelLayoutSettings())

        /**
         * Default Json omits nothing but also writes every field, so the output always round-trips
         * through decode.
         */
        fun encode(v: PriceLabelLayoutSettings): String = Json.encodeToString(v)
    }
}
