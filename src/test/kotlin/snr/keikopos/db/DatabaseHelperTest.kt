package snr.keikopos.db

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue

class DatabaseHelperTest {
    @Test
    fun satuFilePerEmailTenantDanPemilikMengikuti() {
        val email = UjiDb.emailBaru()
        val db = UjiDb.buka(email)
        assertEquals(email, DatabaseHelper.getPemilikDb())
        assertSame(db, DatabaseHelper.database)
        assertTrue(File(UjiDb.rumah, ".keikopos/$email.db").isFile)

        val lain = UjiDb.buka("Toko Lain/../x@toko.id")
        assertNotSame(db, lain)
        assertTrue(File(UjiDb.rumah, ".keikopos/toko_lain_.._x@toko.id.db").isFile)
        // Membuka ulang email yang sama memakai database yang sama.
        assertSame(db, DatabaseHelper.openFor(email))
    }
}
