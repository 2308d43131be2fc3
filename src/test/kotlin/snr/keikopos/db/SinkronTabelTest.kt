package snr.keikopos.db

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import snr.keikopos.db.UjiDb.baris
import snr.keikopos.db.UjiDb.nilai
import snr.keikopos.db.maintenance.hapusTombstoneLama

class SinkronTabelTest {

    @Test
    fun terapkanBarisMenyimpanVersiTerbesarLaluKirimDanTarik() {
        val db = UjiDb.buka()
        assertTrue(kanalSinkron().containsAll(listOf("setting_toko", "users", "jual", "jual_order_head")))
        val awal = listOf(
            baris("id" to "a", "kode" to "x", "nilai" to "1", "rowVersion" to 10, "synced" to 0, "asing" to "abaikan"),
            baris("id" to "b", "kode" to "y", "nilai" to "2", "rowVersion" to 20),
        )
        assertEquals(2, terapkanBaris(db, "setting_toko", awal, synced = 1))
        // Versi sama atau lebih kecil ditolak, versi lebih besar diambil.
        val susulan = listOf(
            baris("id" to "a", "kode" to "x", "nilai" to "lama", "rowVersion" to 10),
            baris("id" to "b", "kode" to "y", "nilai" to "baru", "rowVersion" to 21),
        )
        assertEquals(1, terapkanBaris(db, "setting_toko", susulan, synced = 0))
        assertEquals("1", nilai(db, "SELECT nilai FROM setting_toko WHERE id = 'a'"))
        assertEquals("baru", nilai(db, "SELECT nilai FROM setting_toko WHERE id = 'b'"))

        assertEquals(listOf("b"), barisBelumSinkron(db, "setting_toko").map { it["id"]!!.jsonPrimitive.content })
        tandaiTersinkron(db, "setting_toko", listOf("b"))
        assertTrue(barisBelumSinkron(db, "setting_toko").isEmpty())

        val sejak = barisSejak(db, "setting_toko", 10)
        assertEquals(listOf(21L), sejak.map { it["rowVersion"]!!.jsonPrimitive.long })
        assertEquals(setOf("a"), idYangAda(db, "setting_toko", listOf("a", "z")))
        assertFailsWith<IllegalArgumentException> { barisSejak(db, "app_error_log", 0) }
    }

    @Test
    fun tombstoneLewatRetensiDihapusYangBaruTetap() = runBlocking {
        val db = UjiDb.buka()
        val hari = 24L * 60 * 60 * 1000
        val kini = System.currentTimeMillis()
        terapkanBaris(db, "customer", listOf(
            baris("id" to "tua", "kode" to "C1", "rowVersion" to kini - 100 * hari, "isDeleted" to 1),
            baris("id" to "muda", "kode" to "C2", "rowVersion" to kini - 10 * hari, "isDeleted" to 1),
            baris("id" to "hidup", "kode" to "C3", "rowVersion" to kini - 100 * hari, "isDeleted" to 0),
        ), synced = 1)
        // Tombstone lama yang belum terkirim tetap disimpan sampai server menerimanya.
        terapkanBaris(db, "customer", listOf(baris("id" to "belum", "rowVersion" to kini - 100 * hari, "isDeleted" to 1)), synced = 0)

        assertEquals(mapOf("customer" to 1), hapusTombstoneLama(db, 90))
        assertNull(nilai(db, "SELECT id FROM customer WHERE id = 'tua'"))
        assertEquals(3, (nilai(db, "SELECT COUNT(*) FROM customer") as Number).toInt())
        assertTrue(hapusTombstoneLama(db, 90).isEmpty())
    }
}
