package snr.keikopos.db

import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Lingkungan uji database: user.home dan prefs di folder sementara, satu email baru per uji. */
object UjiDb {
    val rumah: File by lazy { Files.createTempDirectory("keiko-uji-db").toFile() }

    fun siapkan() {
        System.setProperty("user.home", rumah.path)
        // Only sets the prefs root when nothing has set one yet, so a root chosen earlier by
        // another helper stays in effect.
        if (System.getProperty("java.util.prefs.userRoot") == null)
            System.setProperty("java.util.prefs.userRoot", File(rumah, "prefs").path)
    }

    /**
     * Each test gets its own random email, so its tenant database does not collide with other
     * tests.
     */
    fun emailBaru() = "uji-${UUID.randomUUID().toString().take(8)}@toko.id"

    /** Buka database tenant baru (jadi database aktif DatabaseHelper). */
    fun buka(email: String = emailBaru()): KeikoDatabase {
        siapkan()
        return DatabaseHelper.openFor(email)
    }

    /**
     * Numbers stay JSON numbers. Every other value is stored as its string form.
     */
    fun baris(vararg kolom: Pair<String, Any>) = JsonObject(kolom.associate { (k, v) ->
        k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString())
    })

    /** Satu nilai kolom dari SELECT berparameter. */
    fun nilai(db: KeikoDatabase, sql: String, vararg p: Any?): Any? = db.pakaiKoneksi { c ->
        c.prepareStatement(sql).use { st ->
            p.forEachIndexed { i, v -> st.setObject(i + 1, v) }
            // Gives null both when no row comes back and when the first column is NULL.
            st.executeQuery().use { rs -> if (rs.next()) rs.getObject(1) else null }
        }
    }
}
