package snr.keikopos.data

/**
 * Semua key untuk disimpan di multiplatform-settings
 */
object AppSettingKeys {
    // --- Data Sesi Login ---
    const val UID = "UID"
    /**
     * The string values are the stored names, not the constant names. Renaming a constant is
     * harmless, but editing its string orphans values already saved under the old name. Casing is
     * mixed on purpose in the sense that each string must stay exactly as written, for example
     * "UID" next to "userId".
     */
    const val USER_ID = "userId"
    const val USER_NAME = "user_name"
    const val LEVEL = "level"
    const val MU_EMAIL = "muEmail"
    /**
     * This is stored under a plain string key in the same store as every other setting.
     */
    const val MU_PASSWORD = "muPassword"
    const val MU_REGISTERED = "muRegistered"
    const val MU_EXPIRED = "muExpired"
    const val MU_TYPE = "muType"
    const val MU_ID = "muId"
    const val MU_NAMA = "muNama"
    const val NAPER = "naPer" // Nama Perusahaan

    // --- Data Remember Me ---
    const val IS_REMEMBER_ME_MASTER = "isRememberMeMaster"
    const val REMEMBERED_USERNAME = "rememberedUserName"
    const val REMEMBERED_PASSWORD = "rememberedPassword"
    const val IS_REMEMBER_ME_USER = "isRememberMeUser"

    // --- Data Token & Tema ---
    const val KEIKO_TOKEN = "keiko_token"
    const val JWT_TOKEN = "jwt_token"
    const val THEME_OPTION = "theme_option"
    const val PRIMARY_COLOR = "primary_color"

    // --- Configurable Attributes ---
    // Konfigurasi Umum
    const val TERMINAL_ID = "Terminal_ID"
    const val LOKASI = "Lokasi"
    /**
     * The constant is PRINTER_NAME but the stored key is "PrinterType". Keep the string as is so
     * existing saved printer choices are still found. FAKTUR_PRINTER_NAME and BARCODE_PRINTER_NAME
     * follow the same pattern.
     */
    const val PRINTER_NAME = "PrinterType"

    // Lebar printer
    const val PRINTER_WIDTH = "printer_width"

    // Faktur Printer
    const val FAKTUR_PRINTER_NAME = "FakturPrinterType"

    // CPL faktur + nota titip + surat pesanan
    const val FAKTUR_CPL = "faktur_cpl"
    /**
     * This must not share a string with any other constant here. Two constants with the same value
     * would read and overwrite one setting.
     */
    const val NOTA_TITIP_PRINTER = "nota_titip_printer"
    const val NOTA_TITIP_FOOTER = "nota_titip_footer"
    const val SURAT_PESANAN_FORMAT = "surat_pesanan_format"
    const val PPH23_RATE = "pph23_rate"

    // Kitchen Printer
    const val KITCHEN_PRINTER_NAME = "KitchenPrinterName"

    // Barcode Printer Settings
    const val BARCODE_PRINTER_NAME = "BarcodePrinterType"
    /** Lebar printer barcode (mm) */
    const val BARCODE_PRINTER_WIDTH = "barcode_printer_width"
    /** Bentuk label barcode */
    const val BARCODE_LABEL_SIZE = "barcode_label_size"
    /** Mode cetak printer barcode */
    const val BARCODE_PRINTER_MODE = "barcode_printer_mode"
    /** Jarak / tinggi label barcode (mm) */
    const val BARCODE_LABEL_GAP_MM = "barcode_label_gap_mm"
    /** Prefix layout barcode per komponen */
    const val BARCODE_LAYOUT_PREFIX = "barcode_layout_"

    // Harga Label (Price Tag) printer
    const val PRICE_LABEL_PRINTER_NAME = "price_label_printer"
    /** Lebar kertas label harga (mm) */
    const val PRICE_LABEL_PAPER_MM = "price_label_paper_mm"
    /** Metode cetak label harga */
    const val PRICE_LABEL_PRINT_METHOD = "price_label_print_method"

    // Layout label harga: komponen yang ditampilkan
    const val PRICE_LABEL_LAYOUT = "price_label_layout"

    // Ukuran label harga (image)
    const val PRICE_LABEL_IMAGE_SIZE = "price_label_image_size"
    /** Prefix layout image-label per komponen */
    const val PRICE_LABEL_IMAGE_LAYOUT_PREFIX = "price_label_image_layout_"

    // Konfigurasi Transaksi
    const val MANUAL_PRICE = "ManualPrice"
    /**
     * Each value must stay unique across the whole object, since all keys live in one flat
     * namespace.
     */
    const val SELL_BELOW_LOWEST = "SellBelowLowest"
    const val JUAL_STOK_KOSONG = "JualStokKosong"
    /**
     * Pilih antara flexible price mode vs single price.
     */
    const val FLEXIBLE_PRICE = "FlexiblePrice"
    /**
     * Keys are only names. The value type written under each key is fixed by whichever code reads
     * and writes it, so read and write must agree on that type.
     */
    const val WAJIB_SALES_ORDER = "WajibSalesOrder"
    const val MULTI_SELECT = "MultiSelect"
    const val TAMPILKAN_STOK_PENCARIAN = "TampilkanStokPencarian"
    const val STOK_AWAL_STATUS = "StokAwalStatus"
    const val MULTI_LOKASI = "multi_lokasi"

    // Auto-flags di form transaksi
    const val PERINGATAN_PIUTANG = "PeringatanPiutang"
    const val AUTO_QTY = "AutoQty"
    const val AUTO_SATUAN = "AutoSatuan"
    const val AUTO_DISC = "AutoDisc"
    const val BUKA_MALAM = "BukaMalam"

    // --- Printer Capabilities ---
    // Flag kemampuan printer thermal user.
    // - PrinterSupportRaw: printer mendukung ESC/POS text mode
    // - PrinterSupportBitmap: printer mendukung gambar/image
    // - PrinterSupportAutocut: printer support cutter command
    const val PRINTER_SUPPORT_RAW = "PrinterSupportRaw"
    /**
     * These three capability flags are separate keys, so any combination of raw, bitmap and
     * autocut support can be saved.
     */
    const val PRINTER_SUPPORT_BITMAP = "PrinterSupportBitmap"
    const val PRINTER_SUPPORT_AUTOCUT = "PrinterSupportAutocut"

    // --- PPOB + IAK Settings ---

    // Beranda Upsell flags
    const val PULSA_UPSELL = "pulsaUpsell"
    /**
     * Each upsell flag has its own key, so the flags are toggled independently.
     */
    const val POSTPAID_UPSELL = "postpaidUpsell"
    const val PLN_UPSELL = "plnUpsell"
    const val ETOLL_UPSELL = "etollUpsell"
    const val DATA_UPSELL = "dataUpsell"
    const val GAME_UPSELL = "gameUpsell"
    const val VOUCHER_UPSELL = "voucherUpsell"
    const val PGN_UPSELL = "pgnUpsell"
    const val EMETERAI_UPSELL = "emeteraiUpsell"
    const val OTHER_UPSELL = "otherUpsell"

    // IAK API credentials
    const val IAK_PHONE = "iak_phone"
    /**
     * These credentials are stored as plain settings values under these keys.
     */
    const val IAK_API_KEY = "iak_api_key"

    // Klaim PPOB sebagai Server
    const val PPOB_SERVER_ALAMAT = "ppob_server_alamat"
    /**
     * The server claim data is spread over several keys, including the ones below. Clearing a
     * claim means removing each key separately.
     */
    const val PPOB_SERVER_KODE_AGEN = "ppob_server_kode_agen"
    const val PPOB_SERVER_KODE_AKSES = "ppob_server_kode_akses"
    /** Flag (boolean string) — status verifikasi server PPOB */
    const val PPOB_SERVER_TERVERIFIKASI = "ppob_server_terverifikasi"
    /** Nomor urut ReferenceId di client */
    const val PPOB_SERVER_REF_URUT = "ppob_server_ref_urut"
    /** Token klaim dari server PPOB */
    const val PPOB_SERVER_TOKEN_KLAIM = "ppob_server_token_klaim"
    /** Email yang mendaftar PPOB */
    const val PPOB_SERVER_EMAIL = "ppob_server_email"

    // OCR cloud untuk search bar Scan Barcode.
    // - OCR_API_KEY: API key provider OCR
    // - OCR_MODEL: model id
    // - OCR_PROVIDERS: pilihan provider
    // - OCR_BASE_URL: override base URL endpoint
    const val OCR_API_KEY = "ocr_api_key"
    /**
     * OCR_BASE_URL is a separate key, so the endpoint can be overridden without touching the API
     * key or the model.
     */
    const val OCR_MODEL = "ocr_model"
    const val OCR_PROVIDERS = "ocr_providers"
    const val OCR_BASE_URL = "ocr_base_url"

    /** Expand/collapse state section PPOB */
    const val PPOB_EXPANDED = "ppob_expanded"

    /** Expand/collapse state kartu Info Customer (member info) **/
    const val CUSTOMER_INFO_EXPANDED = "customer_info_expanded"

    // --- Struk Settings ---
    // Header toko
    const val STORE_NAME = "store_name"
    const val STORE_ADDRESS = "store_address"
    const val STORE_PHONE = "store_phone"
    const val STORE_NPWP = "store_npwp"
    // Format struk
    const val RECEIPT_FORMAT = "receipt_format"

    // Medium printer config — CPL + len nama per media.
    const val MEDIUM_CPL = "medium_cpl"         // Character Per Line
    /**
     * These are the same four settings as the WARTEL_ keys, but kept under their own names, so
     * each medium keeps independent values.
     */
    const val MEDIUM_LENNAMA = "medium_len_nama" // Max length nama barang sebelum truncate
    const val MEDIUM_IPP = "medium_ipp"         // Item Per Page
    const val MEDIUM_LF = "medium_lf"           // Line Feed count di akhir struk

    // Line Feed POS thermal, dipisah dari medium.
    const val POS_LF = "pos_lf"

    // Konfigurasi cetak wartel.
    const val WARTEL_CPL = "wartel_cpl"
    /**
     * These mirror the MEDIUM_ keys with a wartel_ prefix.
     */
    const val WARTEL_LENNAMA = "wartel_len_nama"
    const val WARTEL_IPP = "wartel_ipp"
    const val WARTEL_LF = "wartel_lf"

    // Line Feed kitchen printer.
    const val KITCHEN_LF = "kitchen_lf"

    // Line Feed etiket printer.
    const val ETIKET_LF = "etiket_lf"

    // Promo + kredit nota title.
    const val PROMO_TEXT = "promo_text"          // footer promo message
    const val KREDIT_NOTA_TITLE = "kredit_nota_title"

    // PPN flag + tipe pajak.
    const val PPN_FLAG = "ppn_flag"
    /**
     * PPN_FLAG and TIPE_PPN are separate keys. Turning the flag off does not clear the saved tax
     * type.
     */
    const val TIPE_PPN = "tipe_ppn"

    // Restoran tax profile
    const val RESTO_PAJAK_DAERAH_PERSEN = "resto_pajak_daerah_persen"
    const val RESTO_SERVICE_PERSEN = "resto_service_persen"
    const val RESTO_PPN_PERSEN = "resto_ppn_persen"


    // Operation Mode (Server/Client) + cloud sync config
    const val OPERATION_MODE = "operation_mode"
    /**
     * DEVICE_ID and HARDWARE_ID are distinct keys and hold separate values.
     */
    const val LOCAL_SERVER_IP = "local_server_ip"    // IP server lokal
    const val CLOUD_SERVER_URL = "cloud_server_url"  // endpoint cloud
    const val DEVICE_ID = "device_id"                // ID terminal
    const val HARDWARE_ID = "hardware_id"            // ID hardware perangkat

    // Sync timestamps
    const val SYNC_TARIK_TERAKHIR = "sync_tarik_terakhir"   // waktu tarik data terakhir
    const val SYNC_KIRIM_TERAKHIR = "sync_kirim_terakhir"   // waktu kirim data terakhir

    // POS Rule Flags
    const val SUPPORT_CASH_DRAWER = "support_cash_drawer"
    /** Izinkan buka cash drawer tanpa cetak struk terlebih dahulu. */
    const val CASH_DRAWER_OPEN_WITHOUT_PRINT = "cash_drawer_open_without_print"
    /**
     * The COM port is kept even while pole display support is switched off.
     */
    const val SUPPORT_POLE_DISPLAY = "support_pole_display"
    const val POLE_DISPLAY_COM_PORT = "pole_display_com_port" // port COM pole display
    const val POINT_KONVERSI = "point_konversi"         // Konversi Rupiah → POIN loyalty pelanggan
    /** Batas level karyawan yang boleh approve Void transaksi. */
    const val VOID_SUPERVISOR_LIMIT = "void_supervisor_limit"
    /** Toggle file-log internal aplikasi. */
    const val ENABLE_DEBUG_LOG = "enable_debug_log"

    // Varian tema
    const val STYLE_VARIANT = "style_variant"

    // Layout Mode — navigasi bawah vs sidebar.
    const val LAYOUT_MODE = "layout_mode"

    // Desktop zoom factor.
    const val DESKTOP_ZOOM = "desktop_zoom"

    // Desktop density factor — kepadatan UI, terpisah dari zoom.
    const val DESKTOP_DENSITY = "desktop_density"

    // Sidebar expanded/collapsed state.
    const val DESKTOP_SIDEBAR_EXPANDED = "desktop_sidebar_expanded"

    // Per-window grid layout — prefix; key = prefix + windowClassKey.
    const val DESKTOP_GRID_LAYOUT_PREFIX = "desktop_grid_layout_"

    // Toggle hide UI "Versi Aplikasi" lainnya.
    const val HIDE_VERSI_APPS = "hide_versi_aplikasi_lainnya"

    // Dashboard kartu tile expand state.
    const val DASHBOARD_TRANSAKSI_EXPANDED = "dashboard_transaksi_expanded"
    /**
     * Each dashboard card has its own expand key, so its state persists individually.
     */
    const val DASHBOARD_STOK_EXPANDED = "dashboard_stok_expanded"
    const val DASHBOARD_UNIT_EXPANDED = "dashboard_unit_expanded"
    const val DASHBOARD_BATCH_EXPANDED = "dashboard_batch_expanded"

    // Suppress warning kecil.
    const val SUPPRESS_SMALL_WARNING = "suppress_small_warning"

    // Suppress help assistant.
    const val SUPPRESS_HELP_ASSISTANT = "suppress_help_assistant"
}
