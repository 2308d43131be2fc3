/*
 * Wraps a key-value Settings store as the app's typed preference layer, with most accessors tied
 * to one fixed string key holding a String, Boolean, Double, Int, Long or encoded layout object.
 * Writes go through setItem, setBooleanItem or setDecimalItem, and reads go through getItem,
 * getBooleanItem or getDecimalItem. When the store's typed call throws, these helpers fall back to
 * string storage, so a value can be written in either form and still read back. Many getters give
 * a default when the key is absent or does not parse, and some accessors share a key, such as
 * PrinterType. clearAll removes a fixed key list, while label layouts live under keys built from a
 * size key.
 */
package snr.keikopos.data

import com.russhwolf.settings.Settings
import snr.keikopos.getSettings
import snr.keikopos.hardware.LabelLayoutSettings
import snr.keikopos.hardware.LabelSize
import snr.keikopos.hardware.PriceLabelLayoutSettings
import snr.keikopos.services.BaseUrl

/**
 * The store defaults to whatever getSettings() returns, and passing another Settings runs every
 * accessor below against that store instead. The instance holds no cached values, so each getter
 * reads the store again and sees writes made through any other instance over the same store.
 */
class AppSettingService(
    private val settings: Settings = getSettings()
) {
    companion object {
        /**
         * Default footer text returned by getNotaTitipFooter when nota_titip_footer has never been
         * set or has been removed.
         */
        const val DEFAULT_NOTA_TITIP_FOOTER = "Barang titipan tetap milik Toko sampai ada serah terima kembali. Mohon periksa jumlah & kondisi saat menerima."
    }

    /**
     * A null value deletes the key rather than storing anything. Getters that use the ?: operator
     * then fall back to their default, for example getPrinterWidth() returns 58 after
     * setItem("printer_width", null).
     */
    fun setItem(key: String, value: String?) {
        if (value == null) settings.remove(key) else settings.putString(key, value)
    }

    /**
     * The first attempt uses getStringOrNull. If it throws, the catch reads with getString and a
     * sentinel default, then turns the sentinel back into null so callers still see null for a
     * missing key.
     */
    fun getItem(key: String): String? = try {
        settings.getStringOrNull(key)
    } catch (_: Throwable) {
        val marker = "__KEIKO_POS__NULL__MARKER__"
        val v = settings.getString(key, marker)
        // Only a stored value exactly equal to the sentinel is misread as absent on this fallback
        // path.
        if (v == marker) null else v
    }

    /**
     * If the typed put throws, the flag is stored as the string "true" or "false". getBooleanItem
     * can read that form back through its own fallback.
     */
    fun setBooleanItem(key: String, value: Boolean) {
        try {
            settings.putBoolean(key, value)
        } catch (_: Throwable) {
            setItem(key, value.toString())
        }
    }

    /**
     * If the typed read throws, for example because the value was saved as a string by a fallback
     * write, the string is compared to "true" case-insensitively. So "TRUE" gives true, "yes"
     * gives false, and an absent key gives defaultValue.
     */
    fun getBooleanItem(key: String, defaultValue: Boolean = false): Boolean = try {
        settings.getBoolean(key, defaultValue)
    } catch (_: Throwable) {
        getItem(key)?.equals("true", ignoreCase = true) ?: defaultValue
    }

    /**
     * If the typed put throws, the value is kept as Double.toString text, such as "1500.0", which
     * getDecimalItem's fallback can parse again.
     */
    fun setDecimalItem(key: String, value: Double) {
        try {
            settings.putDouble(key, value)
        } catch (_: Throwable) {
            setItem(key, value.toString())
        }
    }

    /**
     * The typed getDouble is tried first. On a throw, the string form is mapped so that "true"
     * becomes 1.0, "false" becomes 0.0 and "12.5" becomes 12.5. Text that does not parse, such as
     * "abc", or a missing key gives defaultValue.
     */
    fun getDecimalItem(key: String, defaultValue: Double = 0.0): Double = try {
        settings.getDouble(key, defaultValue)
    } catch (_: Throwable) {
        getItem(key)?.let {
            if (it.equals("true", ignoreCase = true)) 1.0
            else if (it.equals("false", ignoreCase = true)) 0.0
            else it.toDoubleOrNull()
        } ?: defaultValue
    }

    /**
     * Unlike setItem(key, null), this call has no try/catch, so a store error reaches the caller.
     */
    fun removeItem(key: String) {
        settings.remove(key)
    }

    /**
     * Removes only the keys named here, and any other key written by this class stays after the
     * call. A new setting that must be cleared has to be added to this list.
     */
    fun clearAll() {
        val keys = listOf(
            "UID",
            "userId",
            "user_name",
            "level",
            "muEmail",
            "muPassword",
            "muRegistered",
            "muExpired",
            "muType",
            "naPer",
            "isRememberMeMaster",
            "rememberedUserName",
            "rememberedPassword",
            "isRememberMeUser",
            "keiko_token",
            "theme_option",
            "primary_color",
            "style_variant",
            "layout_mode",
            "Terminal_ID",
            "Lokasi",
            "PrinterType",
            "printer_width",
            "FakturPrinterType",
            "faktur_cpl",
            "nota_titip_printer",
            "nota_titip_footer",
            "pph23_rate",
            "BarcodePrinterType",
            "barcode_printer_width",
            "ManualPrice",
            "AutoQty",
            "AutoSatuan",
            "AutoDisc",
            "BukaMalam",
            "PrinterSupportRaw",
            "PrinterSupportBitmap",
            "PrinterSupportAutocut",
            "pulsaUpsell",
            "postpaidUpsell",
            "plnUpsell",
            "etollUpsell",
            "dataUpsell",
            "gameUpsell",
            "voucherUpsell",
            "pgnUpsell",
            "emeteraiUpsell",
            "otherUpsell",
            "iak_phone",
            "iak_api_key",
            "ppob_server_alamat",
            "ppob_server_kode_agen",
            "ppob_server_kode_akses",
            "ppob_server_terverifikasi",
            "ppob_server_ref_urut",
            "ppob_server_token_klaim",
            "ppob_server_email",
            "ppob_expanded",
            "customer_info_expanded",
            "store_name",
            "store_address",
            "store_phone",
            "store_npwp",
            "operation_mode",
            "local_server_ip",
            "cloud_server_url",
            "kredit_nota_title",
            "enable_debug_log"
        )
        // Each removal is wrapped separately, so one failing key does not stop the rest from being
        // removed.
        keys.forEach { key -> try { settings.remove(key) } catch (_: Throwable) {} }
    }

    /**
     * True only when both muEmail and muPassword exist and are non-empty. A whitespace-only value
     * still counts as present, since isNotEmpty does not trim.
     */
    fun hasMasterLogin(): Boolean {
        return getItem("muEmail")?.isNotEmpty() == true && getItem("muPassword")?.isNotEmpty() == true
    }

    /**
     * Only the two credential keys are removed. muType, muExpired and the other master fields are
     * left as they are.
     */
    fun clearMasterLogin() {
        removeItem("muEmail")
        removeItem("muPassword")
    }

    fun getUid(): String? = getItem("UID")
    fun setUid(uid: String) = setItem("UID", uid)

    fun getLokasi(): String? = getItem("Lokasi")
    fun setLokasi(lokasi: String) = setItem("Lokasi", lokasi)

    fun getUserName(): String? = getItem("user_name")
    fun setUserName(name: String) = setItem("user_name", name)

    fun getUserId(): String? = getItem("userId")
    fun setUserId(userId: String) = setItem("userId", userId)

    fun getLevel(): String? = getItem("level")
    fun setLevel(level: String) = setItem("level", level)

    /**
     * Falls back to "K1" when Terminal_ID is absent, so callers never receive null. The matching
     * setter is setTerminalId further down.
     */
    fun getTerminalId(): String = getItem("Terminal_ID") ?: "K1"

    fun getMuEmail(): String? = getItem("muEmail")
    fun setMuEmail(email: String) = setItem("muEmail", email)

    fun getMuPassword(): String? = getItem("muPassword")
    fun setMuPassword(password: String) = setItem("muPassword", password)

    fun getMuRegistered(): String? = getItem("muRegistered")
    fun setMuRegistered(key: String) = setItem("muRegistered", key)

    fun getMuExpired(): String? = getItem("muExpired")
    fun setMuExpired(key: String) = setItem("muExpired", key)

    fun getMuType(): String? = getItem("muType")
    fun setMuType(key: String) = setItem("muType", key)

    fun getNaper(): String? = getItem("naPer")
    fun setNaper(key: String) = setItem("naPer", key)

    fun isRememberMeMaster(): Boolean = getBooleanItem("isRememberMeMaster")
    fun setRememberMeMaster(value: Boolean) = setBooleanItem("isRememberMeMaster", value)

    fun isRememberMeUser(): Boolean = getBooleanItem("isRememberMeUser")
    fun setRememberMeUser(value: Boolean) = setBooleanItem("isRememberMeUser", value)

    fun getRememberedUserName(): String? = getItem("rememberedUserName")
    /**
     * Always stores the name as given. Passing null is not possible through this setter, so
     * clearing goes through removeItem.
     */
    fun setRememberedUserName(name: String) {
        setItem("rememberedUserName", name)
    }

    fun getRememberedPassword(): String? = getItem("rememberedPassword")
    fun setRememberedPassword(pw: String) {
        setItem("rememberedPassword", pw)
    }

    fun getKeikoToken(): String? = getItem("keiko_token")
    fun setKeikoToken(token: String) = setItem("keiko_token", token)

    fun getThemeOption(): String? = getItem("theme_option")
    fun setThemeOption(option: String) = setItem("theme_option", option)

    fun setTerminalId(terminalId: String) = setItem("Terminal_ID", terminalId)

    fun getPrinterType(): String? = getItem("PrinterType")
    fun setPrinterType(type: String) = setItem("PrinterType", type)

    // Kitchen Printer untuk cetak kitchen ticket
    fun getKitchenPrinterName(): String = getItem("KitchenPrinterName") ?: ""
    fun setKitchenPrinterName(value: String) = setItem("KitchenPrinterName", value)

    /**
     * Reads the BarcodePrinterType key, the same key that clearAll removes.
     */
    fun getBarcodePrinterName(): String? = getItem("BarcodePrinterType")
    fun setBarcodePrinterName(name: String) = setItem("BarcodePrinterType", name)


    /** Nama printer yang dipilih khusus untuk cetak label/barcode (kosong = belum dipilih). */
    fun getPriceLabelPrinter(): String =
        getItem("price_label_printer")?.trim().orEmpty()
    /**
     * Trims before storing, and the getter trims again, so "  P1 " is stored and returned as "P1".
     */
    fun setPriceLabelPrinter(name: String) = setItem("price_label_printer", name.trim())

    /** Lebar kertas label printer untuk cetak label/barcode (nilai di bawah 70 dianggap 58, default 58). */
    fun getPriceLabelPaperMm(): Int =
        getItem("price_label_paper_mm")
            ?.toIntOrNull()
            ?.takeIf { it >= 70 }
            ?: 58
    /**
     * Any Int is stored as is, and the range rule is applied only when the value is read.
     */
    fun setPriceLabelPaperMm(mm: Int) = setItem("price_label_paper_mm", mm.toString())

    /** Metode cetak label harga, default "ESC_POS". */
    fun getPriceLabelPrintMethod(): String = getItem("price_label_print_method") ?: "ESC_POS"
    fun setPriceLabelPrintMethod(v: String) = setItem("price_label_print_method", v)

    /** Layout label harga per-elemen. */
    fun getPriceLabelLayout(): PriceLabelLayoutSettings =
        getItem("price_label_layout")?.let { PriceLabelLayoutSettings.decode(it) }
            ?: PriceLabelLayoutSettings()
    fun setPriceLabelLayout(v: PriceLabelLayoutSettings) =
        setItem("price_label_layout", PriceLabelLayoutSettings.encode(v))

    /** Ukuran cetak label harga untuk metode gambar (kosong = belum dipilih). */
    fun getPriceLabelImageSize(): String = getItem("price_label_image_size") ?: ""
    fun setPriceLabelImageSize(sizeKey: String) =
        setItem("price_label_image_size", sizeKey)

    /** Layout posisi/ukuran elemen label harga-barcode per ukuran cetak. Null = belum diatur. */
    fun getPriceLabelImageLayout(sizeKey: String): LabelLayoutSettings? =
        getItem("price_label_image_layout_$sizeKey")?.let { LabelLayoutSettings.decode(it) }
    fun setPriceLabelImageLayout(sizeKey: String, layout: LabelLayoutSettings) =
        setItem("price_label_image_layout_$sizeKey", LabelLayoutSettings.encode(layout))
    // POS/Transaction Settings
    fun isManualPrice(): Boolean = getBooleanItem("ManualPrice")
    fun setManualPrice(enabled: Boolean) = setBooleanItem("ManualPrice", enabled)

    fun isSellBelowLowest(): Boolean = getBooleanItem("SellBelowLowest")
    fun setSellBelowLowest(enabled: Boolean) = setBooleanItem("SellBelowLowest", enabled)

    /**
     * Defaults to "IZINKAN" when never set, and the stored string is returned unchecked.
     */
    fun getJualStokKosong(): String = getItem("JualStokKosong") ?: "IZINKAN"
    fun setJualStokKosong(value: String) = setItem("JualStokKosong", value)

    fun isFlexiblePrice(): Boolean = getBooleanItem("FlexiblePrice")
    fun setFlexiblePrice(enabled: Boolean) = setBooleanItem("FlexiblePrice", enabled)

    fun isAutoQty(): Boolean = getBooleanItem("AutoQty")
    fun setAutoQty(enabled: Boolean) = setBooleanItem("AutoQty", enabled)

    fun isAutoSatuan(): Boolean = getBooleanItem("AutoSatuan")
    fun setAutoSatuan(enabled: Boolean) = setBooleanItem("AutoSatuan", enabled)

    fun isAutoDisc(): Boolean = getBooleanItem("AutoDisc")
    fun setAutoDisc(enabled: Boolean) = setBooleanItem("AutoDisc", enabled)

    fun isBukaMalam(): Boolean = getBooleanItem("BukaMalam")
    fun setBukaMalam(enabled: Boolean) = setBooleanItem("BukaMalam", enabled)

    // Printer Settings
    fun isPrinterSupportRaw(): Boolean = getBooleanItem("PrinterSupportRaw", true)
    fun setPrinterSupportRaw(enabled: Boolean) = setBooleanItem("PrinterSupportRaw", enabled)

    fun isPrinterSupportBitmap(): Boolean = getBooleanItem("PrinterSupportBitmap")
    fun setPrinterSupportBitmap(enabled: Boolean) = setBooleanItem("PrinterSupportBitmap", enabled)

    /**
     * Read and written as plain "true"/"false" strings through getItem and setItem, not through
     * the Boolean helpers. The getter and setter must change together if the storage form changes.
     */
    fun isPrinterSupportAutocut(): Boolean = getItem("PrinterSupportAutocut")?.equals("true", ignoreCase = true) ?: false
    fun setPrinterSupportAutocut(enabled: Boolean) = setItem("PrinterSupportAutocut", enabled.toString())

    // PPOB Upsell Settings
    fun getPulsaUpsell(): Double = getDecimalItem("pulsaUpsell")
    fun setPulsaUpsell(value: Double) = setDecimalItem("pulsaUpsell", value)

    fun getPostpaidUpsell(): Double = getDecimalItem("postpaidUpsell")
    fun setPostpaidUpsell(value: Double) = setDecimalItem("postpaidUpsell", value)

    fun getPlnUpsell(): Double = getDecimalItem("plnUpsell")
    fun setPlnUpsell(value: Double) = setDecimalItem("plnUpsell", value)

    fun getEtollUpsell(): Double = getDecimalItem("etollUpsell")
    fun setEtollUpsell(value: Double) = setDecimalItem("etollUpsell", value)

    fun getDataUpsell(): Double = getDecimalItem("dataUpsell")
    fun setDataUpsell(value: Double) = setDecimalItem("dataUpsell", value)

    fun getGameUpsell(): Double = getDecimalItem("gameUpsell")
    fun setGameUpsell(value: Double) = setDecimalItem("gameUpsell", value)

    fun getVoucherUpsell(): Double = getDecimalItem("voucherUpsell")
    fun setVoucherUpsell(value: Double) = setDecimalItem("voucherUpsell", value)

    fun getPgnUpsell(): Double = getDecimalItem("pgnUpsell")
    fun setPgnUpsell(value: Double) = setDecimalItem("pgnUpsell", value)

    fun getEmeteraiUpsell(): Double = getDecimalItem("emeteraiUpsell")
    fun setEmeteraiUpsell(value: Double) = setDecimalItem("emeteraiUpsell", value)

    fun getOtherUpsell(): Double = getDecimalItem("otherUpsell")
    fun setOtherUpsell(value: Double) = setDecimalItem("otherUpsell", value)

    // IAK Settings
    fun getIakPhone(): String? = getItem("iak_phone")
    fun setIakPhone(phone: String) = setItem("iak_phone", phone)

    fun getIakApiKey(): String? = getItem("iak_api_key")
    fun setIakApiKey(key: String) = setItem("iak_api_key", key)

    // PPOB Server Settings
    fun getAlamatPpob(): String? = getItem("ppob_server_alamat")
    fun setAlamatPpob(alamat: String) = setItem("ppob_server_alamat", alamat)

    fun getKodeAgenPpob(): String? = getItem("ppob_server_kode_agen")
    fun setKodeAgenPpob(kode: String) = setItem("ppob_server_kode_agen", kode)

    fun getKodeAksesPpob(): String? = getItem("ppob_server_kode_akses")
    fun setKodeAksesPpob(kode: String) = setItem("ppob_server_kode_akses", kode)

    fun isPpobTerverifikasi(): Boolean = getBooleanItem("ppob_server_terverifikasi")
    fun setPpobTerverifikasi(value: Boolean) = setBooleanItem("ppob_server_terverifikasi", value)

    /**
     * Stored as decimal text. An absent key or text such as "12a" gives 0L, and "42" gives 42.
     */
    fun getRefUrutPpob(): Long = getItem("ppob_server_ref_urut")?.toLongOrNull() ?: 0L
    fun setRefUrutPpob(value: Long) = setItem("ppob_server_ref_urut", value.toString())

    fun getTokenKlaimPpob(): String? = getItem("ppob_server_token_klaim")
    fun setTokenKlaimPpob(token: String) = setItem("ppob_server_token_klaim", token)

    fun getEmailPpob(): String? = getItem("ppob_server_email")
    fun setEmailPpob(email: String) = setItem("ppob_server_email", email)

    // =========================================================================
    // PRINT SETTINGS
    // =========================================================================

    fun getStoreName(): String = getItem("store_name") ?: getNaper() ?: "KEIKO POS"
    fun setStoreName(value: String) = setItem("store_name", value)

    fun getStoreAddress(): String = getItem("store_address") ?: ""
    fun setStoreAddress(value: String) = setItem("store_address", value)

    fun getStorePhone(): String = getItem("store_phone") ?: ""
    fun setStorePhone(value: String) = setItem("store_phone", value)

    fun getStoreNpwp(): String = getItem("store_npwp") ?: ""
    fun setStoreNpwp(value: String) = setItem("store_npwp", value)

    // Alias untuk PrinterType
    fun getPrinterName(): String = getItem("PrinterType") ?: ""
    fun setPrinterName(value: String) = setItem("PrinterType", value)

    /**
     * Unset or non-numeric text gives 58, and any stored Int, including 0 or negative, is returned
     * unchanged.
     */
    fun getPrinterWidth(): Int = getItem("printer_width")?.toIntOrNull() ?: 58
    fun setPrinterWidth(value: Int) = setItem("printer_width", value.toString())

    // Nama printer khusus nota faktur. Kosong = pakai printer utama.
    fun getFakturPrinterName(): String = getItem("FakturPrinterType") ?: ""
    fun setFakturPrinterName(value: String) = setItem("FakturPrinterType", value)

    /** Nama printer faktur efektif (khusus bila diisi, jika tidak kembali ke printer utama). */
    fun getEffectiveFakturPrinterName(): String =
        getFakturPrinterName().takeIf { it.isNotBlank() && !it.equals("none", ignoreCase = true) }
            ?: getPrinterName()

    // Karakter per baris khusus faktur, default 84 (terpisah dari printer_width).
    fun getFakturCpl(): Int = getItem("faktur_cpl")?.toIntOrNull() ?: 84
    fun setFakturCpl(value: Int) = setItem("faktur_cpl", value.toString())

    // Printer nota titip, default "POS"
    fun getNotaTitipPrinter(): String = getItem("nota_titip_printer") ?: "POS"
    fun setNotaTitipPrinter(value: String) = setItem("nota_titip_printer", value)

    // Bentuk cetak Surat Pesanan, default kosong.
    fun getSuratPesananFormat(): String = getItem("surat_pesanan_format") ?: ""
    fun setSuratPesananFormat(value: String) = setItem("surat_pesanan_format", value)

    fun getNotaTitipFooter(): String = getItem("nota_titip_footer") ?: DEFAULT_NOTA_TITIP_FOOTER
    fun setNotaTitipFooter(value: String) = setItem("nota_titip_footer", value)

    /**
     * A comma is read as a decimal point, so "2,5" gives 2.5. An absent or unparsable value gives
     * 2.0, and the setter always writes with a dot.
     */
    fun getPph23Rate(): Double = getItem("pph23_rate")?.replace(",", ".")?.toDoubleOrNull() ?: 2.0
    fun setPph23Rate(value: Double) = setItem("pph23_rate", value.toString())

    fun getBarcodePrinterWidth(): Int = getItem("barcode_printer_width")?.toIntOrNull() ?: 58
    fun setBarcodePrinterWidth(value: Int) = setItem("barcode_printer_width", value.toString())

    // Ukuran cetak label barcode/harga (lihat [LabelSize]).
    fun getBarcodeLabelSize(): String = getItem("barcode_label_size") ?: LabelSize.DEFAULT.label
    fun setBarcodeLabelSize(value: String) = setItem("barcode_label_size", value)

    // Layout label barcode/harga (posisi/ukuran tiap elemen) per ukuran cetak.
    fun getBarcodeLayout(sizeKey: String): LabelLayoutSettings? =
        getItem("barcode_layout_$sizeKey")?.let { LabelLayoutSettings.decode(it) }
    fun setBarcodeLayout(sizeKey: String, layout: LabelLayoutSettings) =
        setItem("barcode_layout_$sizeKey", LabelLayoutSettings.encode(layout))

    // Mode cetak printer thermal barcode, default "TSPL".
    fun getBarcodePrinterMode(): String = getItem("barcode_printer_mode") ?: "TSPL"
    fun setBarcodePrinterMode(value: String) = setItem("barcode_printer_mode", value)

    // Celah (gap) antar label pada roll barcode thermal, dalam mm.
    fun getBarcodeLabelGapMm(): Double =
        getItem("barcode_label_gap_mm")?.replace(',', '.')?.toDoubleOrNull() ?: 2.0
    fun setBarcodeLabelGapMm(value: Double) = setItem("barcode_label_gap_mm", value.toString())

    // =========================================================================
    // OPERATION MODE SETTINGS
    // =========================================================================

    fun getOperationMode(): String = getItem("operation_mode") ?: "CLOUD_VPS"
    fun setOperationMode(mode: String) = setItem("operation_mode", mode)

    fun getLocalServerIp(): String = getItem("local_server_ip") ?: ""
    fun setLocalServerIp(ip: String) = setItem("local_server_ip", ip)

    /**
     * Falls back to BaseUrl.BASE_URL whenever cloud_server_url has not been set or was removed.
     */
    fun getCloudServerUrl(): String = getItem("cloud_server_url") ?: BaseUrl.BASE_URL
    fun setCloudServerUrl(url: String) = setItem("cloud_server_url", url)

    // Device ID untuk device ini
    fun getDeviceId(): String = getItem("device_id") ?: ""
    fun setDeviceId(id: String) = setItem("device_id", id)

    // Format layout struk, default "POS"
    fun getReceiptFormat(): String = getItem("receipt_format") ?: "POS"
    fun setReceiptFormat(value: String) = setItem("receipt_format", value)

    // Karakter per baris (CPL/Lebar struk)
    fun getMediumCpl(): Int = getItem("medium_cpl")?.toIntOrNull() ?: 84
    fun setMediumCpl(value: Int) = setItem("medium_cpl", value.toString())

    fun getMediumLenNama(): Int = getItem("medium_len_nama")?.toIntOrNull() ?: 30
    fun setMediumLenNama(value: Int) = setItem("medium_len_nama", value.toString())

    fun getMediumIpp(): Int = getItem("medium_ipp")?.toIntOrNull() ?: 10
    fun setMediumIpp(value: Int) = setItem("medium_ipp", value.toString())

    fun getMediumLf(): Int = getItem("medium_lf")?.toIntOrNull() ?: 3
    fun setMediumLf(value: Int) = setItem("medium_lf", value.toString())

    // LF khusus thermal POS
    fun getPosLf(): Int = getItem("pos_lf")?.toIntOrNull() ?: 3
    fun setPosLf(value: Int) = setItem("pos_lf", value.toString())

    /**
     * The wartel layout defaults (54 characters per line, 24 for names, 15 items, 3 line feeds)
     * differ from the medium defaults, and each value has its own key.
     */
    fun getWartelCpl(): Int = getItem("wartel_cpl")?.toIntOrNull() ?: 54
    fun setWartelCpl(value: Int) = setItem("wartel_cpl", value.toString())

    fun getWartelLenNama(): Int = getItem("wartel_len_nama")?.toIntOrNull() ?: 24
    fun setWartelLenNama(value: Int) = setItem("wartel_len_nama", value.toString())

    fun getWartelIpp(): Int = getItem("wartel_ipp")?.toIntOrNull() ?: 15
    fun setWartelIpp(value: Int) = setItem("wartel_ipp", value.toString())

    fun getWartelLf(): Int = getItem("wartel_lf")?.toIntOrNull() ?: 3
    fun setWartelLf(value: Int) = setItem("wartel_lf", value.toString())

    fun getKitchenLf(): Int = getItem("kitchen_lf")?.toIntOrNull() ?: 3
    fun setKitchenLf(value: Int) = setItem("kitchen_lf", value.toString())

    // LF Khusus Etiket
    fun getEtiketLf(): Int = getItem("etiket_lf")?.toIntOrNull() ?: 2
    fun setEtiketLf(value: Int) = setItem("etiket_lf", value.toString())

    // Promo Text
    fun getPromoText(): String = getItem("promo_text") ?: ""
    fun setPromoText(value: String) = setItem("promo_text", value)

    // Judul nota kredit retur, default kosong.
    fun getKreditNotaTitle(): String = getItem("kredit_nota_title") ?: ""
    fun setKreditNotaTitle(value: String) = setItem("kredit_nota_title", value)
}
