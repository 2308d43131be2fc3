package snr.keikopos.db

import java.io.File
import snr.keikopos.data.SessionManager

/**
 * Pembuka database lokal. Satu file per email tenant: `~/.keikopos/<email-aman>.db`
 * (tanpa sesi: `~/.keikopos/keikopos.db`). File yang sudah dibuka dipakai ulang.
 */
object DatabaseHelper {
    private val terbuka = mutableMapOf<String, KeikoDatabase>()

    @Volatile
    private var aktif: KeikoDatabase? = null

    @Volatile
    private var pemilik: String? = null

    /** Database yang sedang dibuka; bila belum ada, database tenant sesi dibuka. */
    val database: KeikoDatabase
        get() = aktif ?: openFor(null)

    @JvmName("ambilDatabase")
    fun getDatabase(): KeikoDatabase = database

    /** Email pemilik database yang sedang dibuka (null = database tanpa tenant). */
    fun getPemilikDb(): String? = pemilik

    /** Buka (atau pakai ulang) database milik [email]; null = email sesi SessionManager. */
    @Synchronized
    fun openFor(email: String?): KeikoDatabase {
        // A null, empty or whitespace-only email counts as no tenant and falls back to
        // keikopos.db.
        val tenant = (email ?: SessionManager.getInstance().muEmail)?.trim()?.takeIf { it.isNotEmpty() }
        val dir = File(System.getProperty("user.home"), ".keikopos")
        val db = bukaFile(File(dir, tenant?.let(::namaBerkasDb) ?: "keikopos.db"))
        // aktif and pemilik are assigned together only here, under the lock.
        aktif = db
        pemilik = tenant
        return db
    }

    /** Nama berkas database tenant [email]: huruf kecil, karakter selain [a-z0-9._@-] jadi "_". */
    fun namaBerkasDb(email: String): String =
        email.trim().lowercase().replace(Regex("[^a-z0-9._@-]"), "_") + ".db"

    /** Buka database pada file tertentu (server program dengan --data-dir); tidak mengganti database aktif. */
    @Synchronized
    fun bukaFile(path: File): KeikoDatabase =
        terbuka.getOrPut(path.absoluteFile.normalize().path) { KeikoDatabase(path.absoluteFile) }
}
