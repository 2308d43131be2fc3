package snr.keikopos.hardware

/**
 * Template layout label gondola: preset harga dan preset barcode,
 * dibangun dari layout default ukuran label.
 */
object GondolaLabelTemplate {

    /**
     * Upper bound on the price font after the +8 boost, so a large preset such as LARGE_60x40 (26
     * + 8 = 34) stays well under it.
     */
    private const val MAKS_FONT_HARGA = 72

    /** Gondola · Harga: font harga diperbesar 8 (maks. [MAKS_FONT_HARGA]), barcode disembunyikan. */
    fun harga(size: LabelSize): LabelLayoutSettings {
        // Starts from the size's defaults so name, code and store fonts stay scaled to that label;
        // only the listed fields change.
        val dasar = LabelLayoutSettings.defaultFor(size)
        return dasar.copy(
            showName = true,
            showCode = true,
            showBarcode = false,
            autoToko = true, baris1Toko = true,
            priceFontSize = (dasar.priceFontSize + 8).coerceAtMost(MAKS_FONT_HARGA),
            priceDecimals = 4, preferPromoPrice = true
        )
    }

    /** Gondola · Harga untuk label custom dengan tinggi [heightMm] mm. */
    fun hargaCustom(heightMm: Int): LabelLayoutSettings {
        // Same overrides as the preset version, but based on the custom-height default, so the two
        // must be edited together.
        val dasar = LabelLayoutSettings.defaultForCustom(heightMm)
        return dasar.copy(
            showName = true,
            showCode = true,
            showBarcode = false,
            autoToko = true, baris1Toko = true,
            priceFontSize = (dasar.priceFontSize + 8).coerceAtMost(MAKS_FONT_HARGA),
            priceDecimals = 4, preferPromoPrice = true
        )
    }

    /** Gondola · Barcode: barcode ditampilkan, sisanya mengikuti layout default. */
    fun barcode(size: LabelSize): LabelLayoutSettings {
        // Price font and decimals are left at the size default here; only visibility and store
        // flags change.
        val dasar = LabelLayoutSettings.defaultFor(size)
        return dasar.copy(
            showBarcode = true,
            autoToko = true, baris1Toko = true,
            preferPromoPrice = true
        )
    }

    /** Gondola · Barcode untuk label custom dengan tinggi [heightMm] mm. */
    fun barcodeCustom(heightMm: Int): LabelLayoutSettings {
        val dasar = LabelLayoutSettings.defaultForCustom(heightMm)
        return dasar.copy(
            showBarcode = true,
            autoToko = true, baris1Toko = true,
            preferPromoPrice = true
        )
    }
}
