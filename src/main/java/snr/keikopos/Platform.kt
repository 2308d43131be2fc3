package snr.keikopos

import com.russhwolf.settings.Settings

/** Platform tempat aplikasi berjalan; [name] dipakai sebagai identitas perangkat di log. */
interface Platform {
    val name: String
}

private class JvmPlatform : Platform {
    override val name: String =
        "Java ${System.getProperty("java.version")} (${System.getProperty("os.name")} ${System.getProperty("os.arch")})"
}

/**
 * Each call builds a new instance, which reads the JVM system properties when it is constructed.
 */
fun getPlatform(): Platform = JvmPlatform()

/** Penyimpanan setting tunggal aplikasi (lihat [settings]). */
fun getSettings(): Settings = settings
