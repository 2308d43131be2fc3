/*
 * Keeps the logged-in session and every app, device and printer setting in memory, and mirrors
 * them to the key/value store behind AppSettingService and to Room tables. The backing fields live
 * in the companion, so every SessionManager instance reads and writes the same values. Some fields
 * get a first value when the companion loads; refreshLocalData then reads every key again,
 * resolves the access level against Room and loads the active company row. Each property setter
 * updates memory right away and queues the write through saveAsync, so a getter already returns
 * the new value before it is stored. The Room methods replace or upsert master data pulled from a
 * server, and clear and softLogout reset both stores.
 */
package snr.keikopos.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.DesktopDensity
import snr.keikopos.global.ResponsiveContract
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.models.ReceiptFormat
import snr.keikopos.models.UsersModel

/**
 * SessionManager — menyimpan sesi login user di RAM, lalu menyimpan perubahan secara async
 * lewat AppSettingService.
 *
 *  - refreshLocalData() membaca semua KEY/VAL setting ke RAM.
 *  - Getter property membaca nilai dari RAM; setter menyimpan ke RAM lalu saveAsync(KEY, VAL).
 *  - Nilai sesi disimpan di companion object, jadi dipakai bersama oleh semua instance.
 *
 * State non-property (objek Room, bukan key-value primitif):
 *   - currentPerusahaan (PerusahaanEntity?)
 *   - currentHakAkses   (HakAksesEntity?)
 */
class SessionManager {

    /**
     * All reads and writes of settings in this class go through this one service. It is declared
     * before _hardwareId, whose initializer calls getSetting, so it is already set when that
     * initializer runs.
     */
    internal val appSetting = AppSettingService()

    // ------------------------------------------------------------------------
    // currentHakAkses + muatUlangSesiDariDb
    // ------------------------------------------------------------------------

    var currentHakAkses by mutableStateOf<HakAksesEntity?>(null)

    /**
     * Resolves currentHakAkses from the saved level. A null, empty or blank level clears it
     * without touching Room. Otherwise it is the first stored entry whose level matches exactly,
     * or null when none matches.
     */
    suspend fun muatUlangSesiDariDb() {
        if (_level.isNullOrBlank()) {
            currentHakAkses = null
            return
        }
        // Loads every access entry and filters in memory, so the lookup costs a full table read. A
        // level of "kasir" with no "kasir" row leaves currentHakAkses null.
        currentHakAkses = DatabaseHelper.database.hakAksesDao()
            .getAllHakAkses()
            .find { it.level == _level }
    }

    // ------------------------------------------------------------------------
    // refreshLocalData  (baca ulang semua KEY setting ke RAM)
    // ------------------------------------------------------------------------

    suspend fun refreshLocalData() {
        // getSetting returns null for a missing key, so these identity fields stay null until a
        // login has saved them.
        _userId = getSetting("userId")
        _uid = getSetting("UID")
        _userName = getSetting("user_name")
        // The level must be loaded before muatUlangSesiDariDb runs, because that method matches
        // access rows against _level.
        _level = getSetting("level")
        muatUlangSesiDariDb()

        _muEmail = getSetting("muEmail")
        _muPassword = getSetting("muPassword")
        _muExpired = getSetting("muExpired")
        _muRegistered = getSetting("muRegistered")
        _muType = getSetting("muType")
        _muId = getSetting("muId")
        _muNama = getSetting("muNama")

        // The pattern != "false" makes the flag default to on: a missing key gives null !=
        // "false", so true. Only the exact string "false" turns it off.
        _isRememberMeMaster = getSetting("isRememberMeMaster") != "false"
        _rememberedUserName = getSetting("rememberedUserName")
        _rememberedPassword = getSetting("rememberedPassword")
        // The pattern == "true" makes the flag default to off: null or any text other than "true"
        // gives false.
        _isRememberMeUser = getSetting("isRememberMeUser") == "true"
        _keikoToken = getSetting("keiko_token")
        _jwtToken = getSetting("jwt_token")

        // Each fallback applies only when the key is missing, not when it holds an unexpected
        // value, so a stored "blue" theme is kept as it is.
        _themeOption = getSetting("theme_option") ?: "dark"
        _primaryColor = getSetting("primary_color") ?: "#4FC3F7"
        _styleVariant = getSetting("style_variant") ?: "glass"
        _layoutMode = getSetting("layout_mode") ?: "standar"
        // Text that does not parse, such as "abc", becomes null and falls back to 1f, and the
        // result then goes through normalisasiZoom like any stored number.
        _desktopZoom = ResponsiveContract.normalisasiZoom(
            getSetting("desktop_zoom")?.toFloatOrNull() ?: 1f
        )
        _desktopDensity = ResponsiveContract.normalisasiDensitas(
            getSetting("desktop_density")
        )
        // Pushes the freshly read density into DesktopDensity, the same step the desktopDensity
        // setter takes, so the two never disagree after a refresh.
        DesktopDensity.setNilai(_desktopDensity)
        _desktopSidebarExpanded = getSetting("desktop_sidebar_expanded") == "true"

        // The terminal and location fall back to "K1" and "TK" when missing. These are the same
        // values the companion starts with.
        _terminalId = getSetting("Terminal_ID") ?: "K1"
        _lokasi = getSetting("Lokasi") ?: "TK"
        _multiLokasi = getSetting("multi_lokasi") != "false"

        _printerName = getSetting("PrinterType") ?: "None"
        _barcodePrinterName = getSetting("BarcodePrinterType") ?: "None"
        _manualPrice = getSetting("ManualPrice") == "true"
        _sellBelowLowest = getSetting("SellBelowLowest") == "true"
        _jualStokKosong = getSetting("JualStokKosong") ?: "IZINKAN"
        _flexiblePrice = getSetting("FlexiblePrice") == "true"
        _wajibSalesOrder = getSetting("WajibSalesOrder") == "true"
        _multiSelect = getSetting("MultiSelect") == "true"
        // This value comes from the TampilkanStokSetting helper reading appSetting, not from a
        // direct getSetting call, so its default and source are set there.
        _tampilkanStokPencarian = TampilkanStokSetting.nilaiBerlaku(appSetting)
        // Whatever is stored, including null, passes through StokAwalStatus.normalisasi before it
        // reaches memory.
        _stokAwalStatus = StokAwalStatus.normalisasi(getSetting("StokAwalStatus"))
        _peringatanPiutang = getSetting("PeringatanPiutang") != "false"
        _autoQty = getSetting("AutoQty") != "false"
        _autoSatuan = getSetting("AutoSatuan") != "false"
        _autoDisc = getSetting("AutoDisc") != "false"
        _bukaMalam = getSetting("BukaMalam") == "true"
        _printerSupportRaw = getSetting("PrinterSupportRaw") != "false"
        _printerSupportBitmap = getSetting("PrinterSupportBitmap") == "true"
        _printerSupportAutocut = getSetting("PrinterSupportAutocut") == "true"

        // Upsell amounts are kept as strings exactly as stored; no number parsing happens here, so
        // callers must parse them.
        _pulsaUpsell = getSetting("pulsaUpsell") ?: "2000"
        _postpaidUpsell = getSetting("postpaidUpsell") ?: "2000"
        _plnUpsell = getSetting("plnUpsell") ?: "2500"
        _etollUpsell = getSetting("etollUpsell") ?: "3000"
        _dataUpsell = getSetting("dataUpsell") ?: "2000"
        _gameUpsell = getSetting("gameUpsell") ?: "2000"
        _voucherUpsell = getSetting("voucherUpsell") ?: "2000"
        _pgnUpsell = getSetting("pgnUpsell") ?: "2000"
        _emeteraiUpsell = getSetting("emeteraiUpsell") ?: "2000"
        _otherUpsell = getSetting("otherUpsell") ?: "10"

        _iakPhone = getSetting("iak_phone")
        _iakApiKey = getSetting("iak_api_key")
        // The four OCR values are read into locals first, so the check below can look at all of
        // them before any field is assigned.
        val ocrModel = getSetting("ocr_model")
        val ocrProviders = getSetting("ocr_providers")
        val ocrBaseUrl = getSetting("ocr_base_url")
        val ocrApiKey = getSetting("ocr_api_key")

        // Setting OCR lama yang masih menunjuk OpenCode/MiMo diganti total ke nilai bawaan.
        val pakaiMimoLama = listOf(ocrBaseUrl, ocrModel, ocrProviders).any(::isOpenCodeOrMimo)

        // When the check matches, the model, provider and base URL are replaced by the built-in
        // defaults and any stored value is ignored. Otherwise the stored value is used and the
        // default only fills a missing key.
        _ocrModel = if (pakaiMimoLama) "agnes/agnes-3.0-flash"
                    else ocrModel ?: "agnes/agnes-3.0-flash"
        _ocrProviders = if (pakaiMimoLama) "Agnes" else ocrProviders ?: "Agnes"
        _ocrBaseUrl = if (pakaiMimoLama) "https://ocr-gateway.example/v1/chat/completions"
                      else ocrBaseUrl ?: "https://ocr-gateway.example/v1/chat/completions"
        // A matching entry also drops the API key to null. These assignments write only the
        // backing fields, so the stored keys keep their old values until a setter saves new ones.
        _ocrApiKey = if (pakaiMimoLama) null else ocrApiKey

        // The store name, address, phone and NPWP default to empty strings rather than null, so
        // callers can print them without null checks.
        _storeName = getSetting("store_name") ?: ""
        _storeAddress = getSetting("store_address") ?: ""
        _storePhone = getSetting("store_phone") ?: ""
        _storeNpwp = getSetting("store_npwp") ?: ""

        // The widths and line count are kept as strings. "58" is used when printer_width or
        // barcode_printer_width is missing, and "84" when faktur_cpl is missing.
        _printerWidth = getSetting("printer_width") ?: "58"
        _printerFormat = getSetting("receipt_format") ?: "POS"
        _barcodePrinterWidth = getSetting("barcode_printer_width") ?: "58"
        _fakturPrinterName = getSetting("FakturPrinterType") ?: ""
        _fakturCpl = getSetting("faktur_cpl") ?: "84"
        _notaTitipPrinter = getSetting("nota_titip_printer") ?: "POS"
        _pph23Rate = getSetting("pph23_rate") ?: "2"

        _isPpobExpanded = getSetting("ppob_expanded") != "false"
        _isCustomerInfoExpanded = getSetting("customer_info_expanded") != "false"

        _supportCashDrawer = getSetting("support_cash_drawer") == "true"
        _cashDrawerOpenWithoutPrint = getSetting("cash_drawer_open_without_print") == "true"
        _supportPoleDisplay = getSetting("support_pole_display") == "true"
        _poleDisplayComPort = getSetting("pole_display_com_port") ?: ""
        _pointKonversi = PointKonversiSetting.nilaiBerlaku(appSetting)

        // A missing or unparseable limit becomes 0.0.
        _voidSupervisorLimit = getSetting("void_supervisor_limit")?.toDoubleOrNull() ?: 0.0

        // The connection mode and server address are reloaded here as well. softLogout resets them
        // in memory only, so this refresh brings back whatever is still stored.
        _operationMode = getSetting("operation_mode") ?: "CLOUD_VPS"
        _localServerIp = getSetting("local_server_ip") ?: ""
        _cloudServerUrl = getSetting("cloud_server_url") ?: "https://pos-server.example"
        _deviceId = getSetting("device_id") ?: ""

        // currentPerusahaan diambil dari Room DB
        _currentPerusahaan = DatabaseHelper.database.perusahaanDao().getPerusahaan()
    }

    // ------------------------------------------------------------------------
    // currentPerusahaan  (state dari Room, bukan key-value setting)
    // ------------------------------------------------------------------------

    val currentPerusahaan: PerusahaanEntity?
        get() = _currentPerusahaan

    /** Tipe usaha toko aktif, null bila belum ada perusahaan. */
    val tipeUsaha: String?
        get() = _currentPerusahaan?.tipeUsaha

    /**
     * Sets the in-memory company from a model without writing to Room; a null model clears it.
     * ppnVal and pointKonversi become 0.0 when null, pointKonversi lands in ticketCharge, and
     * rowVersion and synced are not passed.
     */
    fun applyCurrentPerusahaan(p: PerusahaanModel?) {
        _currentPerusahaan = p?.let {
            // The field mapping matches savePerusahaan except that rowVersion and synced are left
            // out, so a change to one mapping may need the same change in the other.
            PerusahaanEntity(
                id = it.id,
                naPer = it.naPer,
                npwp = it.npwp,
                deskripsi = it.deskripsi,
                alamat = it.alamat,
                tlp = it.tlp,
                promo = it.promo,
                pkp = it.pkp,
                ppnVal = it.ppnVal ?: 0.0,
                ticketCharge = it.pointKonversi ?: 0.0,
                resetFaktur = it.resetFaktur,
                tipeUsaha = it.tipeUsaha
            )
        }
    }

    // ------------------------------------------------------------------------
    // id  (KEY: "UID")
    // ------------------------------------------------------------------------

    var id: String?
        get() = _uid
        set(value) { _uid = value; saveAsync("UID", value) }

    // ------------------------------------------------------------------------
    // userId  (KEY: "userId")
    // ------------------------------------------------------------------------

    var userId: String?
        get() = _userId
        set(value) { _userId = value; saveAsync("userId", value) }

    // ------------------------------------------------------------------------
    // userName  (KEY: "user_name")
    // ------------------------------------------------------------------------

    var userName: String?
        get() = _userName
        set(value) { _userName = value; saveAsync("user_name", value) }

    // ------------------------------------------------------------------------
    // level  (KEY: "level")
    // ------------------------------------------------------------------------

    var level: String?
        get() = _level
        set(value) { _level = value; saveAsync("level", value) }

    // ------------------------------------------------------------------------
    // muEmail  (KEY: "muEmail")
    // ------------------------------------------------------------------------

    var muEmail: String?
        get() = _muEmail
        set(value) { _muEmail = value; saveAsync("muEmail", value) }

    // ------------------------------------------------------------------------
    // muPassword  (KEY: "muPassword")
    // ------------------------------------------------------------------------

    var muPassword: String?
        get() = _muPassword
        set(value) { _muPassword = value; saveAsync("muPassword", value) }

    // ------------------------------------------------------------------------
    // muExpired  (KEY: "muExpired")
    // ------------------------------------------------------------------------

    var muExpired: String?
        get() = _muExpired
        set(value) { _muExpired = value; saveAsync("muExpired", value) }

    // ------------------------------------------------------------------------
    // muRegistered  (KEY: "muRegistered")
    // ------------------------------------------------------------------------

    var muRegistered: String?
        get() = _muRegistered
        set(value) { _muRegistered = value; saveAsync("muRegistered", value) }

    // ------------------------------------------------------------------------
    // muType  (KEY: "muType")
    // ------------------------------------------------------------------------

    var muType: String?
        get() = _muType
        set(value) { _muType = value; saveAsync("muType", value) }

    // ------------------------------------------------------------------------
    // muNama  (KEY: "muNama")
    // ------------------------------------------------------------------------

    var muNama: String?
        get() = _muNama
        set(value) { _muNama = value; saveAsync("muNama", value) }

    // ------------------------------------------------------------------------
    // isRememberMeMaster  (KEY: "isRememberMeMaster")
    // ------------------------------------------------------------------------

    var isRememberMeMaster: Boolean
        get() = _isRememberMeMaster
        set(value) { _isRememberMeMaster = value; saveAsync("isRememberMeMaster", value.toString()) }

    // ------------------------------------------------------------------------
    // rememberedUserName  (KEY: "rememberedUserName")
    // ------------------------------------------------------------------------

    var rememberedUserName: String?
        get() = _rememberedUserName
        set(value) { _rememberedUserName = value; saveAsync("rememberedUserName", value) }

    // ------------------------------------------------------------------------
    // rememberedPassword  (KEY: "rememberedPassword")
    // ------------------------------------------------------------------------

    var rememberedPassword: String?
        get() = _rememberedPassword
        set(value) { _rememberedPassword = value; saveAsync("rememberedPassword", value) }

    // ------------------------------------------------------------------------
    // isRememberMeUser  (KEY: "isRememberMeUser")
    // ------------------------------------------------------------------------

    var isRememberMeUser: Boolean
        get() = _isRememberMeUser
        set(value) { _isRememberMeUser = value; saveAsync("isRememberMeUser", value.toString()) }

    // ------------------------------------------------------------------------
    // keikoToken  (KEY: "keiko_token")
    // ------------------------------------------------------------------------

    var keikoToken: String?
        get() = _keikoToken
        set(value) { _keikoToken = value; saveAsync("keiko_token", value) }

    // ------------------------------------------------------------------------
    // jwtToken  (KEY: "jwt_token")
    // ------------------------------------------------------------------------

    var jwtToken: String?
        get() = _jwtToken
        set(value) { _jwtToken = value; saveAsync("jwt_token", value) }

    // ------------------------------------------------------------------------
    // themeOption  (KEY: "theme_option")
    // ------------------------------------------------------------------------

    var themeOption: String
        get() = _themeOption
        set(value) { _themeOption = value; saveAsync("theme_option", value) }

    // ------------------------------------------------------------------------
    // primaryColor  (KEY: "primary_color")
    // ------------------------------------------------------------------------

    var primaryColor: String
        get() = _primaryColor
        set(value) { _primaryColor = value; saveAsync("primary_color", value) }

    // ------------------------------------------------------------------------
    // styleVariant  (KEY: "style_variant")
    // ------------------------------------------------------------------------

    var styleVariant: String
        get() = _styleVariant
        set(value) { _styleVariant = value; saveAsync("style_variant", value) }

    // ------------------------------------------------------------------------
    // layoutMode  (KEY: "layout_mode")
    // ------------------------------------------------------------------------

    var layoutMode: String
        get() = _layoutMode
        set(value) { _layoutMode = value; saveAsync("layout_mode", value) }

    // ------------------------------------------------------------------------
    // desktopZoom  (KEY: "desktop_zoom")
    // Nilai selalu dinormalisasi lewat ResponsiveContract.
    // ------------------------------------------------------------------------

    var desktopZoom: Float
        get() = _desktopZoom
        set(value) {
            // Both the stored value and the one kept in memory are the normalized zoom, so a later
            // refresh reads back exactly what the getter returned.
            val normal = ResponsiveContract.normalisasiZoom(value)
            _desktopZoom = normal
            saveAsync("desktop_zoom", normal.toString())
        }

    /**
     * Steps the zoom one notch up or down through zoomBerikutnya. Each call assigns through the
     * setter, so the result is normalized and saved like a direct assignment.
     */
    fun zoomNaik() { desktopZoom = ResponsiveContract.zoomBerikutnya(desktopZoom, 1) }
    fun zoomTurun() { desktopZoom = ResponsiveContract.zoomBerikutnya(desktopZoom, -1) }
    /**
     * Goes through the setter as well, so 1f is normalized and written to desktop_zoom.
     */
    fun zoomReset() { desktopZoom = 1f }

    // ------------------------------------------------------------------------
    // desktopDensity  (KEY: "desktop_density")
    // Nilai selalu dinormalisasi lewat ResponsiveContract.
    // ------------------------------------------------------------------------

    var desktopDensity: String
        get() = _desktopDensity
        set(value) {
            // Normalizes first, then updates memory, the global DesktopDensity and storage with
            // that same value, keeping all three in step.
            val normal = ResponsiveContract.normalisasiDensitas(value)
            _desktopDensity = normal
            DesktopDensity.setNilai(normal)
            saveAsync("desktop_density", normal)
        }

    // ------------------------------------------------------------------------
    // desktopSidebarExpanded  (KEY: "desktop_sidebar_expanded")
    // ------------------------------------------------------------------------

    var desktopSidebarExpanded: Boolean
        get() = _desktopSidebarExpanded
        set(value) { _desktopSidebarExpanded = value; saveAsync("desktop_sidebar_expanded", value.toString()) }

    // ------------------------------------------------------------------------
    // terminalId  (KEY: "Terminal_ID")
    // ------------------------------------------------------------------------

    var terminalId: String
        get() = _terminalId
        set(value) { _terminalId = value; saveAsync("Terminal_ID", value) }

    // ------------------------------------------------------------------------
    // lokasi  (KEY: "Lokasi")
    // ------------------------------------------------------------------------

    var lokasi: String
        get() = _lokasi
        set(value) { _lokasi = value; saveAsync("Lokasi", value) }

    // ------------------------------------------------------------------------
    // multiLokasi  (KEY: "multi_lokasi")
    // ------------------------------------------------------------------------

    var multiLokasi: Boolean
        get() = _multiLokasi
        set(value) { _multiLokasi = value; saveAsync("multi_lokasi", value.toString()) }

    // ------------------------------------------------------------------------
    // printerName  (KEY: "PrinterType")
    // ------------------------------------------------------------------------

    var printerName: String
        get() = _printerName
        set(value) { _printerName = value; saveAsync("PrinterType", value) }

    // ------------------------------------------------------------------------
    // printerFormat  (KEY: "receipt_format" → simpan sebagai String)
    // ------------------------------------------------------------------------

    var printerFormat: ReceiptFormat
        get() = try { ReceiptFormat.valueOf(_printerFormat) } catch (_: Exception) { ReceiptFormat.POS }
        set(value) { _printerFormat = value.name; saveAsync("receipt_format", value.name) }

    // ------------------------------------------------------------------------
    // barcodePrinterName  (KEY: "BarcodePrinterType")
    // ------------------------------------------------------------------------

    var barcodePrinterName: String
        get() = _barcodePrinterName
        set(value) { _barcodePrinterName = value; saveAsync("BarcodePrinterType", value) }

    // ------------------------------------------------------------------------
    // printerWidth  (KEY: "printer_width")
    // ------------------------------------------------------------------------

    var printerWidth: String
        get() = _printerWidth
        set(value) { _printerWidth = value; saveAsync("printer_width", value) }

    // ------------------------------------------------------------------------
    // barcodePrinterWidth  (KEY: "barcode_printer_width")
    // ------------------------------------------------------------------------

    var barcodePrinterWidth: String
        get() = _barcodePrinterWidth
        set(value) { _barcodePrinterWidth = value; saveAsync("barcode_printer_width", value) }

    // ------------------------------------------------------------------------
    // fakturPrinterName  (KEY: "FakturPrinterType")
    // ------------------------------------------------------------------------

    var fakturPrinterName: String
        get() = _fakturPrinterName
        set(value) { _fakturPrinterName = value; saveAsync("FakturPrinterType", value) }

    // ------------------------------------------------------------------------
    // fakturCpl  (KEY: "faktur_cpl")
    // ------------------------------------------------------------------------

    var fakturCpl: String
        get() = _fakturCpl
        set(value) { _fakturCpl = value; saveAsync("faktur_cpl", value) }

    // ------------------------------------------------------------------------
    // notaTitipPrinter  (KEY: "nota_titip_printer")
    // ------------------------------------------------------------------------

    var notaTitipPrinter: String
        get() = _notaTitipPrinter
        set(value) { _notaTitipPrinter = value; saveAsync("nota_titip_printer", value) }

    // ------------------------------------------------------------------------
    // pph23Rate  (KEY: "pph23_rate")
    // ------------------------------------------------------------------------

    var pph23Rate: String
        get() = _pph23Rate
        set(value) { _pph23Rate = value; saveAsync("pph23_rate", value) }

    // ------------------------------------------------------------------------
    // manualPrice  (KEY: "ManualPrice")
    // ------------------------------------------------------------------------

    var manualPrice: Boolean
        get() = _manualPrice
        set(value) { _manualPrice = value; saveAsync("ManualPrice", value.toString()) }

    // ------------------------------------------------------------------------
    // sellBelowLowest  (KEY: "SellBelowLowest")
    // ------------------------------------------------------------------------

    var sellBelowLowest: Boolean
        get() = _sellBelowLowest
        set(value) { _sellBelowLowest = value; saveAsync("SellBelowLowest", value.toString()) }

    // ------------------------------------------------------------------------
    // jualStokKosong  (KEY: "JualStokKosong")
    // ------------------------------------------------------------------------

    var jualStokKosong: String
        get() = _jualStokKosong
        set(value) { _jualStokKosong = value; saveAsync("JualStokKosong", value) }

    // ------------------------------------------------------------------------
    // flexiblePrice  (KEY: "FlexiblePrice")
    // ------------------------------------------------------------------------

    var flexiblePrice: Boolean
        get() = _flexiblePrice
        set(value) { _flexiblePrice = value; saveAsync("FlexiblePrice", value.toString()) }

    // ------------------------------------------------------------------------
    // wajibSalesOrder  (KEY: "WajibSalesOrder")
    // ------------------------------------------------------------------------

    var wajibSalesOrder: Boolean
        get() = _wajibSalesOrder
        set(value) { _wajibSalesOrder = value; saveAsync("WajibSalesOrder", value.toString()) }

    // ------------------------------------------------------------------------
    // multiSelect  (KEY: "MultiSelect")
    // Default mati.
    // ------------------------------------------------------------------------

    var multiSelect: Boolean
        get() = _multiSelect
        set(value) { _multiSelect = value; saveAsync("MultiSelect", value.toString()) }

    // ------------------------------------------------------------------------
    // tampilkanStokPencarian  (KEY: "TampilkanStokPencarian")
    // Nilai awal dari cache TampilkanStokSetting; setter juga menyimpan ke toko.
    // ------------------------------------------------------------------------

    var tampilkanStokPencarian: Boolean
        get() = _tampilkanStokPencarian
        set(value) {
            // Updates memory, then the local key, then calls the TampilkanStokSetting helper, so
            // one assignment writes both the local setting and the store-level copy.
            _tampilkanStokPencarian = value
            saveAsync("TampilkanStokPencarian", value.toString())
            TampilkanStokSetting.simpanKeTokoAsync(value)
        }

    /**
     * Changes only the value in memory. Unlike the setter, it writes neither the local key nor the
     * store-level copy.
     */
    fun terapkanTampilkanStokDariSync(nilai: Boolean) {
        _tampilkanStokPencarian = nilai
    }

    // ------------------------------------------------------------------------
    // stokAwalStatus  (KEY: "StokAwalStatus")
    // Nilai selalu dinormalisasi lewat StokAwalStatus.
    // ------------------------------------------------------------------------

    var stokAwalStatus: String
        get() = _stokAwalStatus
        set(value) {
            // The normalized value is assigned first and the save reads _stokAwalStatus, so
            // storage gets the normalized text and not the raw argument.
            _stokAwalStatus = StokAwalStatus.normalisasi(value)
            saveAsync("StokAwalStatus", _stokAwalStatus)
        }

    // ------------------------------------------------------------------------
    // peringatanPiutang  (KEY: "PeringatanPiutang")
    // ------------------------------------------------------------------------

    var peringatanPiutang: Boolean
        get() = _peringatanPiutang
        set(value) { _peringatanPiutang = value; saveAsync("PeringatanPiutang", value.toString()) }

    // ------------------------------------------------------------------------
    // autoQty  (KEY: "AutoQty")
    // ------------------------------------------------------------------------

    var autoQty: Boolean
        get() = _autoQty
        set(value) { _autoQty = value; saveAsync("AutoQty", value.toString()) }

    // ------------------------------------------------------------------------
    // autoSatuan  (KEY: "AutoSatuan")
    // ------------------------------------------------------------------------

    var autoSatuan: Boolean
        get() = _autoSatuan
        set(value) { _autoSatuan = value; saveAsync("AutoSatuan", value.toString()) }

    // ------------------------------------------------------------------------
    // autoDisc  (KEY: "AutoDisc")
    // ------------------------------------------------------------------------

    var autoDisc: Boolean
        get() = _autoDisc
        set(value) { _autoDisc = value; saveAsync("AutoDisc", value.toString()) }

    // ------------------------------------------------------------------------
    // bukaMalam  (KEY: "BukaMalam")
    // ------------------------------------------------------------------------

    var bukaMalam: Boolean
        get() = _bukaMalam
        set(value) { _bukaMalam = value; saveAsync("BukaMalam", value.toString()) }

    // ------------------------------------------------------------------------
    // printerSupportRaw  (KEY: "PrinterSupportRaw")
    // ------------------------------------------------------------------------

    var printerSupportRaw: Boolean
        get() = _printerSupportRaw
        set(value) { _printerSupportRaw = value; saveAsync("PrinterSupportRaw", value.toString()) }

    // ------------------------------------------------------------------------
    // printerSupportBitmap  (KEY: "PrinterSupportBitmap")
    // ------------------------------------------------------------------------

    var printerSupportBitmap: Boolean
        get() = _printerSupportBitmap
        set(value) { _printerSupportBitmap = value; saveAsync("PrinterSupportBitmap", value.toString()) }

    // ------------------------------------------------------------------------
    // printerSupportAutocut  (KEY: "PrinterSupportAutocut")
    // ------------------------------------------------------------------------

    var printerSupportAutocut: Boolean
        get() = _printerSupportAutocut
        set(value) { 
            // Same pattern as the other flags: memory first, then a queued write of "true" or
            // "false".
            _printerSupportAutocut = value
            saveAsync("PrinterSupportAutocut", value.toString()) 
        }

    // ------------------------------------------------------------------------
    // POS Peripherals Support  (KEY: "support_*", "pole_display_*")
    // ------------------------------------------------------------------------

    var supportCashDrawer: Boolean
        get() = _supportCashDrawer
        set(value) { _supportCashDrawer = value; saveAsync("support_cash_drawer", value.toString()) }

    /**
     * Saved as "true"/"false" under cash_drawer_open_without_print. Both the companion and
     * refreshLocalData treat a missing key as false.
     */
    var cashDrawerOpenWithoutPrint: Boolean
        get() = _cashDrawerOpenWithoutPrint
        set(value) { _cashDrawerOpenWithoutPrint = value; saveAsync("cash_drawer_open_without_print", value.toString()) }

    /**
     * Turns pole display support on or off. A missing key reads as false, as for the cash drawer
     * flags.
     */
    var supportPoleDisplay: Boolean
        get() = _supportPoleDisplay
        set(value) { _supportPoleDisplay = value; saveAsync("support_pole_display", value.toString()) }

    /**
     * Kept as free text with an empty default. No format check happens here.
     */
    var poleDisplayComPort: String
        get() = _poleDisplayComPort
        set(value) { _poleDisplayComPort = value; saveAsync("pole_display_com_port", value) }

    // ------------------------------------------------------------------------
    // pointKonversi  (KEY: "point_konversi")
    // Setter juga menyimpan nilai ke toko lewat PointKonversiSetting.
    // ------------------------------------------------------------------------

    var pointKonversi: Double
        get() = _pointKonversi
        set(value) {
            // Writes memory, the local point_konversi key and, through PointKonversiSetting, the
            // store-level value, in that order.
            _pointKonversi = value
            saveAsync("point_konversi", value.toString())
            PointKonversiSetting.simpanKeTokoAsync(value)
        }

    /**
     * Changes only memory, with no local save and no store push. It is the counterpart of
     * terapkanTampilkanStokDariSync for the points rate.
     */
    fun terapkanPointKonversiDariSync(nilai: Double) {
        _pointKonversi = nilai
    }

    // ------------------------------------------------------------------------
    // voidSupervisorLimit  (KEY: "void_supervisor_limit")
    // ------------------------------------------------------------------------

    var voidSupervisorLimit: Double
        get() = _voidSupervisorLimit
        set(value) { _voidSupervisorLimit = value; saveAsync("void_supervisor_limit", value.toString()) }

    // ------------------------------------------------------------------------
    // operationMode  (KEY: "operation_mode")
    // ------------------------------------------------------------------------

    var operationMode: String
        get() = _operationMode
        set(value) { _operationMode = value; saveAsync("operation_mode", value) }

    // ------------------------------------------------------------------------
    // localServerIp  (KEY: "local_server_ip")
    // ------------------------------------------------------------------------

    var localServerIp: String
        get() = _localServerIp
        set(value) { _localServerIp = value; saveAsync("local_server_ip", value) }

    // ------------------------------------------------------------------------
    // cloudServerUrl  (KEY: "cloud_server_url")
    // ------------------------------------------------------------------------

    var cloudServerUrl: String
        get() = _cloudServerUrl
        set(value) { _cloudServerUrl = value; saveAsync("cloud_server_url", value) }

    // ------------------------------------------------------------------------
    // deviceId  (KEY: "device_id")
    // ------------------------------------------------------------------------

    var deviceId: String
        get() = _deviceId
        set(value) { _deviceId = value; saveAsync("device_id", value) }

    /**
     * Unlike the other backing fields, this is a public property of each instance rather than a
     * companion field. It is read once when the instance is built, and refreshLocalData does not
     * read it again.
     */
    var _hardwareId: String by mutableStateOf(getSetting("hardware_id") ?: "")   // KEY: "hardware_id"
    /**
     * The setter assigns the public _hardwareId, so callers that write _hardwareId directly change
     * memory without saving hardware_id.
     */
    var hardwareId: String
        get() = _hardwareId
        set(value) { _hardwareId = value; saveAsync("hardware_id", value) }

    // ------------------------------------------------------------------------
    // PPOB / Customer Field Expand-State  (KEY: "ppob_expanded", "customer_info_expanded")
    // ------------------------------------------------------------------------

    var isPpobExpanded: Boolean
        get() = _isPpobExpanded
        set(v) { _isPpobExpanded = v; saveAsync("ppob_expanded", v.toString()) }

    /**
     * Defaults to expanded: only a stored "false" collapses it, in the companion and in
     * refreshLocalData alike.
     */
    var isCustomerInfoExpanded: Boolean
        get() = _isCustomerInfoExpanded
        set(v) { _isCustomerInfoExpanded = v; saveAsync("customer_info_expanded", v.toString()) }

    // ------------------------------------------------------------------------
    // Upsell Settings  (KEY: "*Upsell")
    // ------------------------------------------------------------------------

    var pulsaUpsell: String
        get() = _pulsaUpsell
        set(v) { _pulsaUpsell = v; saveAsync("pulsaUpsell", v) }

    /**
     * The upsell setters below store whatever string is given, with no check that it is a number.
     */
    var postpaidUpsell: String
        get() = _postpaidUpsell
        set(v) { _postpaidUpsell = v; saveAsync("postpaidUpsell", v) }

    var plnUpsell: String
        get() = _plnUpsell
        set(v) { _plnUpsell = v; saveAsync("plnUpsell", v) }

    var etollUpsell: String
        get() = _etollUpsell
        set(v) { _etollUpsell = v; saveAsync("etollUpsell", v) }

    var dataUpsell: String
        get() = _dataUpsell
        set(v) { _dataUpsell = v; saveAsync("dataUpsell", v) }

    var gameUpsell: String
        get() = _gameUpsell
        set(v) { _gameUpsell = v; saveAsync("gameUpsell", v) }

    var voucherUpsell: String
        get() = _voucherUpsell
        set(v) { _voucherUpsell = v; saveAsync("voucherUpsell", v) }

    var pgnUpsell: String
        get() = _pgnUpsell
        set(v) { _pgnUpsell = v; saveAsync("pgnUpsell", v) }

    var emeteraiUpsell: String
        get() = _emeteraiUpsell
        set(v) { _emeteraiUpsell = v; saveAsync("emeteraiUpsell", v) }

    var otherUpsell: String
        get() = _otherUpsell
        set(v) { _otherUpsell = v; saveAsync("otherUpsell", v) }

    // ------------------------------------------------------------------------
    // IAK  (KEY: "iak_phone", "iak_api_key")
    // ------------------------------------------------------------------------

    var iakPhone: String?
        get() = _iakPhone
        set(v) { _iakPhone = v; saveAsync("iak_phone", v) }

    /**
     * A null key removes iak_api_key from storage through saveAsync, instead of saving an empty
     * value.
     */
    var iakApiKey: String?
        get() = _iakApiKey
        set(v) { _iakApiKey = v; saveAsync("iak_api_key", v) }

    // ------------------------------------------------------------------------
    // OCR AI Settings  (KEY: "ocr_api_key", "ocr_model", "ocr_providers", "ocr_base_url")
    // ------------------------------------------------------------------------

    var ocrApiKey: String?
        get() = _ocrApiKey
        set(v) { _ocrApiKey = v; saveAsync("ocr_api_key", v) }

    /**
     * The OCR setters store the given value as is. Only refreshLocalData replaces values that
     * match the check in isOpenCodeOrMimo.
     */
    var ocrModel: String
        get() = _ocrModel
        set(v) { _ocrModel = v; saveAsync("ocr_model", v) }

    var ocrProviders: String
        get() = _ocrProviders
        set(v) { _ocrProviders = v; saveAsync("ocr_providers", v) }

    var ocrBaseUrl: String
        get() = _ocrBaseUrl
        set(v) { _ocrBaseUrl = v; saveAsync("ocr_base_url", v) }

    // ------------------------------------------------------------------------
    // Store Info  (KEY: "store_name", "store_address", "store_phone", "store_npwp")
    // ------------------------------------------------------------------------

    var storeName: String
        get() = _storeName
        set(v) { _storeName = v; saveAsync("store_name", v) }

    var storeAddress: String
        get() = _storeAddress
        set(v) { _storeAddress = v; saveAsync("store_address", v) }

    var storePhone: String
        get() = _storePhone
        set(v) { _storePhone = v; saveAsync("store_phone", v) }

    var storeNpwp: String
        get() = _storeNpwp
        set(v) { _storeNpwp = v; saveAsync("store_npwp", v) }

    // ------------------------------------------------------------------------
    // getSetting  (baca satu KEY dari AppSettingService)
    // ------------------------------------------------------------------------

    private fun getSetting(key: String): String? {
        // A thin wrapper so that refreshLocalData and _hardwareId read every key through the same
        // appSetting instance.
        return appSetting.getItem(key)
    }

    // ------------------------------------------------------------------------
    // saveAsync  (simpan KEY/VAL di background; null menghapus KEY)
    // ------------------------------------------------------------------------

    // Satu antrean: simpanan dijalankan berurutan sesuai panggilan setter.
    private val antreanSimpan = Dispatchers.Default.limitedParallelism(1)
    /**
     * Every saveAsync coroutine starts in this scope, so all setter writes share the single-lane
     * dispatcher above.
     */
    private val backgroundScope = CoroutineScope(antreanSimpan)

    /**
     * Fire-and-forget: the setter returns before the write runs, and exceptions are not caught in
     * this method. Two quick assignments to the same key are written in call order, so the last
     * value wins.
     */
    private fun saveAsync(key: String, value: String?) {
        backgroundScope.launch {
            // A null value means "delete the key", so a nullable property set to null reads back
            // as null after a refresh and not as a literal string.
            if (value != null) {
                appSetting.setItem(key, value)
            } else {
                appSetting.removeItem(key)
            }
        }
    }

    // ------------------------------------------------------------------------
    // Room DB operations
    // ------------------------------------------------------------------------

    private val db: KeikoDatabase get() = DatabaseHelper.database

    /**
     * Upserts each incoming user except those whose userId also appears among the local rows not
     * yet synced, so pending local edits are kept. Nothing is deleted, so users missing from the
     * list stay in the table.
     */
    suspend fun replaceUsers(users: List<UsersModel>) {
        // The set is built once before the loop. A user is skipped when its userId is in the set,
        // for example "budi" when a local "budi" row is still unsynced.
        val userBelumSync = db.userDao().selectUnsynced().map { it.userId }.toSet()
        users.forEach { user ->
            if (user.userId !in userBelumSync) {
                saveUser(user)
            }
        }
    }

    /**
     * Deletes every company row first, then saves each one. Only savePerusahaan refreshes
     * _currentPerusahaan, so an empty list leaves that field as it was.
     */
    suspend fun replacePerusahaan(perusahaan: List<PerusahaanModel>) {
        db.perusahaanDao().deleteAll()
        perusahaan.forEach { savePerusahaan(it) }
    }

    /**
     * Replaces the whole access table, then resolves currentHakAkses again with the same
     * exact-level lookup as muatUlangSesiDariDb, so a changed permission set for the current level
     * takes effect right away.
     */
    suspend fun replaceHakAkses(hakAkses: List<HakAksesModel>) {
        db.hakAksesDao().deleteAll()
        hakAkses.forEach { saveHakAkses(it) }
        currentHakAkses = db.hakAksesDao()
            .getAllHakAkses()
            .find { it.level == _level }
    }

    /**
     * Upserts one company marked synced = 1, copies its details into the store settings when its
     * id equals muEmail, then reloads _currentPerusahaan from the DAO.
     */
    suspend fun savePerusahaan(p: PerusahaanModel) {
        val dao = db.perusahaanDao()
        val entity = PerusahaanEntity(
            id           = p.id,
            naPer        = p.naPer,
            npwp         = p.npwp,
            deskripsi    = p.deskripsi,
            alamat       = p.alamat,
            tlp          = p.tlp,
            promo        = p.promo,
            pkp          = p.pkp,
            ppnVal       = p.ppnVal ?: 0.0,
            ticketCharge = p.pointKonversi ?: 0.0,
            resetFaktur  = p.resetFaktur,
            rowVersion   = p.rowVersion,
            synced       = 1,
            tipeUsaha    = p.tipeUsaha,
        )
        // The entity is upserted, so saving the same id twice updates the row instead of adding a
        // second one.
        dao.upsert(entity)
        // Salin info toko ke setting bila id perusahaan sama dengan muEmail
        if (p.id == muEmail) {
            // These lines go through the public setters, so each value is also saved. A null
            // address, phone or NPWP is stored as "".
            storeName = p.naPer
            storeAddress = p.alamat ?: ""
            storePhone = p.tlp ?: ""
            storeNpwp = p.npwp ?: ""
        }
        // The active company is read back from the DAO, not taken from p, so it reflects whatever
        // row getPerusahaan returns once the upsert is done.
        _currentPerusahaan = db.perusahaanDao().getPerusahaan()
    }

    suspend fun saveUser(u: UsersModel) {
        // The arguments are positional, so their order must match the UserEntity constructor.
        db.userDao().upsert(UserEntity(u.id, u.userId, u.userName, u.password, u.level, u.rowVersion, u.isDeleted, 1))
    }

    suspend fun saveHakAkses(h: HakAksesModel) {
        // The arguments are positional as well; the order must match the HakAksesEntity
        // constructor.
        db.hakAksesDao().upsert(HakAksesEntity(h.id, h.level, h.permissions, h.rowVersion, h.isDeleted, 1))
    }

    /**
     * Reads straight from Room and does not update _currentPerusahaan; refreshPerusahaan does
     * that.
     */
    suspend fun getPerusahaan(): PerusahaanEntity? = db.perusahaanDao().getPerusahaan()

    /**
     * Syncs the in-memory company with Room, for callers that wrote the table without going
     * through savePerusahaan.
     */
    suspend fun refreshPerusahaan() {
        _currentPerusahaan = db.perusahaanDao().getPerusahaan()
    }

    // ------------------------------------------------------------------------
    // clearSettings  (hapus semua setting lalu muat ulang ke RAM)
    // ------------------------------------------------------------------------

    suspend fun clearSettings() {
        // Di antrean yang sama: simpanan yang masih tertunda tidak menulis ulang setelah dihapus.
        withContext(antreanSimpan) { appSetting.clearAll() }
        // After the wipe every key is missing, so memory gets the built-in defaults, for example
        // theme "dark" and terminal "K1".
        refreshLocalData()
    }

    // ------------------------------------------------------------------------
    // clear  (hapus data Room lalu kosongkan sesi)
    // ------------------------------------------------------------------------

    suspend fun clear() {
        // Deletes item, user, company and access rows in that order, then ends the session.
        // Settings such as theme or printer are not touched.
        db.barangDao().deleteAll()
        db.userDao().deleteAll()
        db.perusahaanDao().deleteAll()
        db.hakAksesDao().deleteAll()
        softLogout()
    }

    /**
     * Clears the session in memory and mostly in storage. The fields set through their public
     * setters have their keys removed or overwritten. The fields assigned with a leading
     * underscore change only in memory, so their stored keys remain and the next refreshLocalData
     * reads them back.
     */
    suspend fun softLogout() {
        userId           = null
        id               = null
        userName         = null
        level            = null
        muEmail          = null
        muPassword       = null
        // _muType, _muExpired and _muRegistered are compose state, so screens that read them see
        // the cleared value at once even though the keys are not removed.
        _muType          = null
        muNama           = null
        _muExpired       = null
        _muRegistered    = null
        keikoToken       = null
        jwtToken         = null
        // Company and access state are cleared only in memory; clear has already emptied their
        // Room tables when it calls this method.
        _currentPerusahaan = null
        currentHakAkses = null
        // Stored as "false", not removed, so the flag stays off after a refresh;
        // isRememberMeMaster is left unchanged.
        isRememberMeUser = false
        rememberedUserName  = null
        rememberedPassword  = null
        // The connection settings go back to their defaults in memory only; operation_mode,
        // local_server_ip and cloud_server_url keep their stored values.
        _operationMode = "CLOUD_VPS"
        _localServerIp = ""
        _cloudServerUrl = "https://pos-server.example"
        FallbackManager.clearFallback()
        // Failures from openFor(null) are swallowed by runCatching, so logout finishes even when
        // switching the database throws.
        runCatching { DatabaseHelper.openFor(null) }
    }

    /**
     * True as soon as any company row can be read from the current database; the row's contents
     * are not checked.
     */
    suspend fun hasTenantBootstrapData(): Boolean {
        return DatabaseHelper.database.perusahaanDao().getPerusahaan() != null
    }

    /**
     * Delegates directly, so a master login can be skipped exactly when a company row exists.
     */
    suspend fun canSkipMasterLogin(): Boolean {
        return hasTenantBootstrapData()
    }
    
    /**
     * instance is the single shared SessionManager, and getInstance returns that same object. The
     * private fields below are reachable from every member of the class.
     */
    companion object {
        @JvmField val instance = SessionManager()
        fun getInstance(): SessionManager = instance

        // --------------------------------------------------------------------
        // Nilai sesi di RAM (dipakai bersama oleh semua instance)
        // --------------------------------------------------------------------

        private var _currentPerusahaan by mutableStateOf<PerusahaanEntity?>(null)
        /**
         * Plain vars like this one are not compose state, so UI that reads them does not recompose
         * when they change; only fields wrapped in mutableStateOf do.
         */
        private var _userId: String? = null   // KEY: "userId"
        private var _userName: String? = null  // KEY: "user_name"
        private var _level: String? = null   // KEY: "level"
        /**
         * Read from storage when the companion loads, so muEmail already has a value before the
         * first refreshLocalData; each of these initializers creates its own AppSettingService.
         */
        private var _muEmail: String? by mutableStateOf(AppSettingService().getItem("muEmail"))  // KEY: "muEmail"
        private var _uid: String? = null   // KEY: "UID"
        private var _muPassword: String? = null   // KEY: "muPassword"
        /**
         * Starts null and gets a value only from refreshLocalData or a setter, but it is compose
         * state, so screens follow later changes.
         */
        private var _muExpired by mutableStateOf<String?>(null)   // KEY: "muExpired"
        private var _muRegistered by mutableStateOf<String?>(null)   // KEY: "muRegistered"
        private var _muType by mutableStateOf<String?>(null)   // KEY: "muType"
        private var _muId: String? = null   // KEY: "muId"
        private var _muNama: String? = null   // KEY: "muNama"
        /**
         * Starts true to match the != "false" default used in refreshLocalData.
         */
        private var _isRememberMeMaster = true   // KEY: "isRememberMeMaster"
        private var _rememberedUserName: String? = null   // KEY: "rememberedUserName"
        private var _rememberedPassword: String? = null   // KEY: "rememberedPassword"
        private var _isRememberMeUser = false   // KEY: "isRememberMeUser"
        private var _keikoToken: String? = null   // KEY: "keiko_token"
        private var _jwtToken by mutableStateOf<String?>(null)   // KEY: "jwt_token"
        /**
         * The theme fields load their stored value when the companion loads, with the same
         * fallbacks as refreshLocalData, so the first screen can draw without waiting for a
         * refresh.
         */
        private var _themeOption by mutableStateOf(AppSettingService().getItem("theme_option") ?: "dark")   // KEY: "theme_option"
        private var _primaryColor by mutableStateOf(AppSettingService().getItem("primary_color") ?: "#4FC3F7")   // KEY: "primary_color"
        private var _styleVariant by mutableStateOf(AppSettingService().getItem("style_variant") ?: "glass")   // KEY: "style_variant"
        private var _layoutMode by mutableStateOf(AppSettingService().getItem("layout_mode") ?: "standar")   // KEY: "layout_mode"
        /**
         * Same parsing as refreshLocalData: unparseable text becomes 1f, then the value is
         * normalized.
         */
        private var _desktopZoom by mutableStateOf(ResponsiveContract.normalisasiZoom(AppSettingService().getItem("desktop_zoom")?.toFloatOrNull() ?: 1f))   // KEY: "desktop_zoom"
        /**
         * The .also call pushes the density into DesktopDensity as soon as the companion loads,
         * before any refresh runs.
         */
        private var _desktopDensity: String = ResponsiveContract.normalisasiDensitas(AppSettingService().getItem("desktop_density"))
            .also { DesktopDensity.setNilai(it) }   // KEY: "desktop_density"
        private var _desktopSidebarExpanded = AppSettingService().getItem("desktop_sidebar_expanded") == "true"   // KEY: "desktop_sidebar_expanded"
        /**
         * Starts as "K1", the same value refreshLocalData falls back to when Terminal_ID is
         * missing.
         */
        private var _terminalId: String = "K1"   // KEY: "Terminal_ID"
        private var _lokasi: String = "TK"   // KEY: "Lokasi"
        private var _multiLokasi by mutableStateOf(AppSettingService().getItem("multi_lokasi") != "false")   // KEY: "multi_lokasi"
        /**
         * Starts as "" until refreshLocalData runs, which falls back to "None" when PrinterType is
         * missing; BarcodePrinterType works the same way.
         */
        private var _printerName = ""   // KEY: "PrinterType"
        private var _printerWidth = "58"   // KEY: "printer_width"
        private var _printerFormat = "POS"   // KEY: "receipt_format"
        private var _barcodePrinterName = ""   // KEY: "BarcodePrinterType"
        private var _barcodePrinterWidth = "58"   // KEY: "barcode_printer_width"
        private var _fakturPrinterName = ""   // KEY: "FakturPrinterType"
        private var _fakturCpl = "84"   // KEY: "faktur_cpl"
        private var _notaTitipPrinter = "POS"   // KEY: "nota_titip_printer"
        private var _pph23Rate = "2"   // KEY: "pph23_rate"
        private var _manualPrice = false   // KEY: "ManualPrice"
        private var _sellBelowLowest = false   // KEY: "SellBelowLowest"
        private var _jualStokKosong: String = "IZINKAN"   // KEY: "JualStokKosong"
        private var _flexiblePrice = false   // KEY: "FlexiblePrice"
        private var _wajibSalesOrder = false   // KEY: "WajibSalesOrder"
        private var _multiSelect = false   // KEY: "MultiSelect"
        /**
         * The first value comes from TampilkanStokSetting.muatCache rather than appSetting.
         */
        private var _tampilkanStokPencarian by mutableStateOf(TampilkanStokSetting.muatCache())   // KEY: "TampilkanStokPencarian"
        private var _stokAwalStatus: String = "TERBUKA"   // KEY: "StokAwalStatus"
        private var _peringatanPiutang = true   // KEY: "PeringatanPiutang"
        private var _autoQty = true   // KEY: "AutoQty"
        private var _autoSatuan = true   // KEY: "AutoSatuan"
        private var _autoDisc = true   // KEY: "AutoDisc"
        private var _bukaMalam = false   // KEY: "BukaMalam"
        private var _printerSupportRaw = true   // KEY: "PrinterSupportRaw"
        private var _printerSupportBitmap = false   // KEY: "PrinterSupportBitmap"
        private var _printerSupportAutocut = true   // KEY: "PrinterSupportAutocut"
        /**
         * The connection settings are compose state loaded at startup, so screens that read them
         * update when softLogout resets them.
         */
        private var _operationMode: String by mutableStateOf(AppSettingService().getItem("operation_mode") ?: "CLOUD_VPS")   // KEY: "operation_mode"
        private var _localServerIp: String by mutableStateOf(AppSettingService().getItem("local_server_ip") ?: "")   // KEY: "local_server_ip"
        private var _cloudServerUrl: String by mutableStateOf(AppSettingService().getItem("cloud_server_url") ?: "https://pos-server.example")   // KEY: "cloud_server_url"
        private var _deviceId: String by mutableStateOf(AppSettingService().getItem("device_id") ?: "")   // KEY: "device_id"
        private var _isPpobExpanded = AppSettingService().getItem("ppob_expanded") != "false"   // KEY: "ppob_expanded"
        private var _isCustomerInfoExpanded = AppSettingService().getItem("customer_info_expanded") != "false"   // KEY: "customer_info_expanded"
        private var _pulsaUpsell = "2000"   // KEY: "pulsaUpsell"
        private var _postpaidUpsell = "2000"   // KEY: "postpaidUpsell"
        private var _plnUpsell = "2500"   // KEY: "plnUpsell"
        private var _etollUpsell = "3000"   // KEY: "etollUpsell"
        private var _dataUpsell = "2000"   // KEY: "dataUpsell"
        private var _gameUpsell = "2000"   // KEY: "gameUpsell"
        private var _voucherUpsell = "2000"   // KEY: "voucherUpsell"
        private var _pgnUpsell = "2000"   // KEY: "pgnUpsell"
        private var _emeteraiUpsell = "2000"   // KEY: "emeteraiUpsell"
        private var _otherUpsell = "10"   // KEY: "otherUpsell"
        private var _iakPhone: String? = null   // KEY: "iak_phone"
        private var _iakApiKey: String? = null   // KEY: "iak_api_key"
        private var _ocrApiKey: String? = null   // KEY: "ocr_api_key"
        /**
         * The OCR defaults here are the same literals refreshLocalData uses as fallbacks and
         * replacements.
         */
        private var _ocrModel: String = "agnes/agnes-3.0-flash"   // KEY: "ocr_model"
        private var _ocrProviders: String = "Agnes"   // KEY: "ocr_providers"
        private var _ocrBaseUrl: String = "https://ocr-gateway.example/v1/chat/completions"   // KEY: "ocr_base_url"
        private var _storeName = ""   // KEY: "store_name"
        private var _storeAddress = ""   // KEY: "store_address"
        private var _storePhone = ""   // KEY: "store_phone"
        private var _storeNpwp = ""   // KEY: "store_npwp"
        private var _supportCashDrawer = AppSettingService().getItem("support_cash_drawer") == "true"   // KEY: "support_cash_drawer"
        private var _cashDrawerOpenWithoutPrint = AppSettingService().getItem("cash_drawer_open_without_print") == "true"   // KEY: "cash_drawer_open_without_print"
        private var _supportPoleDisplay = AppSettingService().getItem("support_pole_display") == "true"   // KEY: "support_pole_display"
        private var _poleDisplayComPort: String = AppSettingService().getItem("pole_display_com_port") ?: ""   // KEY: "pole_display_com_port"
        /**
         * Read once when the companion loads; unparseable text gives 0.0, and refreshLocalData
         * later reads it again through PointKonversiSetting.
         */
        private var _pointKonversi: Double = AppSettingService().getItem("point_konversi")?.toDoubleOrNull() ?: 0.0   // KEY: "point_konversi"
        private var _voidSupervisorLimit: Double = AppSettingService().getItem("void_supervisor_limit")?.toDoubleOrNull() ?: 0.0   // KEY: "void_supervisor_limit"

        /**
         * A null value becomes "" and returns false. Matching is done on lowercased text, so the
         * substrings are found in any letter case.
         */
        private fun isOpenCodeOrMimo(nilai: String?): Boolean =
            nilai.orEmpty().lowercase().let { it.contains("opencode") || it.contains("mimo") }
    }
}
