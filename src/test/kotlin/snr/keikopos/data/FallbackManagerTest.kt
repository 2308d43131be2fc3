/*
 * Saves a login fallback and checks that the file holds neither the email nor the password as
 * plain text. It then reads the fallback back and rewrites it with a save time 31 days old,
 * showing that stale data is refused until the file is cleared.
 */
package snr.keikopos.data

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import snr.keikopos.db.UjiDb
import snr.keikopos.models.LoginBootstrapResponse
import snr.keikopos.models.UsersModel

class FallbackManagerTest {
    @Test
    fun simpanTersamarBacaUlangHapusDanKedaluwarsa() {
        UjiDb.siapkan()
        val jawaban = LoginBootstrapResponse(success = true, token = "tok-1", users = listOf(UsersModel("1", "budi", "Budi")))
        FallbackManager.saveFallback("owner@toko.id", "rahasia", jawaban, "LOCAL_LAN")
        val file = File(UjiDb.rumah, ".keikopos/.keikopos_fallback")
        // ISO-8859-1 maps every byte to one char, so substring checks work on arbitrary file
        // bytes.
        val isi = String(file.readBytes(), Charsets.ISO_8859_1)
        assertFalse("owner@toko.id" in isi || "rahasia" in isi)

        val data = FallbackManager.loadFallback()!!
        assertEquals("owner@toko.id", data.email)
        assertEquals("tok-1", data.token)
        assertEquals("LOCAL_LAN", data.operationMode)
        assertEquals("Budi", data.users.single().userName)

        // Disimpan 31 hari lalu: ditolak.
        val kunci = FallbackManager::class.java.getDeclaredField("xorKey").apply { isAccessible = true }.get(FallbackManager) as ByteArray
        // Rebuilds the file as JSON bytes XORed with the private xorKey read by reflection. The
        // key repeats by index modulo its length.
        val lama = Json.encodeToString(FallbackData.serializer(), data.copy(savedAt = System.currentTimeMillis() - 31L * 24 * 3600 * 1000))
            .toByteArray().mapIndexed { i, b -> (b.toInt() xor kunci[i % kunci.size].toInt()).toByte() }.toByteArray()
        file.writeBytes(lama)
        assertNull(FallbackManager.loadFallback())

        // hasFallback stays true for the expired file, so the age limit is applied by loadFallback
        // alone.
        assertTrue(FallbackManager.hasFallback())
        FallbackManager.clearFallback()
        assertFalse(FallbackManager.hasFallback())
        assertNull(FallbackManager.loadFallback())
    }
}
