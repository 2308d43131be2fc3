package snr.keikopos.data

import java.io.File
import kotlinx.serialization.json.Json
import snr.keikopos.models.LoginBootstrapResponse

/**
 * Manage hidden fallback file untuk login offline.
 * File disembunyikan di user.home/.keikopos/.keikopos_fallback
 * Berisi: data login + operation mode + timestamp
 */
object FallbackManager {
    private const val FALLBACK_FILE_NAME = ".keikopos_fallback"
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // XOR key untuk enkripsi file lokal
    private val xorKey: ByteArray = "XOR_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8)

    /**
     * Simpan fallback setelah login online berhasil.
     */
    fun saveFallback(email: String, password: String, response: LoginBootstrapResponse, operationMode: String) {
        // Any failure is only printed, so callers cannot tell whether the file was written.
        try {
            val fallbackData = FallbackData(
                email = email,
                password = password,
                user = response.user,
                users = response.users,
                perusahaan = response.perusahaan,
                hakAkses = response.hakAkses,
                token = response.token,
                operationMode = operationMode,
                savedAt = System.currentTimeMillis()
            )

            // Serialize ke JSON string lalu encrypt dengan XOR
            val jsonString = json.encodeToString(FallbackData.serializer(), fallbackData)
            val jsonBytes = jsonString.toByteArray(Charsets.UTF_8)
            val encrypted = xorEncrypt(jsonBytes)

            // Tulis atomic: tulis ke temp, lalu rename
            val targetFile = getFallbackFile()
            targetFile.parentFile?.mkdirs()
            val tempFile = File(targetFile.parentFile, "$FALLBACK_FILE_NAME.tmp")

            // Tulis sebagai binary
            tempFile.writeBytes(encrypted)

            // Atomic rename; jika target sudah ada, hapus dulu lalu coba lagi
            val renamed = tempFile.renameTo(targetFile) || (targetFile.delete() && tempFile.renameTo(targetFile))
            if (!renamed) {
                // Fallback: copy langsung
                targetFile.writeBytes(encrypted)
            }

            setHidden(targetFile)
            println("[Fallback] Saved login fallback for $email")
        } catch (e: Exception) {
            println("[Fallback] Failed to save: ${e.message}")
        }
    }

    /**
     * Load fallback data untuk offline login.
     */
    fun loadFallback(): FallbackData? {
        // A corrupt file, a wrong key or JSON that does not match FallbackData all give null,
        // never an exception.
        return try {
            val file = getFallbackFile()
            if (!file.exists()) return null

            // Baca binary dan decrypt
            val encrypted = file.readBytes()
            val decrypted = xorEncrypt(encrypted)
            val jsonString = String(decrypted, Charsets.UTF_8)

            val data = json.decodeFromString(FallbackData.serializer(), jsonString)

            // Cek expired (30 hari)
            val age = System.currentTimeMillis() - data.savedAt
            // 30 days is 2,592,000,000 ms. The 30L keeps the product in Long, where Int would
            // overflow. A savedAt in the future gives a negative age and is accepted.
            if (age > 30L * 24 * 60 * 60 * 1000) {
                println("[Fallback] Fallback expired (>30 days)")
                null
            } else {
                data
            }
        } catch (e: Exception) {
            println("[Fallback] Failed to load: ${e.message}")
            null
        }
    }

    /**
     * Hapus fallback file.
     */
    fun clearFallback() {
        try {
            val file = getFallbackFile()
            if (file.exists()) {
                file.delete()
            }
        } catch (_: Exception) { }
    }

    /**
     * Check apakah fallback tersedia.
     */
    fun hasFallback(): Boolean {
        // This is true even for an expired or unreadable file; only loadFallback checks those.
        return getFallbackFile().exists()
    }

    private fun getFallbackFile(): File {
        val userHome = System.getProperty("user.home")
        val dir = File(userHome, ".keikopos")
        // Every caller creates the directory as a side effect, including hasFallback and
        // clearFallback.
        if (!dir.exists()) dir.mkdirs()
        return File(dir, FALLBACK_FILE_NAME)
    }

    /**
     * XOR encryption sederhana.
     * Bukan cryptographic-strength, tapi cukup untuk obfuscate data lokal.
     * File tetap disembunyikan sehingga user awam tidak bisa akses.
     */
    private fun xorEncrypt(data: ByteArray): ByteArray {
        val result = ByteArray(data.size)
        for (i in data.indices) {
            // Each byte is XORed with the key byte at i mod key length, so the key repeats.
            // Applying it twice restores the input, which is why loadFallback calls the same
            // function.
            result[i] = (data[i].toInt() xor xorKey[i % xorKey.size].toInt()).toByte()
        }
        return result
    }

    /**
     * Set file hidden (Windows: attrib +H, macOS/Linux: prefix dot sudah cukup)
     */
    private fun setHidden(file: File) {
        try {
            val os = System.getProperty("os.name")?.lowercase() ?: ""
            if (os.contains("win")) {
                // The attrib process is started without waiting for it or checking its result.
                Runtime.getRuntime().exec(arrayOf("attrib", "+H", file.absolutePath))
            }
            // macOS/Linux: file dengan prefix "." sudah hidden secara default
        } catch (_: Exception) { }
    }
}
