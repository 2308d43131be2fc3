package snr.keikopos.server

import java.io.File

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase

/**
 * Tenant yang di-host server lokal ini: email + database-nya.
 *
 * - Server embedded: [ServerManager][snr.keikopos.services.ServerManager] memasang tenant sesi.
 * - Program server (`MainKt --data-dir`): tenant dari berkas .db di folder data, atau dari
 *   registry seed pertama bila folder data masih kosong ([folderData]).
 */
object RegistryService {
    @Volatile private var hostEmail: String? = null
    @Volatile private var hostDb: KeikoDatabase? = null

    /** Folder data program server; null di server embedded (database ikut sesi). */
    @Volatile private var folderData: File? = null

    fun setHostTenantEmail(email: String?) {
        // A blank email clears the host to null, so hostTenantEmail never returns an empty string.
        hostEmail = email?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun setHostTenantDb(db: KeikoDatabase?) {
        hostDb = db
    }

    fun hostTenantEmail(): String? = hostEmail

    /**
     * synced baris yang didorong perangkat: 1 di program server (tidak sinkron ke atas), 0 di server
     * embedded host LAN supaya sinkron host sendiri membawanya naik ke cloud.
     */
    fun syncedBarisMasuk(): Int = if (folderData != null) 1 else 0

    /** Database tenant [email] bila tenant itu yang di-host (email tidak peka huruf besar). */
    fun dbUntuk(email: String?): KeikoDatabase? {
        // The database is returned only for the host email, compared trimmed and
        // case-insensitively. A null or different email gets null.
        val host = hostEmail ?: return null
        if (email == null || !email.trim().equals(host, ignoreCase = true)) return null
        return hostDb
    }

    /**
     * Catat registry (email + license token) di database tenant. Program server yang belum
     * meng-host tenant membuka `<folderData>/<email>.db` untuk email itu lebih dulu.
     * Hasil: null bila diterima, atau alasan penolakan.
     */
    @Synchronized
    fun seed(email: String, licenseToken: String?): String? {
        val surel = email.trim()
        if (surel.isEmpty()) return "email kosong"
        val folder = folderData
        // Only the server program (folderData set) with no tenant yet adopts the first seeding
        // email, opening <folder>/<namaBerkasDb(email)>. Later seeds for other emails fail the
        // dbUntuk match and are refused.
        if (hostDb == null && folder != null) {
            folder.mkdirs()
            setHostTenantDb(DatabaseHelper.bukaFile(File(folder, DatabaseHelper.namaBerkasDb(surel))))
            setHostTenantEmail(surel)
        }
        val db = dbUntuk(surel)
            ?: return if (hostEmail == null) "server lokal belum meng-host tenant" else "server lokal meng-host tenant lain"
        TabelServer.simpanRegistry(db, surel, licenseToken)
        return null
    }

    /**
     * Pasang tenant dari folder data: berkas .db pertama (yang bernama email didahulukan). Email dari registry yang
     * tercatat di dalamnya, atau dari nama berkasnya. Tanpa berkas .db tenant menunggu seed.
     */
    fun pasangDariFolder(folder: File) {
        // folderData is set even when no .db exists yet, so seed can create one later and
        // syncedBarisMasuk returns 1.
        folderData = folder
        val berkas = folder.listFiles { f -> f.isFile && f.name.endsWith(".db") }
            ?.minWithOrNull(compareBy({ '@' !in it.name }, { it.name })) ?: return
        val db = DatabaseHelper.bukaFile(berkas)
        setHostTenantDb(db)
        setHostTenantEmail(TabelServer.emailRegistry(db) ?: berkas.name.removeSuffix(".db"))
    }
}
