/*
 * Opens one SQLite file through JDBC and holds the single connection that all of its DAOs share.
 * Construction creates the folder, connects, sets a busy timeout and runs the CREATE TABLE IF NOT
 * EXISTS statements in SKEMA. Only after that are the DAOs built; each one holds this database and
 * reaches the connection through pakaiKoneksi or its suspend form io. Those calls lock on the
 * database object, so no two DAOs of one database run statements at the same time. The companion's
 * table lists drive both the schema and the generic sync channels.
 */
package snr.keikopos.db

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.dao.BarangDao
import snr.keikopos.db.dao.CustomerDao
import snr.keikopos.db.dao.HakAksesDao
import snr.keikopos.db.dao.MoPulPriceListDao
import snr.keikopos.db.dao.MopulPricelistPostpaidDao
import snr.keikopos.db.dao.OfflineTransactionDao
import snr.keikopos.db.dao.PerusahaanDao
import snr.keikopos.db.dao.SettingTokoDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.SupplierDao
import snr.keikopos.db.dao.TransaksiDao
import snr.keikopos.db.dao.UserDao

/**
 * Database lokal satu tenant: satu file SQLite (sqlite-jdbc), tabel dibuat saat dibuka.
 * Semua akses JDBC lewat [pakaiKoneksi] (satu koneksi, bergiliran per database).
 */
class KeikoDatabase internal constructor(file: File) {

    /**
     * The one connection for this file, opened in init and used for the object's whole life;
     * autoCommit keeps its default except where a caller switches it inside pakaiKoneksi.
     */
    private val koneksi: Connection

    /**
     * Runs before the DAO properties below, because Kotlin initializes properties and init blocks
     * in declaration order; no DAO exists until the connection is open and the tables exist.
     */
    init {
        // SQLite creates the database file but not its folder; parentFile is null only for a root
        // path, which skips this step.
        file.absoluteFile.parentFile?.mkdirs()
        koneksi = DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}")
        // busy_timeout makes a statement wait up to 5000 ms for a lock held by another connection
        // to the same file, instead of failing at once as busy.
        koneksi.createStatement().use { st ->
            st.execute("PRAGMA busy_timeout = 5000")
            // Every statement is IF NOT EXISTS, so reopening a file leaves its tables as they are;
            // a column added to SKEMA later is not added to a table that already exists.
            SKEMA.forEach { st.execute(it) }
        }
    }

    /** Jalankan [blok] dengan koneksi database ini; satu pemakai pada satu waktu. */
    fun <T> pakaiKoneksi(blok: (Connection) -> T): T = synchronized(this) { blok(koneksi) }

    /** Versi suspend [pakaiKoneksi]: JDBC dijalankan di Dispatchers.IO. */
    internal suspend fun <T> io(blok: (Connection) -> T): T = withContext(Dispatchers.IO) { pakaiKoneksi(blok) }

    private val settingToko = SettingTokoDao(this)
    private val user = UserDao(this)
    private val perusahaan = PerusahaanDao(this)
    private val hakAkses = HakAksesDao(this)
    private val barang = BarangDao(this)
    private val stock = StockDao(this)
    private val customer = CustomerDao(this)
    private val supplier = SupplierDao(this)
    private val moPulPriceList = MoPulPriceListDao(this)
    private val mopulPricelistPostpaid = MopulPricelistPostpaidDao(this)
    private val offlineTransaction = OfflineTransactionDao(this)
    /**
     * One TransaksiDao per name in TABEL_TRANSAKSI, keyed by table name; the accessors below look
     * them up by those exact strings.
     */
    private val transaksi = TABEL_TRANSAKSI.associateWith { TransaksiDao(this, it) }

    fun settingTokoDao() = settingToko
    fun userDao() = user
    fun perusahaanDao() = perusahaan
    fun hakAksesDao() = hakAkses
    fun barangDao() = barang
    fun stockDao() = stock
    fun customerDao() = customer
    fun supplierDao() = supplier
    fun moPulPriceListDao() = moPulPriceList
    fun mopulPricelistPostpaidDao() = mopulPricelistPostpaid
    fun offlineTransactionDao() = offlineTransaction

    /**
     * getValue throws NoSuchElementException for a missing key, so renaming an entry in
     * TABEL_TRANSAKSI without changing its accessor fails on the first call instead of returning
     * null.
     */
    fun jualDao() = transaksi.getValue("jual")
    fun beliDao() = transaksi.getValue("beli")
    fun returJualDao() = transaksi.getValue("retur_jual")
    fun returBeliDao() = transaksi.getValue("retur_beli")
    fun biayaOperasionalDao() = transaksi.getValue("biaya_operasional")
    fun piutangDao() = transaksi.getValue("piutang")
    fun hutangDao() = transaksi.getValue("hutang")
    fun stockOpnameDao() = transaksi.getValue("stock_opname")
    fun stockUseDao() = transaksi.getValue("stock_use")
    fun transferStockDao() = transaksi.getValue("transfer_stock")
    fun pecahStockDao() = transaksi.getValue("pecah_stock")
    fun kasKeluarDao() = transaksi.getValue("kas_keluar")
    fun kasMasukDao() = transaksi.getValue("kas_masuk")
    fun jurnalHeadDao() = transaksi.getValue("jurnal_head")
    fun jualOrderHeadDao() = transaksi.getValue("jual_order_head")

    companion object {
        /** Kolom sinkron yang dibawa setiap tabel kanal. */
        private const val KOLOM_SINKRON =
            "rowVersion INTEGER NOT NULL DEFAULT 0, isDeleted INTEGER NOT NULL DEFAULT 0, synced INTEGER NOT NULL DEFAULT 0"

        /** Tabel transaksi (satu per TransactionType), kolom nomor `noTrx`. */
        internal val TABEL_TRANSAKSI = listOf(
            "jual", "beli", "retur_jual", "retur_beli", "biaya_operasional", "piutang", "hutang",
            "stock_opname", "stock_use", "transfer_stock", "pecah_stock", "kas_keluar", "kas_masuk",
            "jurnal_head", "jual_order_head",
        )

        /** Tabel yang membawa id, rowVersion, isDeleted, synced (kanal sinkron). */
        internal val TABEL_SINKRON = listOf(
            "setting_toko", "users", "perusahaan", "hak_akses", "barang", "stock", "customer", "supplier",
        ) + TABEL_TRANSAKSI

        // Twelve fixed statements plus one per transaction table, 27 in all. Each TABEL_SINKRON
        // table gets an id TEXT PRIMARY KEY and the three sync columns; the price lists, the error
        // log and the offline queue have none, so they sit outside the sync channels.
        private val SKEMA = listOf(
            "CREATE TABLE IF NOT EXISTS setting_toko (id TEXT PRIMARY KEY, kode TEXT NOT NULL, nilai TEXT NOT NULL DEFAULT '', keterangan TEXT, updatedBy TEXT, $KOLOM_SINKRON)",
            "CREATE TABLE IF NOT EXISTS users (id TEXT PRIMARY KEY, userId TEXT, userName TEXT, password TEXT, level TEXT, $KOLOM_SINKRON)",
            "CREATE TABLE IF NOT EXISTS perusahaan (id TEXT PRIMARY KEY, naPer TEXT, npwp TEXT, deskripsi TEXT, alamat TEXT, tlp TEXT, promo TEXT, pkp INTEGER, ppnVal REAL, ticketCharge REAL, resetFaktur INTEGER, tipeUsaha TEXT, $KOLOM_SINKRON)",
            "CREATE TABLE IF NOT EXISTS hak_akses (id TEXT PRIMARY KEY, level TEXT, permissions TEXT, $KOLOM_SINKRON)",
            "CREATE TABLE IF NOT EXISTS barang (id TEXT PRIMARY KEY, $KOLOM_SINKRON)",
            "CREATE TABLE IF NOT EXISTS stock (id TEXT PRIMARY KEY, $KOLOM_SINKRON)",
            "CREATE TABLE IF NOT EXISTS customer (id TEXT PRIMARY KEY, kode TEXT, $KOLOM_SINKRON)",
            "CREATE TABLE IF NOT EXISTS supplier (id TEXT PRIMARY KEY, kode TEXT, $KOLOM_SINKRON)",
            "CREATE TABLE IF NOT EXISTS mopul_pricelist (code TEXT PRIMARY KEY, nickname TEXT, op TEXT, nama TEXT, nominal TEXT, deskripsi TEXT, harga REAL, type TEXT, masaaktif TEXT, harga_beli REAL)",
            "CREATE TABLE IF NOT EXISTS mopul_pricelist_postpaid (code TEXT PRIMARY KEY, nickname TEXT, nama TEXT, type TEXT)",
            "CREATE TABLE IF NOT EXISTS app_error_log (id INTEGER PRIMARY KEY AUTOINCREMENT, waktu INTEGER NOT NULL, jenis TEXT, sumber TEXT, pesan TEXT, detail TEXT, konteks TEXT, perangkat TEXT, tenant TEXT, appVersion TEXT)",
            "CREATE TABLE IF NOT EXISTS offline_transaction (id TEXT PRIMARY KEY, payload TEXT NOT NULL, status TEXT NOT NULL, serverId TEXT, attempts INTEGER NOT NULL DEFAULT 0, createdAt INTEGER NOT NULL)",
        ) + TABEL_TRANSAKSI.map { "CREATE TABLE IF NOT EXISTS $it (id TEXT PRIMARY KEY, noTrx TEXT, $KOLOM_SINKRON)" }
    }
}
